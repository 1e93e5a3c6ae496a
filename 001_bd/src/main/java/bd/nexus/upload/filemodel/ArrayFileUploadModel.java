package bd.nexus.upload.filemodel;

import java.io.File;
import java.util.Collection;

/**
 * Models the array data files for one sample.
 */
public interface ArrayFileUploadModel {

    /**
     * Get the data files. This will be a list for multi-file entities and a singleton for single
     * file entities
     */
    Collection<File> getFiles();

    int fileCount();

    /**
     * Only models that own temporary files need to override this; StandardArrayFileUploadModel
     * does.
     */
    default void dispose() {
        // nothing to do
    }

    default File getSingleFile() {
        // Throws NoSuchElementException when getFiles() is empty; with the shown implementations
        // this is the first or only file, e.g. the experiment file of a two-channel array.
        return getFiles().iterator().next();
    }
}
