package bd.nexus.platform;

import htsjdk.samtools.SamInputResource;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the sequencing files (BAM/CRAM, VCF, ...) a sample refers to, wherever they live.
 */
public interface NgsDataProvider {
    /**
     * Sequential access to the whole file, from its start.
     */
    InputStream createInputStream(ClientURI uri) throws IOException;

    /**
     * The shown implementations answer false instead of throwing.
     */
    boolean isFileAccessible(ClientURI uri);

    /**
     * The alignment file with its index (".bai"/".crai" next to it) when there is one.
     */
    SamInputResource createSamInputResource(ClientURI uri);
}
