package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.ExampleCaseInfo;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;
import bd.uiutil.fxcomponents.NameAndNoteEditorPane;

import java.util.Collections;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.util.Pair;

/**
 * Table editor for the example cases of a KB entry, each a sample name with a note. Rows are built
 * and updated as ExampleCaseInfo items, and the name column is drawn as hyperlinks. Clicking a
 * link passes the sample name to the SampleLinkHandler, so the user can open that sample. The link
 * cell also resizes its row as the link text wraps.
 */
public class ExampleCasesEditorPane extends NameAndNoteEditorPane<ExampleCaseInfo, String>
{
  private final SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler;


  ExampleCasesEditorPane(boolean canEdit, SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler)
  {
    // Starts with no rows; the label becomes the pane's header and canEdit controls whether rows
    // can be changed.
    super(Collections.emptyList(), false, false, canEdit, new Label("Example Cases"));
    this.sampleLinkHandler = sampleLinkHandler;
  }

  @Override
  public String getDisplayName(ExampleCaseInfo item)
  {
    return item.getName();
  }

  @Override
  public Pair<String, String> getNameAndNote(ExampleCaseInfo item)
  {
    return new Pair<>(item.getName(), item.getNote());
  }

  @Override
  public String getColumnName()
  {
    return "Sample";
  }

  /**
   * The entered name is accepted as is, with no lookup or validation.
   */
  @Override
  public String processEntry(TableView<ExampleCaseInfo> table, ActionEvent e, String name, int rowIndex)
  {
    return name;
  }

  @Override
  public ExampleCaseInfo makeRowItem(String name, String note)
  {
    return ExampleCaseInfo.builder().name(name).note(note).build();
  }

  /**
   * Mutates the existing item in place and returns the same instance rather than building a new
   * one.
   */
  @Override
  public ExampleCaseInfo updateRowItem(ExampleCaseInfo item, String name, String note)
  {
    item.setName(name);
    item.setNote(note);
    return item;
  }

  @Override
  protected void setNameColCellFactory(TableColumn<ExampleCaseInfo, ExampleCaseInfo> col)
  {
    col.setCellFactory(column -> new SampleLinkNameCell());
  }

  private class SampleLinkNameCell extends TableCell<ExampleCaseInfo, ExampleCaseInfo>
  {

    @Override
    public void updateItem(ExampleCaseInfo exampleCase, boolean empty)
    {
      super.updateItem(exampleCase, empty);

      // Cells are reused, so an empty row or one without a name must clear the graphic left by a
      // previous item.
      if (exampleCase == null || exampleCase.getName() == null)
      {
        setGraphic(null);
        return;
      }

      HBox hbox = new HBox();
      Hyperlink link = new Hyperlink(exampleCase.getName());
      link.setWrapText(true);
      link.setOnAction(event -> {
        // The link carries only the sample name; region and call type are null, so the handler
        // gets no position to jump to.
        sampleLinkHandler.onLinkClicked(new SampleDrillDownWindow.SampleLink()
        {
          @Override
          public String getSampleName()
          {
            return exampleCase.getName();
          }

          @Override
          public ChromosomeRegion getRegion()
          {
            return null;
          }

          @Override
          public CallDetails.CallType callType()
          {
            return null;
          }
        });
      });
      hbox.getChildren().addAll(link);

      // When the wrapped link grows taller, the row must follow: a 30-pixel link sets the box to
      // 37. The layout request is deferred to a later pulse rather than made while layout is
      // running.
      link.heightProperty().addListener((observable, oldValue, newValue) -> {
        hbox.setPrefHeight(newValue.doubleValue() + 7);
        Platform.runLater(() -> getTableRow().requestLayout());
      });

      setGraphic(hbox);

    }
  }
}
