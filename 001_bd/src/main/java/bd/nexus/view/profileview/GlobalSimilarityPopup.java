/*
 * Ranks oncology knowledge-base profiles by how similar they are to the current sample, and shows
 * the result in a JavaFX pane. The constructor queues a loading bar on the FX thread, and that
 * step starts a background worker. The worker loads CNV and AOH aggregates for each profile,
 * scores them with computeSimilarity, and returns the labels sorted by score. When it finishes,
 * the loading view is replaced by a horizontal bar chart or by an empty-state label. dialogClosed
 * cancels the worker if the dialog goes away first.
 */
package bd.nexus.view.profileview;

import bd.dbentities.core.DataStore;
import bd.kb.RemoteKb;
import bd.kb.domain.ApprovalStatus;
import bd.kb.dto.OncologyProfileEntry;
import bd.nexus.view.profileview.loading.KbProfileLoader;
import bd.nexus.view.profileview.loading.ProfileSampleData;
import bd.uiutil.JavaFxWorker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.model.ProfileAggregate;

/**
 * Manages the creation and UI of a similarity chart popup. Displays a loading popup while async
 * work is computing similarity results, and can be cancelled if the dialog is
 * closed before work is complete.
 */
public class GlobalSimilarityPopup extends StackPane {
    private final RemoteKb remoteKb;
    private final ProfileSampleData profileSampleData;
    private final OrganismInfo organism;
    private final DataStore dataStore;
    /**
     * Supplies an optional user selection of profiles. An empty selection means every approved
     * profile is used.
     */
    private final AbstractGlobalSimilaritySettingMenu settings;

    /**
     * loadData binds this bar to the worker's progress, so it fills as profiles are processed.
     */
    private final ProgressBar progressBar = new ProgressBar();
    /**
     * Set only once the queued FX task runs loadData. A dialogClosed call before that point finds
     * it null.
     */
    private JavaFxWorker<LinkedHashMap<String, Double>> worker;

    public GlobalSimilarityPopup(ProfileSampleData profileSampleData,
                                 AbstractGlobalSimilaritySettingMenu settings,
                                 OrganismInfo organism,
                                 RemoteKb remoteKb,
                                 DataStore dataStore) {
        this.profileSampleData = profileSampleData;
        this.organism = organism;
        this.remoteKb = remoteKb;
        this.dataStore = dataStore;
        this.settings = settings;

        // Layout and loading are deferred to the FX thread, so the constructor returns before the
        // pane has any children.
        Platform.runLater(() -> {
            this.setPrefHeight(500d);
            this.setPrefWidth(700d);
            this.setAlignment(Pos.CENTER);

            Label loadingLabel = new Label("Loading...");
            progressBar.setPrefSize(400d, 15d);
            VBox loadingBox = new VBox(5, loadingLabel, progressBar);
            loadingBox.setAlignment(Pos.CENTER);
            this.getChildren().add(loadingBox);

            loadData();
        });
    }

    private void loadData() {
        // The selection is read on the FX thread before the worker starts, and build() then works
        // from this captured value.
        Optional<List<OncologyProfileEntry>> selectedProfiles = settings.getSelectedProfiles();

        worker = new JavaFxWorker<LinkedHashMap<String, Double>>() {
            @Override
            protected LinkedHashMap<String, Double> build() {
                HashMap<String, Double> similarityResults = new HashMap<>();
                // When no selection is present, all approved profiles for the organism's build are
                // fetched.
                List<OncologyProfileEntry> profilesToLoad = selectedProfiles.orElse(
                        remoteKb.getAllOncologyProfiles(organism.build(), ApprovalStatus.APPROVED));
                // Progress is counted as profiles processed out of the total. For 40 profiles,
                // after the 10th it stands at 10 of 40.
                setProgress(0, profilesToLoad.size());
                for (int i = 0; i < profilesToLoad.size(); ++i) {
                    // After cancellation the loop still runs to the end but skips both the work
                    // and the progress update. build() then quickly returns whatever scores it
                    // already has.
                    if(isCancelled())
                        continue;

                    OncologyProfileEntry dto = profilesToLoad.get(i);
                    KbProfileLoader loader = new KbProfileLoader(dto);
                    Optional<ProfileAggregate> cnAgg = loader.load(dataStore, organism, ProfileEventType.CNV);
                    Optional<ProfileAggregate> snpAgg = loader.load(dataStore, organism, ProfileEventType.AOH);

                    // Profiles with neither aggregate are left out entirely. If only one type is
                    // missing, null is passed for it.
                    if (cnAgg.isPresent() || snpAgg.isPresent()) {
                        double similarity = computeSimilarity(cnAgg.orElse(null), snpAgg.orElse(null));
                        // Scores are keyed by label, so a later profile with the same label
                        // overwrites an earlier one.
                        similarityResults.put(dto.getProfile().getData().getLabel(), similarity);
                    }
                    setProgress(i + 1, profilesToLoad.size());
                }

                LinkedHashMap<String, Double> sortedResults = new LinkedHashMap<>();
                // Entries are sorted by ascending score, and the LinkedHashMap keeps that order.
                // For example, {A:0.8, B:-0.2, C:0.5} becomes B, C, A.
                similarityResults.entrySet().stream()
                        .sorted(Map.Entry.comparingByValue())
                        .forEachOrdered(x -> sortedResults.put(x.getKey(), x.getValue()));

                return sortedResults;
            }

            @Override
            protected void use(LinkedHashMap<String, Double> sortedResults) {
                // Removes the loading box before the result view is added.
                GlobalSimilarityPopup.this.getChildren().clear();

                // Empty when no profiles were found or none had loadable data.
                if (sortedResults.size() == 0) {
                    GlobalSimilarityPopup.this.getChildren().add(new Label("No oncology profiles to display."));
                }
                else {
                    BarChart<Number, String> barChart = makeChart(sortedResults);
                    // The chart's height grows with the number of rows, so it sits in a scroll
                    // pane instead of being squeezed into the 500-pixel pane.
                    ScrollPane scrollPane = new ScrollPane(barChart);
                    scrollPane.setStyle("-fx-background: white;");
                    scrollPane.setFitToWidth(true);
                    scrollPane.setFitToHeight(true);
                    GlobalSimilarityPopup.this.getChildren().add(scrollPane);
                }
            }
        };

        // The bar is bound before start so that it reflects the very first progress update.
        progressBar.progressProperty().bind(worker.progressProperty());
        worker.start();
    }

    public void dialogClosed() {
        // worker is null when the dialog closes before the queued FX task has run. In that case
        // nothing has started, so there is nothing to cancel.
        if (worker != null)
            worker.cancel(true);
    }

    /**
     * Feature vectors for a type are computed only when both the sample's calls and the profile
     * aggregate exist for it. Otherwise the calculator receives whatever the untouched helper
     * returns for that type.
     */
    private double computeSimilarity(ProfileAggregate cnAgg, ProfileAggregate snpAgg) {
        CnProfileSimilarity cnProfileSimilarity = new CnProfileSimilarity(organism);
        if (profileSampleData.getCnCalls().isPresent() && cnAgg != null) {
            cnProfileSimilarity.computeSimilarityFeatureVectors(profileSampleData.getCnCalls().get(), cnAgg);
        }

        AohProfileSimilarity aohProfileSimilarity = new AohProfileSimilarity(organism);
        if (profileSampleData.getSnpCalls().isPresent() && snpAgg != null) {
            aohProfileSimilarity.computeSimilarityFeatureVectors(profileSampleData.getSnpCalls().get(), snpAgg);
        }
        return ProfileSimilarityCalculator.computeSimilarity(
                cnProfileSimilarity.getCnSampleFv(),
                cnProfileSimilarity.getCnProfileFv(),
                aohProfileSimilarity.getSnpSampleFv(),
                aohProfileSimilarity.getSnpProfileFv());
    }

    /**
     * Creates a horizontal bar chart from similarity scores, where positive bars are colored blue
     * and the others are colored red. Domain may be < 0, in case the data being charted has a measure of
     * negative cosine similarity.
     */
    private BarChart<Number, String> makeChart(LinkedHashMap<String, Double> sortedResults) {
        ArrayList<XYChart.Data<Number, String>> positiveNodes = new ArrayList<>();
        ArrayList<XYChart.Data<Number, String>> negativeNodes = new ArrayList<>();
        XYChart.Series<Number, String> series = new XYChart.Series<>();

        for (Map.Entry<String, Double> entry : sortedResults.entrySet()) {
            XYChart.Data<Number, String> data = new XYChart.Data<>(entry.getValue(), entry.getKey());
            series.getData().add(data);
            // A score of exactly zero goes with the negatives and is drawn red.
            if (entry.getValue() > 0) {
                positiveNodes.add(data);
            }
            else {
                negativeNodes.add(data);
            }
        }

        final double incr = 0.1;
        double lowerBound = 0d;
        if (!negativeNodes.isEmpty()) {
            // Results arrive in ascending order, so the first negative node holds the smallest
            // score.
            double smallestVal = negativeNodes.get(0).getXValue().doubleValue();
            // The magnitude is rounded up to the next multiple of 0.1. For example, -0.23 gives
            // ceil(2.3) = 3, so the axis starts at -0.3.
            lowerBound = -incr * Math.ceil(Math.abs(smallestVal / incr));
        }

        final CategoryAxis yAxis = new CategoryAxis();
        // The axis always ends at 1, with ticks every 0.1. If there are no negative scores it
        // starts at 0.
        NumberAxis xAxis = new NumberAxis(lowerBound, 1, incr);
        xAxis.setSide(Side.TOP);
        BarChart<Number, String> barChart = new BarChart<>(xAxis, yAxis);
        int padding = 60;
        int rowWidth = 40;
        // 60 pixels plus 40 per row, so 5 profiles give 260 pixels. Min and max are both pinned to
        // this, so a long list scrolls instead of compressing.
        int desiredHeight = padding + rowWidth * sortedResults.size();
        barChart.setMinHeight(desiredHeight);
        barChart.setMaxHeight(desiredHeight);
        barChart.setCategoryGap(18);
        barChart.setBarGap(0);
        barChart.setLegendVisible(false);
        barChart.setStyle("-fx-font-size: 17px;");
        barChart.getData().add(series);

        // Bars are styled only after the series has been added to the chart, because the chart
        // creates each data item's node then.
        positiveNodes.forEach(data -> data.getNode().setStyle("-fx-bar-fill: blue;"));
        negativeNodes.forEach(data -> data.getNode().setStyle("-fx-bar-fill: red;"));
        return barChart;
    }
}
