/*
 * Shows a sequence variant's in-silico prediction scores as grid rows under a header. Each row
 * holds the predictor name, a 100-pixel gradient bar with a marker line at the score and the score
 * text beneath it, and the prediction text colored by interest level. Each predictor in
 * includedPredictors has a renderer that turns the call details into a set of graphics, one per
 * scored value, and createView runs the renderers in list order. Graphics are collected in hash
 * sets, so values with the same name, score and prediction text collapse into a single row.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import static bd.nexus.view.cn.drilldown.SeqVarPopupCellRenderer.hexColorOf;
import static bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier.SV_INSILICO_FATHMM_PREDICTION;
import static bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier.SV_INSILICO_METALR;
import static bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier.SV_INSILICO_METASVM;
import static bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier.SV_INSILICO_MUT_ASSESSOR;
import static bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier.SV_TRANSCRIPTS_POLYPHEN_PREDICTION;
import static bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier.SV_TRANSCRIPTS_SIFT_PREDICTION;
import static javafx.scene.paint.Color.DEEPSKYBLUE;
import static javafx.scene.paint.Color.GOLD;
import static javafx.scene.paint.Color.LIMEGREEN;
import static javafx.scene.paint.Color.ORANGE;
import static javafx.scene.paint.Color.RED;

import bd.dbentities.io.iae.gson.BDIMetaLR;
import bd.dbentities.io.iae.gson.BDIMetaSVM;
import bd.dbentities.io.iae.gson.BDIMutAssessor;
import bd.dbentities.io.iae.gson.IAETranscript;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.SeqVarInSilicoCellRenderer.FATHMMCellValue;
import bd.nexus.view.cn.drilldown.SeqVarInSilicoCellRenderer.PolyPhenCellValue;
import bd.nexus.view.cn.drilldown.SeqVarInSilicoCellRenderer.SIFTCellValue;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.seqvar.MutationAssessorHelper;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.InSilicoKeys;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.SeqVarInterestLevels;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.SeqVarInterestLevels.InterestLevel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Group;
import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Paint;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import javax.swing.text.NumberFormatter;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.Pair;

/**
 * Table to hold in silico predictions for a sequence variant
 */
class InSilicoTable extends VBox {
  /**
   * Field initializers run before the constructor body, so these method references already exist
   * when createView reads the list. The order of the entries is the row order of the grid.
   */
  private List<Pair<ColumnIdentifier, InSilicoGraphicsRenderer>> includedPredictors = Arrays
        .asList(Pair.create(SV_TRANSCRIPTS_POLYPHEN_PREDICTION, this::renderPolyphen),
              Pair.create(SV_TRANSCRIPTS_SIFT_PREDICTION, this::renderSift),
              Pair.create(SV_INSILICO_FATHMM_PREDICTION, this::renderFathmm),
              Pair.create(SV_INSILICO_MUT_ASSESSOR, this::renderMutAssessor),
              Pair.create(SV_INSILICO_METASVM, this::renderMetaSvm), Pair.create(SV_INSILICO_METALR, this::renderMetaLr));

  private CallDetails details;
  private OrganismInfo organism;

  /**
   * Instantiates a new in silico table.
   *
   * @param details  the call details to show in the table
   * @param organism the organism of the specified sequence variant
   */
  InSilicoTable(CallDetails details, OrganismInfo organism) {
    this.details = details;
    this.organism = organism;
    createView();
  }

  private void createView() {
    setSpacing(15);
    GridPane pane = new GridPane();
    pane.setVgap(6);
    pane.setHgap(5);
    pane.setAlignment(Pos.TOP_CENTER);
    int row = 0;
    // row keeps counting across predictors. Within one predictor, the rows follow HashSet
    // iteration order, which is not fixed.
    for (Pair<ColumnIdentifier, InSilicoGraphicsRenderer> pair : includedPredictors) {
      ColumnIdentifier colId = pair.first;
      InSilicoGraphicsRenderer renderer = pair.second;
      Set<InSilicoGraphic> graphics = renderer.render(details, organism);
      for (InSilicoGraphic g : graphics) {
        Label nameLabel = new Label(g.predictorName);
        GridPane.setHalignment(nameLabel, HPos.RIGHT);
        GridPane.setValignment(nameLabel, VPos.TOP);
        pane.addRow(row, nameLabel, g.group, g.predictionLabel);
        row++;
      }
    }

    // The header and grid are added only when at least one graphic was rendered; if no predictor
    // yields a score, the VBox stays empty.
    if (pane.getChildren().size() > 0) {
      //Insert header labels.
      getChildren().add(makeHeaderLabel());
      getChildren().add(pane);
    }
  }


  private Label makeHeaderLabel() {
    Label label = new Label("InSilico Predictors");
    label.setStyle("-fx-font-weight: bold;");
    label.setBackground(new Background(new BackgroundFill(Paint.valueOf("lightgray"), CornerRadii.EMPTY, Insets.EMPTY)));
    label.setMaxWidth(Double.MAX_VALUE);
    label.setAlignment(Pos.CENTER);
    return label;
  }

  private Label getInterestLabel(String prediction, InterestLevel interest) {
    Label lab = new Label(prediction);
    lab.setTextFill(Color.web(hexColorOf(interest)));
    GridPane.setValignment(lab, VPos.TOP);
    return lab;
  }

  private static class InSilicoGraphic {
    /**
     * Array order gives the bar's left-to-right color order, and priority picks which colors are
     * kept for a bar with n stops: those with priority below n. For 2 stops that is RED and
     * DEEPSKYBLUE; for 3, RED, GOLD and DEEPSKYBLUE; for 4, LIMEGREEN joins; 5 uses all. A bar can
     * have at most five stops, since colors.get(i) in makeBar has nothing past the fifth color.
     */
    private static ColorPriority[] GRADIENT_PRIORITY = {
      new ColorPriority(RED, 0), new ColorPriority(ORANGE, 4),
      new ColorPriority(GOLD, 2), new ColorPriority(LIMEGREEN, 3),
      new ColorPriority(DEEPSKYBLUE, 1)};

    String predictorName;
    double score;
    List<Double> breakpoints;
    Group group;
    Rectangle bar = new Rectangle();
    Line line = new Line();
    Label predictionLabel;

    private static class ColorPriority {
      public final Color color;
      public final int priority;

      public ColorPriority(Color color, int priority) {
        this.color = color;
        this.priority = priority;
      }
    }

    private static List<Color> getColorsForStops(int numStops) {
      return Arrays
            .stream(GRADIENT_PRIORITY)
            .filter(cp -> cp.priority < numStops)
            .map(cp -> cp.color)
            .collect(Collectors.toList());
    }

    private InSilicoGraphic(String predictorName, double score, List<Double> breakpoints, Label predictionLabel) {
      this.predictorName = predictorName;
      this.score = score;
      this.breakpoints = breakpoints;
      group = new Group();
      this.predictionLabel = predictionLabel;
      // The order matters: the line reads the bar's bounds, and the text reads the line's
      // position.
      makeBar();
      makeLine();
      makeText();
    }


    private void makeBar() {
      int barHeight = 13;
      // One stop is made per gap between adjacent breakpoints, placed at the gap's midpoint. With
      // breakpoints 0, 0.5, 1, the midpoints 0.25 and 0.75 get RED and DEEPSKYBLUE. With
      // breakpoints 1, 0.5, 0, calculateScorePosition flips them to the same places, so RED stays
      // on the left at the pathogenic end.
      Stop[] stops = new Stop[breakpoints.size() - 1];
      List<Color> colors = getColorsForStops(stops.length);
      for (int i = 0; i < breakpoints.size() - 1; i++) {
        double midpoint = (breakpoints.get(i + 1) + breakpoints.get(i)) / 2;
        stops[i] = new Stop(calculateScorePosition(midpoint), colors.get(i));
      }
      // Proportional coordinates from (0,0) to (1,0) stretch the stop positions, which run from 0
      // to 1, horizontally across the bar's width.
      LinearGradient gradient = new LinearGradient(0, 0, 1, 0,
            true, CycleMethod.NO_CYCLE, stops);
      bar.setWidth(100);
      bar.setHeight(barHeight);
      bar.setFill(gradient);
      group.getChildren().add(bar);
    }


    /**
     * The renderers' HashSets rely on this: two graphics with the same predictor name, score and
     * prediction text count as one row, e.g. several transcripts that share a cell's score and
     * label.
     */
    @Override
    public boolean equals(Object obj) {
      if (obj instanceof InSilicoGraphic) {
        InSilicoGraphic graphic = (InSilicoGraphic) obj;
        return this.predictorName.equals(graphic.predictorName)
                && this.score == graphic.score
                && this.predictionLabel.getText().equals(graphic.predictionLabel.getText());

      }
      return false;
    }

    @Override
    public int hashCode() {
      return Objects.hash(predictorName, score, predictionLabel.getText());
    }

    private void makeLine() {
      // The bar is 100 pixels wide, so a position of 0.2 puts the line at x 20. The position is
      // not clamped, so a score beyond the end breakpoints draws the line outside the bar.
      double linePosition = 100 * calculateScorePosition(score);
      line.setStartX(linePosition);
      line.setStartY(-3);
      line.setEndX(linePosition);
      // The line runs from 3 pixels above the bar to 3 pixels below it; with a bar height of 13,
      // that is from y -3 to y 16.
      line.setEndY(bar.getLayoutBounds().getMaxY() + 3);
      line.setStrokeWidth(2);
      group.getChildren().add(line);
    }

    /**
     * Finds at what portion of the rectangle the line should be drawn.
     */
    private double calculateScorePosition(double value) {
      //Represent the pathogenic score as zero, and the benign score as one
      double pathogenicScore = breakpoints.get(0);
      double benignScore = breakpoints.get(breakpoints.size() - 1);
      // Example with first breakpoint 1 and last 0: a value of 0.8 gives (0.8 - 0) / 1 = 0.8,
      // which flips to 0.2, near the left end. With first breakpoint 0 and last 1, a value of 0.03
      // stays 0.03.
      double proportion = ((value - Math.min(pathogenicScore, benignScore)) / Math.abs(pathogenicScore - benignScore));
      return pathogenicScore < benignScore ? proportion : 1 - proportion;
    }

    private void makeText() {
      // NumberFormatter's default format is the default locale's number format, which shows at
      // most three fraction digits, so 0.12345 appears as 0.123 in an English locale.
      String scoreText = new NumberFormatter().getFormat().format(score);
      Text text = new Text(scoreText);
      text.setFont(new Font(12));
      double textWidth = text.getLayoutBounds().getWidth();
      // Centers the text on the line but keeps it within the 100-pixel bar. With text 20 wide, a
      // line at x 5 gives 0, a line at x 50 gives 40, and a line at x 98 gives 80.
      text.setX(Math.min(100 - textWidth, Math.max(0, line.getStartX() - textWidth / 2)));
      // Text y is the baseline, so adding the text's height places the text just below the line's
      // lower end.
      text.setY(line.getEndY() + text.getLayoutBounds().getHeight());
      group.getChildren().add(text);
    }
  }

  /**
   * The renderer methods below all match this signature, so each one can be stored as a method
   * reference in includedPredictors.
   */
  private interface InSilicoGraphicsRenderer {
    Set<InSilicoGraphic> render(CallDetails details, OrganismInfo organism);
  }

  private Set<InSilicoGraphic> renderPolyphen(CallDetails details, OrganismInfo organism) {
    Set<InSilicoGraphic> result = new HashSet<>();
    PolyPhenCellValue polyPhenCell = (PolyPhenCellValue) SampleCallModel
          .getSeqVarColumnValue(SV_TRANSCRIPTS_POLYPHEN_PREDICTION, details, organism);
    List<IAETranscript> polyPhenVals = details.getPrimaryTranscriptAsList();
    // The column value is cast to the PolyPhen cell type. One graphic is made per primary
    // transcript, with that transcript's prediction text but the cell's single display score, and
    // none is made when that score is null.
    for (IAETranscript polyPhenVal : polyPhenVals) {
      Label predictionLabel = getInterestLabel(polyPhenCell.getValText(polyPhenVal),
            polyPhenCell.getValInterest(polyPhenVal));

      if (polyPhenCell.getDisplayScore() != null) {
        InSilicoGraphic graphic = new InSilicoGraphic(SV_TRANSCRIPTS_POLYPHEN_PREDICTION.getName(),
              polyPhenCell.getDisplayScore(), SeqVarInterestLevels.getScoreBreakpoints("PolyPhen"), predictionLabel);
        result.add(graphic);
      }
    }
    return result;
  }

  private Set<InSilicoGraphic> renderSift(CallDetails details, OrganismInfo organism) {
    Set<InSilicoGraphic> result = new HashSet<>();
    SIFTCellValue siftCell = (SIFTCellValue) SampleCallModel
          .getSeqVarColumnValue(SV_TRANSCRIPTS_SIFT_PREDICTION, details, organism);
    List<IAETranscript> siftVals = details.getPrimaryTranscriptAsList();
    // Same pattern as renderPolyphen: per-transcript prediction text with one shared display
    // score, using the SIFT breakpoints.
    for (IAETranscript siftVal : siftVals) {
      Label predictionLabel = getInterestLabel(siftCell.getValText(siftVal),
            siftCell.getValInterest(siftVal));
      if (siftCell.getDisplayScore() != null) {
        InSilicoGraphic graphic = new InSilicoGraphic(SV_TRANSCRIPTS_SIFT_PREDICTION.getName(),
              siftCell.getDisplayScore(), SeqVarInterestLevels.getScoreBreakpoints("SIFT"), predictionLabel);
        result.add(graphic);
      }
    }
    return result;
  }

  private Set<InSilicoGraphic> renderFathmm(CallDetails details, OrganismInfo organism) {
    Set<InSilicoGraphic> result = new HashSet<>();
    FATHMMCellValue fathmmCell = (FATHMMCellValue) SampleCallModel
          .getSeqVarColumnValue(SV_INSILICO_FATHMM_PREDICTION, details, organism);
    List<IAETranscript> fathmmVals = details.getPrimaryTranscriptAsList();
    // Same pattern again, with the FATHMM cell and breakpoints.
    for (IAETranscript fathmmVal : fathmmVals) {
      Label predictionLabel = getInterestLabel(fathmmCell.getValText(fathmmVal),
            fathmmCell.getValInterest(fathmmVal));
      if (fathmmCell.getDisplayScore() != null) {
        InSilicoGraphic graphic = new InSilicoGraphic(SV_INSILICO_FATHMM_PREDICTION.getName(),
              fathmmCell.getDisplayScore(), SeqVarInterestLevels.getScoreBreakpoints("FATHMM"), predictionLabel);
        result.add(graphic);
      }
    }
    return result;
  }

  /**
   * Render the mut assessor prediction
   * @param details The Call Details
   * @param organism the Organism
   * @return the graphics for the assessors that have a score
   */
  private Set<InSilicoGraphic> renderMutAssessor(CallDetails details, OrganismInfo organism) {
    Set<InSilicoGraphic> result = new HashSet<>();
    List<BDIMutAssessor> allAssessors = MutationAssessorHelper.getMutationAssessorsToShow(details, organism);
    // Unlike the transcript-based renderers, each assessor carries its own score and prediction.
    // Assessors without a score still build a label but add no row.
    for (BDIMutAssessor assessor : allAssessors) {
      Label predictionLabel = getInterestLabel(InSilicoKeys.getMutAssessorLabel(assessor.getPrediction()),
            InSilicoKeys.getMutAssessorInterest(assessor.getPrediction()));
      if (assessor.getScore() != null) {
        InSilicoGraphic graphic = new InSilicoGraphic(SV_INSILICO_MUT_ASSESSOR.getName(),
              assessor.getScore(), SeqVarInterestLevels.getScoreBreakpoints("Mutation Assessor"), predictionLabel);
        result.add(graphic);
      }
    }
    return result;
  }

  private Set<InSilicoGraphic> renderMetaSvm(CallDetails details, OrganismInfo organism) {
    Set<InSilicoGraphic> result = new HashSet<>();
    // MetaSVM values come straight from the variant's in-silico data rather than through
    // SampleCallModel; each scored entry becomes one graphic.
    for (BDIMetaSVM assessor :details.sequenceVariant.getInSilico().getMetaSVMs()) {
      Label predictionLabel = getInterestLabel(InSilicoKeys.getMetaSVMLabel(assessor.getPrediction()),
            InSilicoKeys.getMetaSVMInterest(assessor.getPrediction()));
      if (assessor.getScore() != null) {
        InSilicoGraphic graphic = new InSilicoGraphic(SV_INSILICO_METASVM.getName(),
              assessor.getScore(), SeqVarInterestLevels.getScoreBreakpoints("MetaSVM"), predictionLabel);
        result.add(graphic);
      }
    }
    return result;
  }

  private Set<InSilicoGraphic> renderMetaLr(CallDetails details, OrganismInfo organism) {
    Set<InSilicoGraphic> result = new HashSet<>();
    // Works like renderMetaSvm, using the MetaLR entries and the MetaLR breakpoints.
    for (BDIMetaLR assessor :details.sequenceVariant.getInSilico().getMetaLRs()) {
      Label predictionLabel = getInterestLabel(InSilicoKeys.getMetaLRLabel(assessor.getPrediction()),
            InSilicoKeys.getMetaLRInterest(assessor.getPrediction()));
      if (assessor.getScore() != null) {
        InSilicoGraphic graphic = new InSilicoGraphic(SV_INSILICO_METALR.getName(),
              assessor.getScore(), SeqVarInterestLevels.getScoreBreakpoints("MetaLR"), predictionLabel);
        result.add(graphic);
      }
    }
    return result;
  }
}
