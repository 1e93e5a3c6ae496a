/*
 * Writes a sample's locked-export detailed events table to a file. The default method asks the
 * sample's DNA data for a stream under DNASampleData.LOCKED_EXPORT and throws
 * SampleNotFoundException when none comes back. Otherwise it copies the streamable into the target
 * file.
 */
package bd.nexus;

import bd.common.io.Outputable;
import bd.common.io.Streamable;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Sample;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import scala.Option;

public interface DetailEventsExporter {

  default void writeDetailedEventsTableToFile(Sample s, File targetFile)
      throws DetailEventsExporter.SampleNotFoundException, java.io.IOException {
    Option<Outputable> fromServer = s.dnaData().stream(DNASampleData.LOCKED_EXPORT());
    if (fromServer.isEmpty()) {
      throw new SampleNotFoundException("Detailed events table (" + s.getDisplayName() + ") not found");
    }
    Outputable outable = fromServer.get();
    Streamable streamable = outable.toStreamable();

    // Try-with-resources closes the stream even when writeTo throws; FileOutputStream replaces any
    // existing content of the target file.
    try (FileOutputStream fileOutput = new FileOutputStream(targetFile)) {
      streamable.writeTo(fileOutput);
    }
  }

  class SampleNotFoundException extends Exception {
    SampleNotFoundException(String message) {
      super(message);
    }
  }

}
