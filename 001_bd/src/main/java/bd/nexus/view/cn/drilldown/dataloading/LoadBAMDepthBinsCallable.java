/*
 * Loads a sample's whole-genome read depth and converts it into depth bins for the drill-down
 * view. call and onCancelled coordinate on this object's lock. call opens the depth stream only if
 * cancellation has not come first. onCancelled either closes an open stream or marks the load
 * cancelled so no stream is opened, in which case call returns null.
 */
package bd.nexus.view.cn.drilldown.dataloading;

import bd.dbentities.io.ivg.IvgDataStream;
import bd.domainentities.core.DNASampleData;
import bd.nexus.io.indexed.GenomeIvgParser;
import bd.nexus.view.cn.drilldown.elements.BAMEntireDepthBins;
import bd.nexus.view.cn.drilldown.elements.BAMEntireDepthBinsConverter;

import java.io.IOException;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.CompletionException;

public class LoadBAMDepthBinsCallable extends AbstractLoadSampleEventsCallable<BAMEntireDepthBins> {

    /**
     * Set under the lock in call; onCancelled closes it if it is present.
     */
    private IvgDataStream data = null;
    private boolean cancelled;


    public LoadBAMDepthBinsCallable(String sampleName, DNASampleData dnaData, OrganismInfo organism) {
        super(sampleName, "read depth", dnaData, organism);
    }


    @Override
    public boolean isDataMissing() {
        // Data is missing when there is no sample data or the BAM data reports no read depth.
        return dnaData == null || !dnaData.bamData().hasBAMReadDepth();
    }


    @Override
    public BAMEntireDepthBins call() throws Exception {
        // Checking the flag and opening the stream in one synchronized block keeps onCancelled
        // from running between the two steps.
        synchronized (this) {
            if (!cancelled) {
                data = dnaData.bamData().allReadDepth();
            }
        }
        if (data != null) {
            logger().fine("Starting READ_DEPTH loading from " + Thread.currentThread());
            try {
                ValuedGenome<Integer> readDepthVG = GenomeIvgParser.readIntValuedGenome(
                    organism, data);

                // Convert cgh bin based
                BAMEntireDepthBinsConverter bamDepthBinsConverter = new BAMEntireDepthBinsConverter(
                    organism.chromosomes());

                // Bins are built from the organism's chromosomes and the parsed depth values.
                BAMEntireDepthBins bamEntireDepthBins = bamDepthBinsConverter.convert(readDepthVG);
                logLoad(readDepthVG.size());
                return bamEntireDepthBins;

            } catch (IOException ioe) {
                // The IOException becomes a CompletionException naming the sample, with the
                // cause's message appended.
                throw new CompletionException(
                    "Failed to load read depth of sample " + sampleName + "\nCaused by: " + ioe.getMessage());
            }

        }
        // Reached only when cancellation came before the stream was opened.
        return null;
    }


    @Override
    public void onCancelled() {
        synchronized (this) {
            if (data != null) {
                logger().fine("Stopping READ_DEPTH loading from " + Thread.currentThread());
                data.close();
            } else {
                logger().fine("Preventing READ_DEPTH loading");
                cancelled = true;
            }
        }

    }


}
