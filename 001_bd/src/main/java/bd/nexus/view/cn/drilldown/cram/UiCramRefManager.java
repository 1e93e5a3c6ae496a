package bd.nexus.view.cn.drilldown.cram;

import bd.dbentities.core.ResourceStore;
import bd.nexus.operations.cram.CramRefBamState;
import bd.nexus.operations.cram.CramRefResource;
import bd.nexus.operations.cram.CramRefResourceServer;
import bd.nexus.operations.cram.CramRefState;
import bd.nexus.operations.cram.CramRefUnavailableState;
import bd.nexus.operations.cram.CramRefUtil;

import htsjdk.samtools.SAMException;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import javax.swing.JComponent;

/**
 * This class contains logic for determining if a CRAM reference genome file
 * needs to be downloaded from the server when viewing a sample with read mappings.
 * <p>
 * An instance should be created through the static factory method
 * {@link #create(ResourceStore, String, String, JComponent)}.
 * 
 */
public class UiCramRefManager {
    private static final ValidationStringency VALIDATION_STRINGENCY = ValidationStringency.SILENT;
    
    /**
     * Records only absent results, by filename, so a reference that is missing is not looked up or
     * offered again; present states are checked again every time.
     */
    private final HashMap<String, CramRefState> cramRefAlreadyAbsent = new HashMap<>();
    
    private final UiCramRefCache cramRefCache;
    private final CramRefResource cramRefResource;
    private final CramRefUi cramRefUi;

    
    /**
     * Creates a new instance of this class.
     * 
     * @param resourceStore  the cached resource store
     * @param dialogParent  the parent component for the dialog asking to download a
     *     CRAM reference file
     * @return  the created CRAM reference manager
     */
    public static UiCramRefManager create(
        ResourceStore resourceStore,
        String speciesName, 
        String buildName,
        JComponent dialogParent) {
        UiCramRefCache cramRefCache = UiCramRefCache.getSingletonInstance();
        CramRefResource cramRefResource = new CramRefResourceServer(
            resourceStore, speciesName, buildName);
        CramRefUi cramRefUi = new CramRefUiDialogs(dialogParent);
        return new UiCramRefManager(cramRefCache, cramRefResource, cramRefUi);
    }
    
    
    /**
     * Ensures that the local machine has the correct reference sequence for the
     * read mappings in a sample, transferring from the server if necessary.
     * <p>
     * Must be called on a non-UI thread since reference transfer can take a significant
     * amount of time.
     * 
     * @param samInput  the input stream containing the read mappings
     * @return  the state of the reference sequence
     */
    public CramRefState updateRefState(SamInputResource samInput) {
        // SILENT validation makes header reading tolerate malformed records instead of failing on
        // them.
        SamReaderFactory readerFactory = SamReaderFactory.makeDefault()
            .validationStringency(VALIDATION_STRINGENCY);
        try (SamReader reader = readerFactory.open(samInput)) {
            SamReader.Type fileType = reader.type();
            // Only CRAM needs an external reference; all other readable types are reported as the
            // BAM state.
            if (fileType == SamReader.Type.CRAM_TYPE) {
                SAMFileHeader samFileHeader = reader.getFileHeader();
                return updateCramRefState(samFileHeader);
            } else {
                return new CramRefBamState();
            }
        } catch (IOException e) {
            String message = "Unable to read CRAM file header: " + e.getMessage();
            return new CramRefUnavailableState(message);
        } catch (SAMException e) {
            // A missing input shows up as a SAMException wrapping FileNotFoundException, so the
            // message gets a short reason instead.
            String details = e.getCause() instanceof FileNotFoundException 
                ? "file not found"
                : e.getMessage();
            String message = "Unable to read BAM/CRAM file header (" + details + ").";            
            return new CramRefUnavailableState(message);
        }
    }
    
    
    /**
     * Not synchronized; the absent-state map is a plain HashMap, so one manager is meant for one
     * thread at a time.
     */
    private CramRefState updateCramRefState(SAMFileHeader header) {
        String filename = CramRefUtil.cramRefFilenameFromHeader(header);
        CramRefState cramRefState = cramRefAlreadyAbsent.get(filename);
        if (cramRefState == null) {
            cramRefState = cramRefCache.updateCramRefState(cramRefResource, cramRefUi, filename);
            if (cramRefState.isCramRefAbsent()) {
                cramRefAlreadyAbsent.put(filename, cramRefState);
            }
        }        
        return cramRefState;
    }



    public UiCramRefManager(
        UiCramRefCache cramRefCache, CramRefResource cramRefResource, CramRefUi cramRefUi) {
        this.cramRefCache = cramRefCache;
        this.cramRefResource = cramRefResource;
        this.cramRefUi = cramRefUi;
    }
    
    

}
