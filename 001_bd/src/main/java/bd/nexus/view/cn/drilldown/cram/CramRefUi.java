package bd.nexus.view.cn.drilldown.cram;

import bd.nexus.operations.cram.CramRefProgress;

import java.nio.file.Path;

/**
 * Interface from {@link UiCramRefManager} to the view layer.
 * <p>
 * Underlying dialogs and progress monitors are created (on the Swing event dispatching
 * thread) as needed.
 * 
 */
interface CramRefUi {
    /**
     * Determines if a download of a CRAM reference was declined (or not)
     * from user interaction from the Swing event dispatching thread.
     * 
     * @param filename  the name of the CRAM reference file to download
     * @return  {@code true} if the download was declined, otherwise {@code false}
     */
    boolean isTransferFromServerDeclined(String filename);
    
    /**
     * Creates a handler for monitoring the progress of a download from the Swing event
     * dispatching thread.
     * 
     * @param filename  the name of the CRAM reference file that will be downloaded
     * @param cramRefDir  the local directory to download the CRAM reference file to
     * @return  the download progress handler
     */
    CramRefProgress createCramRefProgress(String filename, Path cramRefDir);  
}
