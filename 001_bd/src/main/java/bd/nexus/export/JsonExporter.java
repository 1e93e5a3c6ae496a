/*
 * Exports the selected samples' CNV, SNP and sequence-variant events to one gzip-compressed,
 * pretty-printed JSON file. exportSamples asks the user for a target file, then a SwingWorker
 * streams a header, one object per sample and the closing brackets. Meanwhile a modal progress
 * monitor, fed by the worker's property changes, shows progress and lets the user cancel.
 * createEventsArray gathers each sample's events through three exporters, leaving empty categories
 * null so Gson omits them. The worker returns an error message or null, and done() reports the
 * result to the user.
 */
package bd.nexus.export;

import bd.collections.genome.GenomeData;
import bd.common.util.BdExecutorUtils;
import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Sample;
import bd.domainentities.core.SeqVarData;
import bd.uiutil.filechooser.BdAdvancedFileChooser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.zip.GZIPOutputStream;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import legacy.bd.nexus.ui.ProgressMonitor;
import legacy.bd.util.HtmlUtil;

import scala.Option;

public class JsonExporter {

    private static final String VERSION = "1.0";

    /**
     * Sets up the chooser for a single .gz file and returns the chosen file's absolute path, or
     * null when the dialog yields no file.
     */
    private static String selectOutputDirectory(JComponent component) {
        BdAdvancedFileChooser exportChooser = BdAdvancedFileChooser.buildDefaultBDSaveDialog("Select destination directory for exported samples", "NxClinical-Export.json.gz", false);
        exportChooser.setMultiSelectionEnabled(false);
        exportChooser.setAcceptAllFileFilterUsed(false);
        FileNameExtensionFilter filter = new FileNameExtensionFilter("GZip JSON", "gz");
        exportChooser.setFileFilter(filter);
        exportChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        File outputDirectoryFile = exportChooser.selectFile(component);
        if (outputDirectoryFile != null) {
            return outputDirectoryFile.getAbsolutePath();
        }
        return null;
    }

    public static void exportSamples(List<Sample> samples, JComponent component) {
        String outputDirectory = selectOutputDirectory(component);
        // With no file chosen, nothing is written and no worker is started.
        if (outputDirectory == null) {
            return;
        }

        ProgressMonitor progressMonitor = createProgressMonitor(component);
        SwingWorker<String, Void> worker = new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() {
                JsonWriter jsonWriter = null;
                String currentSampleName = null;
                try {
                    // Initialize Gson writer
                    Gson gson = new GsonBuilder().setPrettyPrinting().create();
                    jsonWriter = createJsonWriter(gson, outputDirectory);
                    // The output has the shape {"version": "1.0", "samples": [one object per
                    // sample]}. The header is written by hand so that samples can be streamed one
                    // at a time instead of being held in memory together.
                    jsonWriter.beginObject();
                    jsonWriter.name("version");
                    jsonWriter.value(VERSION);
                    jsonWriter.name("samples");
                    jsonWriter.beginArray();
                    jsonWriter.flush();
                    double currentCount = 0;
                    for (Sample sample : samples) {
                        DNASampleData dnaData = sample.dnaData();
                        currentSampleName = sample.getDisplayName();
                        Events events = createEventsArray(dnaData);

                        SampleInfoForExport sampleInfo = new SampleInfoForExport(currentSampleName, events);
                        gson.toJson(sampleInfo, SampleInfoForExport.class, jsonWriter);
                        jsonWriter.flush();
                        currentCount = currentCount + 1;
                        // This is the percentage of samples written so far, truncated: with 3
                        // samples it goes 33, 66, then 100.
                        int percentage = (int) ((currentCount / samples.size()) * 100);
                        setProgress(percentage);
                        // Cancellation is checked only after a whole sample has been written. The
                        // loop stops between samples and still closes the array and object, so the
                        // file holds the samples finished so far.
                        if (isCancelled()) {
                            break;
                        }
                    }

                    jsonWriter.endArray();
                    jsonWriter.endObject();
                    jsonWriter.close();

                } catch (Exception e) {
                    e.printStackTrace();
                    if (currentSampleName != null) {
                        return "Error exporting sample '" + currentSampleName + "': " + e.getMessage();
                    }
                    return e.getMessage();
                } finally {
                    // Closes the writer on every path, including after an exception, so the file
                    // handle is released.
                    if (jsonWriter != null) {
                        try {
                            jsonWriter.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Null tells done() that the export succeeded.
                return null;
            }

            @Override
            protected void done() {
                progressMonitor.close();
                try {
                    // On cancellation no dialog is shown, and get() is not called, since it would
                    // throw CancellationException.
                    if (!isCancelled()) {
                        String error = this.get();
                        if (error != null) {
                            JOptionPane.showMessageDialog(component, error);
                        } else {
                            JOptionPane.showMessageDialog(component, "Samples have been successfully exported.");
                        }
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                } catch (ExecutionException e) {
                    // Rethrows the background failure via BdExecutorUtils.unwrapExecutionException
                    // rather than as the wrapping ExecutionException.
                    throw BdExecutorUtils.unwrapExecutionException(e);
                }
            }
        };

        worker.addPropertyChangeListener(evt -> {
            // When the worker starts, the note shows the first sample's name as the one in
            // progress.
            if ("state".equals(evt.getPropertyName()) &&  worker.getState() == SwingWorker.StateValue.STARTED ) {
                updateProgressMonitor(progressMonitor, 0, 0, samples.size(), "Exporting " + samples.get(0).getDisplayName());
            } else if (worker.getState() == SwingWorker.StateValue.DONE) {
                progressMonitor.close();
            } else if ("progress".equals(evt.getPropertyName())) {
                int progress = (int) evt.getNewValue();
                // Maps the percentage back to a count of finished samples. With 3 samples,
                // progress 33 gives ceil(0.99) = 1, so the note names samples.get(1), the next
                // sample to write. Progress 100 gives 3, which equals the size and shows "Export
                // Completed".
                int currentSample = (int) Math.ceil(((double) progress / 100) * samples.size());
                String sampleNote = currentSample == samples.size() ? "Export Completed" : samples.get(currentSample).getDisplayName();
                updateProgressMonitor(progressMonitor, progress, currentSample, samples.size(), sampleNote);
            }

            if (progressMonitor.isCanceled()) {
                // Checked after every event, so cancelling the monitor becomes
                // worker.cancel(true). The loop then stops at its next isCancelled check.
                worker.cancel(true);
            }
        });
        worker.execute();
    }

    private static ProgressMonitor createProgressMonitor(JComponent component) {
        // The 0..100 range matches the worker's percentage progress, and the zero delays make the
        // monitor appear at once.
        ProgressMonitor progressMonitor = new ProgressMonitor(component, "", "", 0, 100);
        progressMonitor.setTitle("Exporting All Events Progress");
        progressMonitor.setModal(true);
        progressMonitor.setMillisToPopup(0);
        progressMonitor.setMillisToDecideToPopup(0);
        return progressMonitor;
    }

    private static void updateProgressMonitor(ProgressMonitor progressMonitor, int progress, int currentSample, int totalSamples, String sampleName) {
        // The <br> puts the sample name on its own line below the "Completed x/y" count.
        String message = HtmlUtil.wrap("Completed " + currentSample + "/" + totalSamples + "<br>" + sampleName);
        progressMonitor.setNote(message);
        progressMonitor.setProgress(progress);
    }

    private static JsonWriter createJsonWriter(Gson gson, String outputDirectory) throws IOException {
        // FileOutputStream creates or truncates the file at the chosen path. OutputStreamWriter is
        // given no charset, so it uses the platform default, and newJsonWriter applies the pretty
        // printing configured on gson.
        OutputStream outputStream = new FileOutputStream(outputDirectory);
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream);
        return gson.newJsonWriter(new OutputStreamWriter(gzipOutputStream));
    }

    private static Events createEventsArray(DNASampleData dnaData) {
        //CNV calls
        Option<GenomeData> cnvCalls = dnaData.calls();
        // Each absent Option becomes GenomeData.empty(), which the exporters detect by reference
        // and skip.
        GenomeData cnvCallsGenomeData = cnvCalls.isDefined() ? cnvCalls.get() : GenomeData.empty();

        //CNV notes
        Option<GenomeData> cnvNotes = dnaData.cnNotes();
        GenomeData cnvNotesGenomeData = cnvNotes.isDefined() ? cnvNotes.get() : GenomeData.empty();

        //CNV classification
        Option<GenomeData> cnvClassifications = dnaData.cnClassifications();
        GenomeData cnvClassGenomeData = cnvClassifications.isDefined() ? cnvClassifications.get() : GenomeData.empty();

        //CNV Confidence calls
        Option<GenomeData> confidences = dnaData.confidenceScores();
        GenomeData confidenceGenomeData = confidences.isDefined() ? confidences.get() : GenomeData.empty();

        //SNP calls
        Option<GenomeData> snpCalls = dnaData.snpCall();
        GenomeData snpCallsGenomeData = snpCalls.isDefined() ? snpCalls.get() : GenomeData.empty();

        //SNP notes
        Option<GenomeData> snpNotes = dnaData.snpNotes();
        GenomeData snpNotesGenomeData = snpNotes.isDefined() ? snpNotes.get() : GenomeData.empty();

        //SNP classification
        Option<GenomeData> snpClassifications = dnaData.snpClassifications();
        GenomeData snpClassGenomeData = snpClassifications.isDefined() ? snpClassifications.get() : GenomeData.empty();

        //SeqVar Genomedata
        SeqVarData seqVarData = dnaData.seqvarData();

        Events events = new Events();
        // Only the CNV exporter takes confidence scores; the SNP exporter gets calls, notes and
        // classifications.
        EventExporter cnvExporter = new CnvEventExporter(cnvCallsGenomeData, cnvNotesGenomeData, cnvClassGenomeData, confidenceGenomeData);
        EventExporter snpExporter = new SnpEventExporter(snpCallsGenomeData, snpNotesGenomeData, snpClassGenomeData);
        SeqVarExporter seqVarExporter = new SeqVarExporter(seqVarData);

        List<Event> cnvEvents = cnvExporter.createEventsForExport();
        // Empty lists stay null, and because Gson skips null fields by default, that category's
        // key is omitted from the sample's JSON.
        if (cnvEvents.size() != 0) {
            events.cnvEvents = cnvEvents;
        }

        List<Event> snpEvents = snpExporter.createEventsForExport();
        if (snpEvents.size() != 0) {
            events.snpEvents = snpEvents;
        }

        List<Event> seqVarEvents = seqVarExporter.createEventsForExport();
        if (seqVarEvents.size() != 0) {
            events.seqVarEvents = seqVarEvents;
        }
        return events;
    }

    /**
     * Gson serializes these fields, giving each sample object "sampleName" and "events" keys.
     */
    private static class SampleInfoForExport {
        String sampleName;
        Events events;

        SampleInfoForExport(String sampleName, Events events) {
            this.sampleName = sampleName;
            this.events = events;
        }
    }

    private static class Events {
        List<Event> cnvEvents = null;
        List<Event> snpEvents = null;
        List<Event> seqVarEvents = null;
    }

    /**
     * classification, notes and eventSignificance stay null unless an exporter fills them, so Gson
     * leaves those keys out.
     */
    static class Event {
        String eventType;
        String chromosome;
        int start;
        int end;
        String classification = null;
        String notes = null;
        Double eventSignificance = null;
    }
}
