/*
 * Shows a SampleCallTable inside a scroll pane and lets the visible columns, their order and
 * widths be rebuilt from a list of ColumnPreference entries. A subclass assigns the table and then
 * calls setupTable, which caches every column by identifier in nameMap and attaches the shared
 * columnListener. setPreferences builds a fresh column model from cached TableColumn objects whose
 * full names pass columnFilter, then moves the listener to that model. When the set of visible
 * identifiers changes, sorting is re-applied and each registered visibility listener is told.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.table.SampleCallTableRowSorter;
import bd.nexus.view.cn.drilldown.table.TableColumnVisibilityChangeListener;
import bd.nexus.view.cn.preftree.ColumnPreference;
import bd.uiutil.I18nSampleReviewTablePreferencesLabels;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

import org.jdesktop.swingx.table.DefaultTableColumnModelExt;

public abstract class AbstractSelectableTablePanel extends JPanel
{
   SampleCallTable table;

   protected SampleCallModel sampleCallModel;

   TableRowSorter<SampleCallModel> sorter;

   /**
    * The sorter is built here, but the table is not; table must be assigned before setupTable or
    * any method that reads it.
    */
   public AbstractSelectableTablePanel(SampleCallModel model)
   {
      super(new BorderLayout());
      this.sampleCallModel = model;
      sorter = new SampleCallTableRowSorter(sampleCallModel);
   }

   /**
    * Caching every column here lets getColumn find a column later even after setPreferences has
    * left it out of the live column model; an entry already in nameMap is kept.
    */
   void setupTable()
   {
      for (int i =0; i < table.getColumnModel().getColumnCount(); i++)
      {
         TableColumn col = table.getColumnModel().getColumn(i);
         if (nameMap.get(col.getIdentifier()) == null)
         {
            nameMap.put(col.getIdentifier().toString(), col);
         }
      }
      
      
      table.getColumnModel().addColumnModelListener(columnListener);
      table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
      table.setHorizontalScrollEnabled(true);

      table.setColumnSelectionAllowed(true);
      
      add(new JScrollPane(table), BorderLayout.CENTER);
   }
   /**
    * Set the width of the specified column to a fixed width.
    *
    * @param col    0-based column index
    * @param width  The width, min and max width
    */
   public void setFixedColumnWidth(int col, int width)
   {
      // The index is a position in the current column model, so it follows the visible order after
      // columns are moved or filtered.
      TableColumn c = table.getColumnModel().getColumn(col);

      c.setWidth(width);
      c.setMinWidth(width);
      c.setMaxWidth(width);
   }
   protected final Map<String, TableColumn> nameMap = new HashMap<>();
   /**
    * Looks in nameMap first, then scans the current column model and caches a match; returns null
    * when neither holds a column whose identifier string equals name.
    */
   private TableColumn getColumn(String name)
   {
      TableColumn result = nameMap.get(name);
      if (result != null)
      {
         return result;
      }
      for (int i =0; i < table.getColumnModel().getColumnCount(); i++)
      {
         TableColumn col = table.getColumnModel().getColumn(i);
         if (name.equals(col.getIdentifier().toString()))
         {
            nameMap.put(name, col);
            return col;
         }
      }
      return null;
   }
   /**
    * Only margin changes, which include width drags, are forwarded, so subclasses can react to
    * width adjustments through onColumnMarginChange.
    */
   final TableColumnModelListener columnListener = new TableColumnModelListener()
   {
      @Override
      public void columnAdded(TableColumnModelEvent tableColumnModelEvent)
      {

      }

      @Override
      public void columnRemoved(TableColumnModelEvent tableColumnModelEvent)
      {

      }

      @Override
      public void columnMoved(TableColumnModelEvent tableColumnModelEvent)
      {

      }

      @Override
      public void columnMarginChanged(ChangeEvent changeEvent)
      {
         AbstractSelectableTablePanel.this.onColumnMarginChange();
      }

      @Override
      public void columnSelectionChanged(ListSelectionEvent listSelectionEvent)
      {
         //Unused
      }
   };
   protected void onColumnMarginChange()
   {
      //Override in sub class to handle width adjustments
   }

   /**
    * Sorting is re-applied before listeners run, so they see the table already sorted for the new
    * set of columns.
    */
   void columnVisibilityChanged()
   {
      table.applySortingFromPref();
      for (TableColumnVisibilityChangeListener l : columnVisibilityListeners)
      {
         l.columnVisibilityChanged(this);
      }
   }


   public void addColumnVisibilityListener(TableColumnVisibilityChangeListener l)
   {
      columnVisibilityListeners.add(l);
   }

   public ListSelectionModel getSelectionModel()
   {
      return getTable().getSelectionModel();
   }

   public JTable getTable()
   {
      return table;
   }
   private final List<TableColumnVisibilityChangeListener> columnVisibilityListeners = new ArrayList<TableColumnVisibilityChangeListener>();


   /**
    * Full column names that setPreferences may show; an empty filter yields an empty column model.
    */
   private final Set<String> columnFilter = new HashSet<String>();

   public void setColumnFilter(Set<String> columns)
   {
      columnFilter.clear();
      columnFilter.addAll(columns);
   }

   /**
    * Column order follows the order of prefs, and entries whose full name is not in columnFilter
    * are skipped. Nothing changes while a header column is being resized, so the model is never
    * swapped under an active drag.
    */
   public void setPreferences(List<ColumnPreference> prefs)
   {
      if (table.getTableHeader().getResizingColumn() != null)
      {
         return; // Dont renew columnmodel while the user resizes
      }
      ArrayList<TableColumn> newColumns = new ArrayList<TableColumn>(prefs.size());


      for (int i = 0; i < prefs.size(); i++)
      {
         ColumnPreference pref = prefs.get(i);
         if (columnFilter.contains(pref.getFullName()))
         {
            TableColumn col = getColumn(pref.getFullName());
            if (col == null)
            {
               System.err.println("ERROR column not found: " + pref.getColumnName());
            }
            else
            {
               col.setHeaderValue(I18nSampleReviewTablePreferencesLabels.translate(pref.getColumnName()));
               // Resetting the identifier to the full name keeps later getColumn lookups and the
               // sameColumnsVisible comparison keyed by full name.
               col.setIdentifier(pref.getFullName());
               newColumns.add(col);
               if (pref.isFixedWidth())
               {
                  col.setWidth(pref.getWidth());
                  col.setPreferredWidth(pref.getWidth());
               }
               else
               {
                  // Columns without a fixed width may be resized, but only between 80 and 512
                  // pixels.
                  col.setMinWidth(80);
                  col.setMaxWidth(512);
               }
            }
         }
      }
      DefaultTableColumnModelExt ext = new DefaultTableColumnModelExt();
      for (TableColumn col : newColumns)
      {
         ext.addColumn(col);
      }
      TableColumnModel oldColumnModel = table.getColumnModel();
      // The listener is removed from the old model and added to the new one, so margin events keep
      // reaching onColumnMarginChange from the live model only.
      table.setColumnModel(ext);
      oldColumnModel.removeColumnModelListener(columnListener);
      ext.addColumnModelListener(columnListener);

      // Compares identifier sets, so order is ignored: going from {A,B} to {B,A} sends nothing,
      // while going from {A,B} to {A} notifies listeners.
      if (!sameColumnsVisible(oldColumnModel, ext))
         columnVisibilityChanged();
   }

   private boolean sameColumnsVisible(TableColumnModel columnModelA, TableColumnModel columnModelB)
   {
      final Set<Object> idsA = columnIdentifiers(columnModelA);
      final Set<Object> idsB = columnIdentifiers(columnModelB);
      return idsA.equals(idsB);
   }

   /**
    * A set drops order and duplicates, so only membership counts in the comparison.
    */
   private Set<Object> columnIdentifiers(TableColumnModel columnModel)
   {
      final HashSet<Object> idSet = new HashSet<Object>(columnModel.getColumnCount());
      final Enumeration<TableColumn> columns = columnModel.getColumns();
      while (columns.hasMoreElements())
      {
         TableColumn col = columns.nextElement();
         idSet.add(col.getIdentifier());
      }
      return idSet;
   }

   /**
    * Used to turn something like:
    * javax.swing.table.DefaultTableColumnModel: columnAdded(javax.swing.event.TableColumnModelEvent[source=javax.swing.table.DefaultTableColumnModel@45b49164 fromIndex=0 toIndex=0])
    * Into:
    * javax.swing.table.DefaultTableColumnModel: columnAdded(
    * To make it shorter.
    *
    * @param s  The string to extract first line from
    * @return The string up until the first new line character in s, or the full string if no newline character exists.
    */
   static String firstLine(String s)
   {
      // For example, "ab\ncd" gives "ab"; a string without '\n' is returned whole.
      int newlinePos = s.indexOf('\n');
      if (newlinePos == -1)
      {
         return s;
      }
      return s.substring(0, newlinePos);
   }

}
