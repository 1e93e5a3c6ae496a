package bd.nexus.view.cn.drilldown.variantdetails;

import bd.dnacomputation.score.DGVSimilarity;
import bd.nexus.view.cn.drilldown.EventDetails;
import bd.nexus.view.cn.drilldown.MatchingSampleCountDataManager;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.SimilarCasesDataColumn;
import bd.uiutil.UIResources;

import java.awt.Desktop;
import java.net.URL;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;

import javax.swing.text.NumberFormatter;

import legacy.bd.util.CompletionException;

/**
 * Horizontal strip of overlap scores for one event: an optional similar-cases graphic, whose data
 * may arrive later, and an optional CNV similarity block. The bridge gets a reference to this pane
 * so it can drive the start and finish calls for the similar-cases update.
 */
class OverlapDetailsPane extends HBox {
  private final EventDetails details;
  private final MatchingSampleCountDataManager matchingDataManager;
  private StackPane simCasesPane=new StackPane();
  private Label simCasesLabel=new Label();
  private SimilarityGraphic simCasesGraphic=new SkewedSimilarityGraphic();
  private ProgressIndicator loadingIndicator=new ProgressIndicator();
  
  OverlapDetailsPane(
      List<ColumnIdentifier> includedFields,
      EventDetails details,
      MatchingSampleCountDataManager matchingDataManager,
      EdtJfxBridge edtJfxBridge
  ) {
    this.matchingDataManager=matchingDataManager;
    this.details=details;
    // Must run before createView, because createView adds simCasesPane and simCasesLabel to the
    // layout and expects them to already hold the indicator and graphic in the right visible
    // state.
    initSimCasesPane();
    createView(includedFields);
    // Registration comes last, so the bridge only ever sees a fully built pane.
    edtJfxBridge.setOverlapDetailsPane(this);
  }
  
  void createView(List<ColumnIdentifier> includedFields){
    getStyleClass().add("overlap-details-pane");
    
    // Similar cases component
    if(includedFields.contains(ColumnIdentifier.SIMILAR_CASES)){
      VBox vbox=initializeSimilarityComponent(ColumnIdentifier.SIMILAR_CASES.getName());
      vbox.getChildren().addAll(simCasesPane,simCasesLabel);
      getChildren().add(vbox);
    }
    
    // DGV component
    if(includedFields.contains(ColumnIdentifier.CNV_SIMILARITY)){
      // The expanded form is used when it is the only included field, the condensed form otherwise.
      getChildren().add(includedFields.size() == 1 ? makeDgvExpanded() : makeDgvCondensed());
    }
  }
  
  private VBox initializeSimilarityComponent(String name){
    VBox vbox=new VBox();
    vbox.setAlignment(Pos.CENTER);
    Label label=new Label(name);
    label.setPadding(new Insets(0,-5,0,0));
    label.setMinWidth(Region.USE_PREF_SIZE);
    label.setMaxWidth(Region.USE_PREF_SIZE);
    label.setStyle("-fx-font-weight: bold");
    vbox.getChildren().add(label);
    return vbox;
  }
  
  private SimilarityGraphic makeDgvGraphic(){
    // The graphic and the label both read maxAdjustedOverlap from the same object, so they always
    // show the same value.
    double fraction=details.getCnvSimilarity().maxAdjustedOverlap();
    SimilarityGraphic graphic=new SimilarityGraphic();
    graphic.setScore(fraction);
    return graphic;
  }
  
  private VBox makeDgvCondensed(){
    // The compact component contains a label with the formatted maximum adjusted overlap and a clickable
    // information icon that opens a popup with the CNV similarity explanation.
    Label dgvLabel=new Label(new NumberFormatter().getFormat().format(details.getCnvSimilarity().maxAdjustedOverlap()));
    
    // Add information popup launcher.
    Hyperlink link=new Hyperlink();
    link.setGraphic(new ImageView(new Image(UIResources.getResourceUrl("info.png").toString())));
    link.getStyleClass().add("info-button");
    addDgvPopup(link);
    HBox hbox=new HBox(dgvLabel,link);
    hbox.setMaxWidth(Region.USE_PREF_SIZE);
    hbox.setPadding(new Insets(0,0,0,15));
    
    VBox vbox=initializeSimilarityComponent(ColumnIdentifier.CNV_SIMILARITY.getName());
    vbox.getChildren().addAll(makeDgvGraphic(),hbox);
    return vbox;
  }
  
  private HBox makeDgvExpanded(){
    // The graphic and value are stacked in a 'VBox'; the explanation is placed to its right.
    
    // Create the text info.
    Label dgvLabel=new Label(new NumberFormatter().getFormat().format(details.getCnvSimilarity().maxAdjustedOverlap()));
    dgvLabel.setMaxWidth(Region.USE_PREF_SIZE);
    
    // CNV Similarity row
    VBox vbox=initializeSimilarityComponent(ColumnIdentifier.CNV_SIMILARITY.getName());
    vbox.getChildren().addAll(makeDgvGraphic(),dgvLabel);
    
    // Box the graphic and the additional info side by side.
    HBox hbox=new HBox(10);
    FlowPane flowPane=makeSimilarityExplanation();
    flowPane.setAlignment(Pos.CENTER_LEFT);
    flowPane.setMaxWidth(100);
    hbox.getChildren().addAll(vbox,flowPane);
    
    return hbox;
  }
  
  private void addDgvPopup(Hyperlink link){
    // Create the popup.
    FlowPane flowPane=makeSimilarityExplanation();
    flowPane.getStyleClass().add("info-popup");
    final Popup popup=new Popup();
    popup.getContent().add(flowPane);
    popup.setAutoHide(true);
    
    // Add interactive behavior to the link.
    EventHandler<ActionEvent> event=new EventHandler<>(){
      @Override public void handle(ActionEvent e){
        // A second click while the popup is open hides it, so the link acts as a toggle. Auto-hide
        // also closes it when the user clicks elsewhere.
        if(!popup.isShowing()){
          // The popup is placed in screen coordinates: the window origin plus the link's scene
          // bounds puts its top-left corner 2 px below the link's lower-left edge.
          double x=link.getScene().getWindow().getX();
          double y=link.getScene().getWindow().getY();
          Bounds localBounds=link.localToScene(link.getBoundsInLocal());
          
          popup.show(link,x+localBounds.getMinX(),y+localBounds.getMaxY()+2);
        }else popup.hide();
      }
    };
    link.setOnAction(event);
  }
  
  private FlowPane makeSimilarityExplanation(){
    FlowPane flowPane=new FlowPane();
    
    // This is a reference comparison against EMPTY_RESULT(), not equals. Only the instance
    // returned there counts as empty.
    if(details.getCnvSimilarity()==DGVSimilarity.EMPTY_RESULT()){
      // An empty result only gets the explanation text, without a link.
      Label popupLabel=new Label(DGVSimilarity.similarityExplanation(details.getCnvSimilarity()));
      flowPane.getChildren().add(popupLabel);
    }else{
      // Hyperlink
      String reference=details.getCnvSimilarity().ref();
      Hyperlink link=new Hyperlink(reference);
      link.setOnAction(event -> {
        // Failures from the browser launch or from URL parsing are wrapped and rethrown from
        // inside the click handler, not handled in this pane.
        try{Desktop.getDesktop().browse(new URL(DGVSimilarity.hyperlink(details.getCnvSimilarity().pubmedId())).toURI());}
        catch(Exception e){throw new CompletionException(e);}
      });
  
      // Similarity explanation text without the hyperlink text to allow specific formatting for that part.
      Label popupLabel=new Label(DGVSimilarity.similarityExplanation(details.getCnvSimilarity()).replace(reference,""));
  
      // Populate the flow pane.
      flowPane.getChildren().addAll(popupLabel,link);
    }
    
    return flowPane;
  }
  
  private void initSimCasesPane(){
    // Stack the loading indicator under the similarity graphic.
    loadingIndicator.setMaxSize(20,20);
    // Order matters: the indicator is added first, so it sits beneath the graphic in the
    // StackPane.
    simCasesPane.getChildren().addAll(loadingIndicator,simCasesGraphic);
    
    // Without a similar-cases value, only the loading indicator is shown; otherwise the graphic and label are shown.
    if(getSimCasesValue().isEmpty()){
      startSimilarCasesUpdate();
    }else{
      // Show the similar cases graphic immediately.
      finishSimilarCasesUpdate();
    }
  }
  
  void startSimilarCasesUpdate(){
    simCasesLabel.setVisible(false);
    simCasesGraphic.setVisible(false);
    loadingIndicator.setVisible(true);
  }
  
  /**
   * The indicator is always hidden. The graphic and label are shown only when there is at least
   * one matching case and a positive sample count. Otherwise the graphic, the label and the
   * indicator all stay hidden.
   */
  void finishSimilarCasesUpdate(){
    loadingIndicator.setVisible(false);
    Integer count=matchingDataManager.getCountWithSelfincluded(details.getRegion(),details.getCallType());
    int samplecount=matchingDataManager.getSampleCount();
    if(count!=null && count>=1 && samplecount>0){
      // The score receives the raw count, not a fraction of samplecount.
      simCasesGraphic.setScore(count);
      simCasesLabel.setText(getSimCasesValue());
      simCasesLabel.setVisible(true);
      simCasesGraphic.setVisible(true);
    }
  }
  
  private String getSimCasesValue(){
    Integer count=matchingDataManager.getCountWithSelfincluded(details.getRegion(),details.getCallType());
    int sampleCount=matchingDataManager.getSampleCount();
    return new SimilarCasesDataColumn.SimilarCasesCellValue(count!=null ? count : -1,sampleCount).toString();
  }
}
