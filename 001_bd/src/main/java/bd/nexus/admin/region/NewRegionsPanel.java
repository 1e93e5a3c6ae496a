/*
 * Lets a user manage region lists for one organism and build at a time. A background worker first
 * fetches the organism-to-builds map, and only then are the build selector and the add-folder,
 * add-region, delete and edit buttons built. Each build change shows a RegionsTree cached under an
 * "organism/build" key. That tree's selection listener calls setSelectedRegion, which enables
 * buttons and records selectedNode for the handlers. Deletes, new folders and edits call
 * RegionList in a worker's build step, and the in-memory tree changes only in its use step.
 */
package bd.nexus.admin.region;

import bd.domainentities.regions.RegionList;
import bd.domainentities.regions.RegionList$;
import bd.nexus.action.OrganismBuildSelector;
import bd.nexus.resource.NexusResources;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.ProgressIndicator;
import bd.uiutil.RestrictedTextField;
import bd.uiutil.UIResources;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTreeTable;

public class NewRegionsPanel extends JPanel
{
	/**
	 * Loaded once at class initialisation and shared by every instance.
	 */
	public static final ImageIcon plusIcon     = UIResources.loadIcon( "plus.png" );
	public static final ImageIcon minusIcon    = UIResources.loadIcon( "minus.png" );
	public static final ImageIcon editIcon     = UIResources.loadIcon( "edit.png" );
	public static final ImageIcon plusFolderIcon     = UIResources.loadIcon( "folder.png" );
	public static final ImageIcon downloadIcon = UIResources.loadIcon( "download.png" );
	public static final ImageIcon refreshIcon  = UIResources.loadIcon( "refresh.png" );

	/**
	 * Trees cached by "organism/build" key, so returning to a build reuses its tree and listener.
	 * regionNameToPathsMap also reads every tree here to find names used in any loaded build.
	 */
	public final Map<String, RegionsTree> regionsTreeMap =new HashMap<String, RegionsTree>() ;
	OrganismBuildSelector orgBuildSelector;
	/**
	 * Tree currently shown in the CENTER area; null until the first buildChanged.
	 */
	RegionsTree currentTree;

   JButton plus, plusFolder, minus, edit, downloadButton;
	/**
	 * Last node passed to setSelectedRegion, possibly null; the add and edit handlers dereference
	 * it, and their buttons are only enabled when it is non-null.
	 */
	RegionsTreeNode selectedNode;
   JComboBox box;
	
	/**
	 * Only sets the layout and starts the worker, so the panel stays empty and orgBuildSelector
	 * stays null until use receives the map.
	 */
	public NewRegionsPanel()
	{
		setLayout( new BorderLayout() );
		new BdProgresslessWorker<Map<String, List<String>>>()
		{
			@Override
			protected void use( Map<String, List<String>> orgBuildMap )
			{
				initOrgBuildSelector( orgBuildMap );
			}

			@Override
			protected Map<String, List<String>> build()
			{
				return NexusResources.getInstance().getOrganismBuildMap();
			}
		}.start();
	}

	private void initOrgBuildSelector(Map<String, List<String>> orgBuildMap)	{
		// The selector's buildChanged callback forwards to this panel, which swaps in the matching
		// tree.
		orgBuildSelector = new OrganismBuildSelector( orgBuildMap )
		{
			@Override
			public void buildChanged( String organism, String build )
			{
				NewRegionsPanel.this.buildChanged( organism, build );
			}
		};

		JPanel botPanel = new JPanel( new MigLayout() );
		// addLeftButton creates each button disabled; setSelectedRegion enables them once a row is
		// selected.
		plusFolder = addLeftButton( botPanel, plusFolderIcon );
		plus = addLeftButton( botPanel, plusIcon );
		minus = addLeftButton( botPanel, minusIcon );
		edit = addLeftButton( botPanel, editIcon );
		downloadButton = new JButton( downloadIcon );
		downloadButton.setToolTipText( "Check for Updates" );

		ProgressIndicator progressIndicator = new ProgressIndicator();
		progressIndicator.setPreferredSize( new Dimension( 20, 20 ) );
		progressIndicator.setVisible( false );

		JPanel topPanel = new JPanel( new MigLayout() );
		topPanel.add( new JLabel( "Build:" ), "align left" );
		box = orgBuildSelector.getBuildSelector();
		topPanel.add( box, "align left" );
		// Picks the first build when entries exist but none is selected; an empty model is left
		// with no selection.
		if ( box.getSelectedIndex() < 0 && box.getModel().getSize() > 0 )
		{
			box.setSelectedIndex( 0 );
		}

		add( topPanel, BorderLayout.NORTH );
		add( botPanel, BorderLayout.SOUTH );

		// Must run after the buttons are created, since it attaches listeners to those fields.
		initButtons();
	}

	/**
	 * Buttons are laid out left to right in call order: folder, region, delete, edit.
	 */
	private JButton addLeftButton(JPanel parentPanel, Icon buttonIcon)	{
		JButton button = new JButton( buttonIcon );
		button.setEnabled( false );
		parentPanel.add( button, "align left" );
		return button;
	}

	private void initButtons()
	{
		minus.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent actionEvent )
			{
				handleDeleteAction();
			}
		} );

		plusFolder.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent actionEvent )
			{
				handleNewFolderAction();
			}
		} );
		plus.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent actionEvent )
			{
				handleAddRegionAction();
			}
		} );
		edit.addActionListener( new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent actionEvent )
			{
				handleEditAction();
			}
		} );
	}

	/**
	 * Deletes the selected rows after confirmation. targetParent ends as the last node's parent,
	 * which is every node's parent because setSelectedRegion enables delete only when all selected
	 * nodes share one parent.
	 */
	private void handleDeleteAction() {
		final JXTreeTable jxTreeTable = currentTree.jxTreeTable;
		final int[] rows = jxTreeTable.getSelectedRows();
		TreePath[] paths = new TreePath[ rows.length ];
		for ( int i = 0; i < rows.length; i++ )
		{
			paths[ i ] = jxTreeTable.getPathForRow( rows[i] );
		}
		Set< RegionsTreeNode > toDelete = new HashSet< RegionsTreeNode >();
		String message;		
		int folders = 0;
		int regs = 0;
		RegionsTreeNode targetParent = null;
		// Each node's index in the shared parent; sorted later so removal order and event indices
		// match.
		int[] indices = new int[paths.length]; 
		int j = 0;
		for ( TreePath p : paths )
		{
			RegionsTreeNode n = ( RegionsTreeNode ) p.getLastPathComponent();
			targetParent = n.parent;
			indices[j] = targetParent.getIndex( n );
			toDelete.add( n );
			if ( n.isFolder() )
			{
				folders++;
			}
			else
			{
				regs++;
			}
			j++;
		}
		// For example, 2 folders and 3 regions give "2 folder(s) and 3 region(s) will be deleted.
		// Continue?".
		if ( regs == 0 )
		{
			message = folders + " folder(s) will be deleted. Continue?";
		}
		else if ( folders == 0 )
		{
			message = regs + " region(s) will be deleted. Continue?";
		}
		else
		{
			message = folders + " folder(s) and " + regs + " region(s) will be deleted. Continue?";
		}
		int retval = JOptionPane.showConfirmDialog( this, message, "Confirm Delete", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE );
		if ( retval == JOptionPane.YES_OPTION )
		{
			// Smallest selected row, where the selection moves after removal.
			int row = Integer.MAX_VALUE;
			for ( TreePath p : paths )
			{
				RegionsTreeNode n = ( RegionsTreeNode ) p.getLastPathComponent();
				if ( n.isFolder() )
				{
					folders++;
					// Any non-empty folder aborts the whole delete before anything is changed.
					if ( n.children.size() > 0 )
					{
						JOptionPane.showMessageDialog( this, "Folder " + n.name + " isn't empty.", "Delete Folder", JOptionPane.ERROR_MESSAGE );
						return;
					}
				}
				row = Math.min( jxTreeTable.getRowForPath( p ), row );
			}
			// Sorting before filling deleted keeps deleted[i] paired with indices[i] for
			// fireChildrenRemoved.
			Arrays.sort( indices );
			final RegionsTree finalTree = currentTree;
			final RegionsTreeNode finalParent = targetParent;
			final Object[] deleted = new Object[indices.length];
			for ( int i = 0; i < indices.length; i++ )
			{
				deleted[i] = finalParent.children.get( indices[i] );
			}
			// Everything build needs is copied into arrays here, so the worker does not read the
			// tree nodes.
			final String[] path = finalParent.getPathElements();
			final String[] names = new String[toDelete.size()];
			final RegionList[] regions = new RegionList[toDelete.size()];
			final boolean[] isFolder = new boolean[names.length];
			final String[] regionSource = new String[toDelete.size()];
			int i = 0;
			// toDelete is a HashSet, so this order is arbitrary; build handles each entry on its
			// own, so order does not matter.
			for (RegionsTreeNode x: toDelete)
			{
				names[i] = x.name;
				isFolder[i] = x.isFolder();
				regions[i] = x.getRegionList();
				regionSource[i] = x.getRegionSource();
				i++;
			}
			final int finalRow = row;
			new BdProgresslessWorker< Boolean >()
			{
				protected void use( Boolean result )
				{
					// Removing from the highest index down keeps lower indices valid, for example
					// indices {1,3} removes 3, then 1.
					for ( int j = indices.length - 1; j >= 0; j-- )
					{
						finalParent.children.remove( indices[j] );
					}
					finalTree.model.getSupport().fireChildrenRemoved( new TreePath( finalParent.getPathToRoot() ), indices, deleted );
					int row = finalRow;
					// Clamps to the last remaining row: deleting rows 4 and 5 of 6 leaves 4 rows,
					// so row 4 becomes 3; an empty table gives -1 and no selection.
					row = Math.min( row, finalTree.jxTreeTable.getRowCount() - 1 );
					if ( row >= 0 )
					{
						finalTree.jxTreeTable.setRowSelectionInterval( row, row );
					}
				}

				protected Boolean build()
				{
					// Folders are deleted by source, parent path and name; regions are deleted
					// through their own RegionList.
					for (int i = 0; i < names.length; i++) {
						if (isFolder[i]) {
							RegionList.deleteFolder(regionSource[i], path, names[i]);
						} else {
							regions[i].delete();
						}
					}
					return true;
				}
			}.start();
		}
	}

	/**
	 * Rejects a blank name or one equal to an existing child's label (case-sensitive). Otherwise
	 * RegionList.addSubFolder creates the folder in build and use adds the node; the name is used
	 * untrimmed.
	 */
	private void handleNewFolderAction() {
		String name = RestrictedTextField.showInputDialog( this, "Folder Name", "Add Folder", "" );
		if ( name != null && name.trim().length() > 0 )
		{
			for ( RegionsTreeNode c : selectedNode.children )
			{
				if ( c.getLabel().equals( name ) )
				{
					JOptionPane.showMessageDialog( this, "Folder " + name + " already exists.", "Add Folder", JOptionPane.ERROR_MESSAGE );
					return;
				}
			}
			final RegionsTreeNode target = selectedNode;
			final String[] pathElements = selectedNode.getPathElements();
			new BdProgresslessWorker< Boolean >()
			{
				protected void use( Boolean result )
				{
					target.addFolder( name );
				}

				protected Boolean build()
				{
					RegionList.addSubFolder(target.getRegionSource(), pathElements, name );
					return true;
				}
			}.start();
		}
	}

	/**
	 * Keys compare case-insensitively, so "ChrX" and "chrx" share one entry listing both paths;
	 * RegionListInfoPanel.validateFields requires this comparator.
	 */
	private TreeMap<String, List<String>> regionNameToPathsMap() {
		TreeMap<String,List<String>> result = new TreeMap< String, List < String > >( String.CASE_INSENSITIVE_ORDER );
		for (Map.Entry<String, RegionsTree> mapEntry: regionsTreeMap.entrySet()) {
			mapEntry.getValue().populateRegionPathMap( mapEntry.getKey(), result);
		}
		return result;
	}

	/**
	 * A null dialog result leaves the tree unchanged; otherwise the returned list is added under
	 * the selected node.
	 */
	private void handleAddRegionAction() {
		final RegionsTreeNode target = selectedNode;
		final String[] pathElements = selectedNode.getPathElements();
		final RegionList rl = new RegionsCreateEditPanel((Frame) SwingUtilities.getWindowAncestor(this), pathElements, null, target.getRegionSource(), regionNameToPathsMap()).showDialog();
		if (rl != null) {
			target.addRegion(rl);
		}
	}

	private void handleEditAction() {
		// Drops the last element, the region's own entry, so the dialog receives only the
		// containing path; {a, b, c} becomes {a, b}.
		String[] wholePath = selectedNode.getPathElements();
		String[] pathOnly = new String[wholePath.length - 1];
		System.arraycopy(wholePath, 0, pathOnly, 0, pathOnly.length);
		final RegionList rl = new RegionsCreateEditPanel((Frame) SwingUtilities.getWindowAncestor(this), pathOnly, selectedNode.getRegionList(), selectedNode.getRegionSource(), this.regionNameToPathsMap()).showDialog();
		final RegionsTreeNode target = selectedNode;
		final RegionsTree targetTree = currentTree;
		if (rl != null) {
			new BdProgresslessWorker<Boolean>() {

				@Override
				protected Boolean build() {
					// This reads the captured target, so a selection change while the worker runs
					// does not affect which node is edited.
					RegionList$.MODULE$.edit(target.getRegionSource(), target.getRegionList(), rl);
					return true;
				}

				@Override
				protected void use(Boolean result) {
					// Once stored, the node takes the new list and name, and firePathChanged makes
					// the table redraw that row.
					target.setRegionList(rl, null);
					target.name = rl.name();
					targetTree.model.getSupport().firePathChanged(new TreePath(target.getPathToRoot()));
				}
				
			}.start();
		}
	}

	/**
	 * Sets button states and tooltips for n, then records it as selectedNode. The add-folder
	 * button needs the add-region button enabled, so both need a folder that allows adding.
	 */
	private void setSelectedRegion(RegionsTreeNode n)
	{
		// A null node, an empty label or no tree disables edit and delete, and add-region.
		boolean enable = currentTree != null && n != null && !"".equals( n.getLabel() );
		plus.setEnabled( enable && n.allowAdd() && n.isFolder() );
		plusFolder.setEnabled( n != null && n.allowAdd() && plus.isEnabled() );
		if ( enable )
		{
			if ( ! n.isFolder() )
			{
				plusFolder.setToolTipText( "Add subfolder" );
				plus.setToolTipText( "Add Regions" );
				edit.setToolTipText( "Edit " + n.getLabel() );
			}
			else
			{
				plusFolder.setToolTipText( "Add subfolder to " + n.getLabel() );
				plus.setToolTipText( "Add regions to " + n.getLabel() );
				edit.setToolTipText( "Edit" );
			}
			minus.setToolTipText( "Delete selected item(s)" );
		}
		else
		{
			plusFolder.setToolTipText( "Add subfolder" );
			plus.setToolTipText( "Add regions" );
			edit.setToolTipText( "Edit" );
			minus.setToolTipText( "Delete" );
		}
		// Edit needs a node that allows editing and that has a region list.
		edit.setEnabled( enable && n.allowEdit() && n.getRegionList() != null );

		if ( enable )
		{
			int[] rows = currentTree.jxTreeTable.getSelectedRows();
			TreePath[] paths = new TreePath[ rows.length ];
			for ( int i = 0; i < rows.length; i++ )
			{
				paths[ i ] = currentTree.jxTreeTable.getPathForRow( rows[i] );
			}
			// Deleting is only allowed when all selected nodes share the same parent
			RegionsTreeNode parent = null;
			for ( TreePath p : paths )
			{
				if ( p != null )
				{
					RegionsTreeNode node = ( RegionsTreeNode ) p.getLastPathComponent();
					// A selected node without a parent disables delete.
					if (node.parent == null) {
						enable = false;
						break;
					}
					if ( parent == null )
					{
						parent = node.parent;
					}
					else if ( parent != node.parent )
					{
						enable = false;
						break;
					}
				}
			}
		}
		// Requires the rules above plus the node's own allowDelete.
		minus.setEnabled( enable && n.allowDelete() );
		selectedNode = n;
	}

	/**
	 * Key example: organism "o" and build "b" give "o/b". The listener is attached only when a
	 * tree is first created, so a cached tree never gets a second listener.
	 */
	private void buildChanged(String organism, String build)
   {
	   String k = organism + "/" + build;
	   if (currentTree != null) {
		   remove(currentTree);
       }
	   currentTree = regionsTreeMap.get( k );
		if ( currentTree == null )
		{
			currentTree = new RegionsTree();
			currentTree.init( organism, build );
			final JXTreeTable tt = currentTree.jxTreeTable;
			regionsTreeMap.put( k, currentTree );
			tt.getSelectionModel().addListSelectionListener( new ListSelectionListener()
         {
				@Override
				public void valueChanged( ListSelectionEvent listSelectionEvent )
				{
					// Skips interim events during a drag. The first selected row's node is used;
					// with no row, p is null and n stays null.
					if (    listSelectionEvent.getValueIsAdjusting() )
					{
						return;
					}
					RegionsTreeNode n = null;
					TreePath p = tt.getPathForRow(tt.getSelectedRow());
					if ( p != null )
					{
						n = ( RegionsTreeNode ) p.getLastPathComponent();
					}
					setSelectedRegion(n);
				}
         } );
			// The root is expanded only when both organism and build are non-empty.
			if ( !( "".equals( organism ) || "".equals( build ) ) )
			{
				currentTree.root.expand();
			}
		}
		// Resets the buttons to disabled until a row in the newly shown tree is selected.
		setSelectedRegion(null);
	   add(currentTree, BorderLayout.CENTER);
	   revalidate();
	   repaint();		
	}


	/**
	 * Shows the regions tree for the currently selected organism and build.
	 */
	public void onSelect()
	{
		buildChanged( orgBuildSelector.getSelectedOrganism(), orgBuildSelector.getSelectedBuild() );
	}
}
