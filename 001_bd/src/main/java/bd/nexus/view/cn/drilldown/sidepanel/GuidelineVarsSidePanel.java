/*
 * Builds a side panel that shows one guideline's variants in a three-column table (name, detected,
 * not detected). The table is backed by GuidelineVarsTableModel and sits under a heading row
 * holding the guideline name, a selected-rows menu and an audit-log button. Radio-button edits go
 * through the table model, which updates the shared audit model and sets its dirty flag; callers
 * read getData and shouldSaveGuideline, then call clearDirty. Editability is read from the
 * lock-edit privilege state on every render and edit, and a privilege change repaints the table
 * area so the buttons follow it.
 */
package bd.nexus.view.cn.drilldown.sidepanel;

import bd.nexus.view.cn.drilldown.AbstractNoteEd;
import bd.nexus.view.cn.drilldown.NoteElement;
import bd.nexus.view.cn.drilldown.Notes;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegeChangeListener;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegeEvent;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;
import bd.uiutil.RadioButtonTableCellRenderer;
import bd.uiutil.TableUtils;
import bd.uiutil.UIResources;
import bd.uiutil.components.AbstractSidePanelItem;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

import legacy.bd.ui.DialogUtil;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;

/**
 * Side panel to view whether guideline-based variants, applicable to the sample type, were encountered with the current sample.
 */
public class GuidelineVarsSidePanel extends AbstractSidePanelItem {

   /**
    * Created with the panel rather than inside constructContent because the privilege listener
    * built in the constructor repaints it.
    */
   private final JPanel bottomPanel = new JPanel();
   private final GuidelineVarsTableModel guidelineTableModel;
   private final GuidelineVarsAuditModel auditModel;
   private final SampleReviewPrivilegesState lockEditPrivs;
   /**
    * Held in a field so the panel keeps its own reference to the listener it registers through
    * addWeakListener.
    */
   private final SampleReviewPrivilegeChangeListener lockEditListener;

   /** Creates a Guideline panel, using guideline-vars data that was loaded previously */
   public GuidelineVarsSidePanel(final GuidelineVarsTableData loadedGuidelineData, final GuidelineVarsAuditModel auditModel,
                                 final SampleReviewPrivilegesState lockEditPrivs) {
      super("Guidelines");

      // The model gets the same auditModel and lockEditPrivs instances, so table edits show up in
      // getAudits and the audit dialog, and the model's editability check matches the renderers'.
      this.guidelineTableModel = new GuidelineVarsTableModel(loadedGuidelineData, auditModel, lockEditPrivs);
      this.auditModel          = auditModel;
      this.lockEditPrivs       = lockEditPrivs;

      // Only a repaint is needed: RadioButtonRenderer asks isEditable again on each paint, so the
      // buttons' enabled state follows the lock without rebuilding the table.
      this.lockEditListener = (final SampleReviewPrivilegeEvent event) -> {
         bottomPanel.repaint();
      };

      this.lockEditPrivs.addWeakListener(lockEditListener);
   }

   @Override
   protected JPanel constructContent() {
      JPanel result = new JPanel();
      result.setLayout(new MigLayout("fill, wrap, insets 0"));

      bottomPanel.setLayout(new MigLayout("wrap, insets 0"));
      bottomPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

      JXTable guidelineTable = createTable(guidelineTableModel);
      bottomPanel.add(new JScrollPane(guidelineTable), "grow, span, push");

      // Column constraints "3[]push[]3[]3" keep the label at the left and push the menu and audit
      // buttons to the right edge, 3 pixels apart; rows get a 2-pixel top gap.
      MigLayout topLayout = new MigLayout("insets 0", "3[]push[]3[]3", "2[]");
      JPanel topPanel = new JPanel(topLayout);

      // heading, including selected-rows menu and audit buttons
      JLabel guidelineVariantsLabel = new JLabel();
      guidelineVariantsLabel.setFont(guidelineVariantsLabel.getFont().deriveFont(Font.BOLD));
      guidelineVariantsLabel.setText(guidelineTableModel.getGuidelineName());
      topPanel.add(guidelineVariantsLabel);

      final GuidelineVarsSelectedRowsMenu selectedRowsMenu =
            new GuidelineVarsSelectedRowsMenu(guidelineTable, guidelineTableModel, lockEditPrivs);
        topPanel.add(selectedRowsMenu.getMenuLaunchButton());

      topPanel.add(createAuditButton());

      result.add(topPanel, "grow, span");
      result.add(bottomPanel, "grow, span, push");
      result.setMinimumSize(new Dimension(350, 100));

      return result;
   }

   private JXTable createTable(final GuidelineVarsTableModel tableModel) {
      JXTable table = new JXTable(tableModel);

      // Relies on the header's default renderer being a DefaultTableCellRenderer so header titles
      // can be centred.
      DefaultTableCellRenderer renderer = (DefaultTableCellRenderer)table.getTableHeader().getDefaultRenderer();
      renderer.setHorizontalAlignment(SwingConstants.CENTER);

      // Indices 0, 1 and 2 follow the model's column order of name, detected, not detected, read
      // before the user can reorder columns.
      final TableColumn guidelineColumn = table.getColumnModel().getColumn(0);
      final TableColumn detectedColumn  = table.getColumnModel().getColumn(1);
      final TableColumn notDetectedColumn  = table.getColumnModel().getColumn(2);
      guidelineColumn.setCellRenderer(new TooltipRenderer());

      // One renderer instance serves both boolean columns; the constructor flag only sets the
      // initial state, because each render call resets it.
      RadioButtonRenderer r = new RadioButtonRenderer(isEditable());
      detectedColumn.setCellRenderer(r);
      notDetectedColumn.setCellRenderer(r);   //same instance
      // Each column gets its own editor, since an editor holds a single JRadioButton and its
      // editing state.
      detectedColumn.setCellEditor(new RadioButtonEditor());
      notDetectedColumn.setCellEditor(new RadioButtonEditor());

      int colWidths = TableUtils.getTotalColWidth(table, 2);
      // The minimum width is the value TableUtils.getTotalColWidth reports for argument 2, plus
      // 100 pixels.
      table.setMinimumSize(new Dimension(colWidths +100, 100));

      detectedColumn.setMaxWidth(70);
      notDetectedColumn.setMaxWidth(100);

      // Header clicks cycle ascending, descending, unsorted, so a third click restores the model's
      // row order.
      table.setSortOrderCycle(new SortOrder[]{ SortOrder.ASCENDING, SortOrder.DESCENDING, SortOrder.UNSORTED});
      table.setAutoCreateRowSorter(true);
      return table;
   }

   private static class TooltipRenderer extends DefaultTableCellRenderer {

      @Override
      public Component getTableCellRendererComponent(final JTable table, final Object value,
            final boolean isSelected, final boolean hasFocus, final int row, final int column) {
         JLabel c = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
         // The tooltip repeats the cell text so that variant names clipped by a narrow column can
         // still be read on hover.
         c.setToolTipText(c.getText());
         return c;
      }
   }

   /**
    * Creates the audit button allowing user to see the audit log.
    */
   private JButton createAuditButton() {
      JButton auditButton = new JButton();
      auditButton.setMargin(new Insets(0, 0, 0, 0));
      auditButton.setBorder(null);
      auditButton.setIcon(UIResources.loadIcon("SampleNotes.png"));
      auditButton.setToolTipText("View audit log");

      // With zero margin and no border, the icon's own width and height are the button's whole
      // size.
      Dimension size = new Dimension(auditButton.getIcon().getIconWidth(), auditButton.getIcon().getIconHeight());
      auditButton.setPreferredSize(size); // sized to the icon

      auditButton.addActionListener(e -> auditAction());

      return auditButton;
   }

   /**
    * Displays audit log, containing all changes made with this sample.
    */
   private void auditAction() {
      // Assumes the panel content is already shown inside a Window, since the top-level ancestor
      // is cast to one and used as the dialog owner.
      Window parent = (Window) getContent().getTopLevelAncestor();

      JDialog dialog = new JDialog(parent);
      dialog.setTitle("Guideline-based Variants Audit Log");
      dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

      DefaultListModel<NoteElement> notesListModel = new DefaultListModel<>();
      Container auditContent = createAuditContent(notesListModel);

      dialog.setContentPane(auditContent);

      // Notes are added after pack, so the packed size comes from the scroll pane's preset
      // preferred size; centring then uses that packed size.
      dialog.pack();
      addNotesToPackedDialog(notesListModel);
      dialog.setLocation(DialogUtil.getCenteredLocation(parent, dialog));

      dialog.setModal(true);
      // The dialog is modal, so this call blocks the caller until the user closes it, and
      // DISPOSE_ON_CLOSE then releases it.
      dialog.setVisible(true);
   }

   /**
    * Creates content panel of audit log, to be put in parent container.
    * @param notesListModel The model holding notes for this sample, if they exist (drives the view)
    */
   private Container createAuditContent(final ListModel<NoteElement> notesListModel) {
      JList<NoteElement> notesList = new JList<>(notesListModel);
      notesList.setCellRenderer(new AbstractNoteEd.CellRenderer());

      JScrollPane scrollPane = new JScrollPane(notesList);
      scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
      // Preferred size comes from DialogUtil.getHeightRelativeScreenSize with 0.4 for both
      // arguments, independent of how many notes there are.
      scrollPane.setPreferredSize(DialogUtil.getHeightRelativeScreenSize(0.4, 0.4));

      return scrollPane;
   }

   /**
    * Adds existing notes to the audit dialog.
    * @param notesListModel Model storing note elements for this sample (adds in place)
    */
   private void addNotesToPackedDialog(final DefaultListModel<NoteElement> notesListModel) {
      // Notes are copied once, when the dialog opens; the list is a snapshot and does not track
      // later audit changes.
      for (NoteElement note : auditModel.getAudits()) {
         notesListModel.addElement(note);
      }
   }

   /** List of audits that are displayed in the dialog, reflects audit log for the current sample */
   public Notes getAudits() {
      return auditModel.getAudits();
   }

   /** Retrieves the currently stored values and settings from the GL Variants table model. */
   public GuidelineVarsTableData getData() {
      return this.guidelineTableModel.getData();
   }

   /** Value `true` definitely indicates that the current table values should be written upon save; the converse isn't necessarily true. */
   public boolean shouldSaveGuideline() {
      // The flag is set by cell edits handled in the model's setValueAt and stays set until
      // clearDirty is called, normally after the data has been saved.
      return this.guidelineTableModel.isDirty();
   }

   public void clearDirty() {
      this.guidelineTableModel.clearDirty();
   }

   private boolean isEditable() {
      // Not cached: renderers, editors and the listener's repaint all depend on reading the
      // current lock state each time.
      return lockEditPrivs.isLockedForEditByMe();
   }

   private class RadioButtonRenderer extends RadioButtonTableCellRenderer {

      RadioButtonRenderer(final boolean enable) {
         super(enable);
      }

      @Override
      public Component getTableCellRendererComponent(final JTable table, final Object value,
            final boolean isSelected, final boolean hasFocus, final int row, final int column) {

         RadioButtonTableCellRenderer c = (RadioButtonTableCellRenderer) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
         // Overrides the enabled state passed to the constructor with the current lock state, so a
         // shared renderer stays correct after privileges change.
         c.updateRadioButtonEnabledStatus(GuidelineVarsSidePanel.this.isEditable());

         return c;
      }
   }

   /**
    * A click on the button commits at once: actionPerformed stops editing, and JTable then writes
    * getCellEditorValue into the model.
    */
   private class RadioButtonEditor  extends AbstractCellEditor implements TableCellEditor, ActionListener {
      JRadioButton button;
      RadioButtonEditor() {
         button = new JRadioButton();
         button.addActionListener(this);
      }

      @Override
      public Component getTableCellEditorComponent(final JTable table, final Object value,
            final boolean isSelected, final int row, final int column) {
         // The model returns a Boolean for both radio columns, which this cast relies on.
         button.setSelected((Boolean) value);
         button.setHorizontalAlignment(SwingConstants.CENTER);
         // The model's isCellEditable also refuses edits without the lock, so a disabled editor is
         // only a second guard.
         button.setEnabled(GuidelineVarsSidePanel.this.isEditable());
         return button;
      }

      @Override
      public Object getCellEditorValue() {
         // The button's state becomes the new cell value; the model's setValueAt records it in the
         // audit, marks the model dirty and fires a data change.
         return button.isSelected();
      }

      @Override
      public void actionPerformed(final ActionEvent e) {
         // Stopping the edit on each click pushes the value to the model immediately instead of
         // waiting for focus to leave the cell.
         fireEditingStopped();
      }
   }
}
