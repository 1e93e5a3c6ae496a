/*
 * Modal dialog that lets the user pick one query or file aggregate from the tracks in the current
 * view and returns its per-event-type data. setTableData filters the tracks and merges them into
 * one row per profile through two visitors: one builds a grouping key and the other builds the row
 * object. It then attaches cached entries by event type and sorts the rows by name. setTableData
 * must run before showSelector, which blocks until the dialog is hidden and then returns the
 * chosen row, or an empty result on cancel or close.
 */
package bd.nexus.view.profileview;

import bd.nexus.view.profileview.selection.FileProfileIdentifier;
import bd.nexus.view.profileview.selection.KbProfileIdentifier;
import bd.nexus.view.profileview.selection.ProfileIdentifier;
import bd.nexus.view.profileview.selection.ProfileIdentifierPredicate;
import bd.nexus.view.profileview.selection.ProfileTrackIdentifier;
import bd.nexus.view.profileview.selection.QueryAggregateIdentifier;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import legacy.bd.ui.DialogUtil;

import net.miginfocom.swing.MigLayout;

public class ProfileUpdateSelector extends JDialog
{
	private final JTable table = new JTable();
	private DataTableModel model;
	/**
	 * Set only by the Update button. It stays null after Cancel or closing the window, and
	 * getSelection turns that into an empty Optional.
	 */
	private ProfileUpdateData selectedData = null;

	public ProfileUpdateSelector(Window owner)
	{
		super(owner);

		initComps();
	}

	private void initComps()
	{
		setTitle("Select Profile Data");
		setLayout(new MigLayout("fill"));

		JLabel descriptor = new JLabel("Please select Aggregate data from current view to associate with this profile.");
		add(descriptor, "wrap, align left");

		JScrollPane scroller = new JScrollPane(table);
		add(scroller, "grow, push, wrap");

		JButton updateButton = new JButton("Update");
		JButton cancelButton = new JButton("Cancel");

		add(new JLabel(), "split 3, pushx, growx");
		add(updateButton, "align right");
		add(cancelButton, "align right");

		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setAutoCreateRowSorter(true);

		cancelButton.addActionListener(e -> setVisible(false));
		updateButton.addActionListener(e -> {
			int row = table.getSelectedRow();
			if( row >= 0 )
			{
				// The table has a row sorter, so the view index must be mapped back to the model
				// index before the row is read.
				selectedData = model.getRow(table.convertRowIndexToModel(row));
				setVisible(false);
			}
		});

		updateButton.setEnabled(false);
		// Update is enabled only while exactly one row is selected.
		table.getSelectionModel().addListSelectionListener(e -> updateButton.setEnabled( table.getSelectedRowCount() == 1 ));
	}

	public void setTableData( Collection<ProfileTrackIdentifier> inView , ProfileViewDataManager dataCache )
	{
		model = new DataTableModel();

		IdentifierTransformer idTransformer = new IdentifierTransformer();
		IdentifierToDataObjectTransformer dataTransformer = new IdentifierToDataObjectTransformer();

		// Keyed by name plus kind (for example "X:Query" vs "X:File"), so a query and a file with
		// the same name stay separate rows. Tracks of several event types for one profile merge
		// into a single row, which computeIfAbsent builds on the first track only.
		Map<String, ProfileUpdateData> intermediate = new HashMap<>();

		for( ProfileTrackIdentifier selection : onlyQueryAndFile(inView) )
		{
			ProfileUpdateData data = intermediate.computeIfAbsent( selection.getProfileIdentifier().acceptVisitor(idTransformer),
					s -> selection.getProfileIdentifier().acceptVisitor(dataTransformer) );

			// A track with no cached data still creates its row but adds no event type. A later
			// track of the same type replaces the earlier entry.
			if( dataCache.getData( selection.getProfileIdentifier() ) != null )
				data.dataByType.put(selection.getType(), dataCache.getData( selection.getProfileIdentifier() ));
		}

		// Sorting on the upper-cased name makes the initial row order case-insensitive.
		intermediate.values().stream()
			.sorted( Comparator.comparing(d -> d.name.toUpperCase()) )
			.forEach( d -> model.addItem(d) );

		table.setModel(model);
	}

	private List<ProfileTrackIdentifier> onlyQueryAndFile( Collection<ProfileTrackIdentifier> inView )
	{
		ProfileIdentifierPredicate visitorPredicate =
				new ProfileIdentifierPredicate(false, true, true, false);

		// The visitors below throw IllegalStateException for KB and other identifier kinds, so
		// only identifiers this predicate accepts may reach them.
		return inView.stream()
					.filter( s -> s.getProfileIdentifier().acceptVisitor( visitorPredicate ) )
					.collect(Collectors.toList());
	}

	public Optional<ProfileUpdateData> showSelector()
	{
		// Because the dialog is modal, setVisible(true) blocks until a button hides it or it is
		// closed, so getSelection reads the final choice.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setModal(true);

		setSize( DialogUtil.getProportionalScreenDimension(0.4f,0.3f) );
		DialogUtil.center(getOwner(), this );

		setVisible(true);

		return getSelection();
	}

	private Optional<ProfileUpdateData> getSelection()
	{
		return Optional.ofNullable(selectedData);
	}

	public static class ProfileUpdateData
	{
		private final String name;
		private final String desc;

		/**
		 * An EnumMap iterates in enum declaration order, which fixes the order of names in the
		 * Event column.
		 */
		private final EnumMap<ProfileEventType, AggregateProfileEntry> dataByType = new EnumMap<>(ProfileEventType.class);

		public Optional<AggregateProfileEntry> getByType( ProfileEventType type )
		{
			return Optional.ofNullable(dataByType.get(type));
		}

		public ProfileUpdateData(String name, String desc)
		{
			this.name = name;
			this.desc = desc;
		}
	}

	private static class DataTableModel extends AbstractTableModel
	{
		private static final String[] COL_NAMES = new String[]{"Name", "Event", "Description"};

		private final List<ProfileUpdateData> underlying = new ArrayList<>();


		@Override
		public String getColumnName(int column)
		{
			return COL_NAMES[column];
		}

		@Override
		public int getRowCount()
		{
			return underlying.size();
		}

		@Override
		public int getColumnCount()
		{
			return COL_NAMES.length;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			ProfileUpdateData obj = underlying.get(rowIndex);

			if( columnIndex == 0 )
				return obj.name;
			else if( columnIndex == 1 )
				return obj.dataByType.keySet().stream().map(ProfileEventType::getDisplayString)
						.collect(Collectors.joining(", "));
			else
				return obj.desc;
		}

		private void addItem( ProfileUpdateData obj )
		{
			underlying.add(obj);
		}

		private ProfileUpdateData getRow( int row )
		{
			return underlying.get(row);
		}
	}

	/**
	 * Shared base for the two transformers: any identifier that is neither a query nor a file
	 * aggregate fails immediately.
	 */
	private static abstract class QueryAndFileVisitor<T> implements ProfileIdentifierVisitor<T>
	{
		@Override
		public T visitKbProfile(KbProfileIdentifier profId)
		{
			throw new IllegalStateException("KB Profile id not expected in transformer.");
		}

		@Override
		public T visitDefault(ProfileIdentifier profId)
		{
			throw new IllegalStateException("Unexpected profile id.");
		}
	}

	private static class IdentifierToDataObjectTransformer extends QueryAndFileVisitor<ProfileUpdateData>
	{
		private IdentifierToDataObjectTransformer()
		{
			super();
		}

		@Override
		public ProfileUpdateData visitQueryAggregate(QueryAggregateIdentifier profId)
		{
			return new ProfileUpdateData(profId.getName(), profId.getDescription());
		}

		@Override
		public ProfileUpdateData visitFileAggregate(FileProfileIdentifier profId)
		{
			return new ProfileUpdateData(profId.getName(), "(Imported from file)");
		}
	}

	private static class IdentifierTransformer extends QueryAndFileVisitor<String>
	{
		private IdentifierTransformer()
		{
			super();
		}

		@Override
		public String visitQueryAggregate(QueryAggregateIdentifier profId)
		{
			return profId.getName() + ":Query";
		}

		@Override
		public String visitFileAggregate(FileProfileIdentifier profId)
		{
			return profId.getName() + ":File";
		}
	}
}
