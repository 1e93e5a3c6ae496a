/*
 * Loads a list of samples on a background thread for the multi-sample panel. It first checks that
 * every sample shares one organism and build, fetches that organism info once, then builds and
 * fills an AggViewSample for each sample, publishing one progress tick per sample. process passes
 * the tick counts to the panel's progress bar, and done hands either the loaded samples or an HTML
 * message to the panel. The panel's volatile isAlreadyClosed flag is read between samples and
 * again before results are handed over, so closing the tab stops the loading and discards its
 * output.
 */
package bd.nexus.view.cn.aggview;

import bd.dbentities.core.ResourceStore;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.domainentities.core.SimpleOrganismInfo;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.ui.SwingWorker;
import legacy.bd.util.CompletionException;

/** SwingWorker that loads samples for the aggregate view */
public class AggViewSampleLoader extends SwingWorker<AggViewSampleLoader.LoadedSamples, Boolean>
{
    /** AggViewTabPanel where state is kept */
    private final AggViewTabPanel avTabPanel;

    /** DB.Sample objects to be loaded */
    private final List<Sample> samples;

    /** Constructor */
    public AggViewSampleLoader(AggViewTabPanel avTabPanel, List<Sample> samples)
    {
        this.avTabPanel = avTabPanel;
        this.samples = samples;
    }

    @Override
    protected LoadedSamples doInBackground() throws MsgException
    {
        PrintStream out = System.out;
        // An empty list would otherwise fail at samples.get(0) below. It is raised as an unchecked
        // error rather than a MsgException, so done rethrows it instead of showing it as a
        // message.
        if (samples.isEmpty())
        {
            String msg = "No samples for aggregate view (shouldn't be possible to get here).";
            throw new IllegalStateException(msg);
        }

        // Build check - all samples must have the same organism and build
        DNASampleData firstData = samples.get(0).dnaData();
        String organismName = firstData.getOrganism(), buildName = firstData.getBuild();
        // The loop starts at index 1 because sample 0 supplies the reference organism and build.
        // The first mismatch aborts the whole load with an HTML table that lists every sample.
        for (int s = 1; s < samples.size(); ++ s)
        {
            DNASampleData data = samples.get(s).dnaData();
            if (!data.getOrganism().equals(organismName) || !data.getBuild().equals(buildName))
                throw new MsgException(makeBuildMismatchMessage());
        }

        ResourceStore resourceStore = NexusUser.user().resourceStore();
        // This lookup happens once, and the result is shared by every AggViewSample. Sharing it
        // relies on the check above having proven that all samples have one organism and build.
        OrganismInfo organismInfo = SimpleOrganismInfo.getOrganismInfo(organismName, buildName, resourceStore, true, true);
        out.println("AggViewSampleLoader: loaded organismInfo (" + organismName + ", " + buildName + ")");

        ArrayList<AggViewSample> avSamples = new ArrayList<>(samples.size());
        for (Sample sample : samples)
        {
            // The flag is checked between samples so that closing the tab stops the work early.
            // The partial list is still returned, but done discards it because the same flag is
            // set.
            if (avTabPanel.isAlreadyClosed) break;

            AggViewSample avSample = new AggViewSample(organismInfo, sample);
            avSample.loadProcessingTypes();
            avSample.loadCopyNumberCalls();
            avSample.loadZygosityCalls();
            avSample.finalizeCalls();

            avSamples.add(avSample);
            // One true is published per finished sample. Several may arrive batched in one chunk
            // list, so progress advances by chunks.size(); for example, three samples finished
            // since the last call move the bar forward by 3.
            publish(true);
        }

        return new LoadedSamples(organismInfo, avSamples);
    }

    @Override
    protected void process(List<Boolean> chunks)
    {
        avTabPanel.incrementProgress(chunks.size());
    }

    @Override
    protected void done()
    {
        try
        {
            // get rethrows any exception from doInBackground wrapped in an ExecutionException,
            // which is handled below.
            LoadedSamples loaded = get();
            if (!avTabPanel.isAlreadyClosed)
            {
                avTabPanel.setSamples(loaded.organismInfo, loaded.avSamples);
            }
        }
        catch (InterruptedException e)
            { throw new IllegalStateException("Unexpected InterruptedException"); }
        catch (ExecutionException e)
        {
            Throwable cause = e.getCause();
            // Only a MsgException, meaning a build mismatch, is shown in the panel as an HTML
            // message. Other checked or unchecked exceptions are rethrown, wrapped in
            // CompletionException, and non-Exception throwables are wrapped in RuntimeException.
            if (cause instanceof MsgException)
                avTabPanel.setMessage("text/html", cause.getMessage());
            else if (cause instanceof Exception)
                throw new CompletionException((Exception) cause);
            else
                throw new RuntimeException(cause);
        }
    }

    /** Exception with a simple message. */
    private static class MsgException extends Exception
    {
        MsgException(String message) { super(message); }
    }

    /** Message given when samples for aggregate view have different builds */
    private String makeBuildMismatchMessage()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<html>\n");
        sb.append("<p><b>All samples for the aggregate view must have the same organism and genome build.</b></p>\n");
        sb.append("<p><i>To proceed, close this tab, adjust the query on the Home tab, and launch a new aggregate view.</i><p>\n");
        sb.append("\n");

        sb.append("<table>\n");
        sb.append("<tr><th>Organism</th><th>Build</th><th>Sample Name</th><th>Full Name</th></tr>\n");
        for (int s = 0; s < samples.size(); ++ s)
        {
            Sample sample = samples.get(s);
            DNASampleData data = sample.dnaData();
            sb.append("<tr>");
            sb.append("<td>");
            sb.append(data.getOrganism());
            sb.append("</td><td>");
            sb.append(data.getBuild());
            sb.append("</td><td>");
            sb.append(sample.getDisplayName());
            sb.append("</td><td>");
            sb.append(sample.name());
            sb.append("</td></tr>\n");
        }

        sb.append("</table>\n");
        sb.append("</html>\n");
        return sb.toString();
    }

    /**
     * Returns true when the sample has copy-number calls or SNP calls. Only the flags on its DNA
     * data are read; no call data is loaded.
     */
    public static boolean sampleHasDataForAggView(Sample s)
    {
        DNASampleData dnaSampleData = s.dnaData();
        return dnaSampleData.hasCNCalls() || dnaSampleData.hasSNPCalls();
    }

    /** The Samples as loaded */
    static class LoadedSamples
    {
        private final OrganismInfo organismInfo;
        private final List<AggViewSample> avSamples;

        LoadedSamples(OrganismInfo organismInfo, List<AggViewSample> avSamples)
        {
            this.organismInfo = organismInfo;
            this.avSamples = avSamples;
        }
    }
}
