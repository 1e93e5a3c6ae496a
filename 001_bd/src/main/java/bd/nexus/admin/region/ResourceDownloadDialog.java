/*
 * Shows a modal Swing dialog that lists downloadable resource files as a tree built from
 * slash-separated paths, and lets either an administrator pick files to update or a read-only user
 * choose how often to check for updates. Resource paths are split into shared folder nodes held in
 * nodeMap, which the checkbox listener then scans to enable the update button and to auto-select
 * dependent files. In admin mode, Update Selected hands a progress callback to the background
 * worker and sets running, which blocks closing until the worker's setDone clears it. In read-only
 * mode, OK stores a changed check frequency through UserPreferences on a background worker.
 */
package bd.nexus.admin.region;

import bd.domainentities.core.SimpleOrganismInfo;
import bd.domainentities.core.UserPreferences;
import bd.domainentities.regions.RegionList;
import bd.nexus.admin.ResourceTreeItem;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.JTreeUtils;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.DefaultMutableTreeNode;

import legacy.bd.framework.ProgressDone;
import legacy.bd.ui.BrowserControl;
import legacy.bd.ui.DialogUtil;

import net.miginfocom.swing.MigLayout;

public class ResourceDownloadDialog extends JDialog {

    private static final String DIALOG_TITLE = "Available Resource Downloads";
    /**
     * Maps each radio-button label to the value stored in preferences; the LinkedHashMap keeps the
     * radio buttons in insertion order: Weekly, Monthly, Never.
     */
    private static final Map<String, Integer> FREQUENCY_MAP = new LinkedHashMap<String, Integer>();
    
    private DefaultMutableTreeNode rootNode = null;
    private ButtonGroup frequencyChoices = null;
    private String currentFrequency = null;
    /**
     * Keys are slash-joined paths after any BDI prefix rewrite, so one node exists per distinct
     * path prefix, and items with the same full path share one node.
     */
    private final Map<String, DefaultMutableTreeNode> nodeMap = new HashMap<String, DefaultMutableTreeNode>();
    private final JTree tree;
    /**
     * Created only by createAdminButtonPanel, so it stays null in read-only mode, where the
     * checkbox listener that uses it is never attached.
     */
    private Action updateAction;    
    private final ResourceDownloadWorker.BackgroundDownload worker;

    private final JProgressBar progressBar = new JProgressBar();
    /**
     * Set on the event thread by cancelAction and read through isCancelled by the download worker,
     * hence volatile.
     */
    private volatile boolean canceled;
    /**
     * True from the start of a download until setDone; while true, the window close button, ESC
     * and Cancel do not dispose the dialog.
     */
    private boolean running;
    
    public static void showDialog(
    		Frame parentFrame, 
    		List<ResourceTreeItem> resourceList, 
    		URI trackUpdatesReleaseNotes, 
    		boolean readOnly, 
    		int checkFrequency, 
    		ResourceDownloadWorker.BackgroundDownload downloadWorker)
    {
    	ResourceDownloadDialog downloadDialog = new ResourceDownloadDialog(
    			parentFrame, 
    			resourceList, 
    			trackUpdatesReleaseNotes, 
    			readOnly, 
    			checkFrequency, 
    			downloadWorker);
    	
		downloadDialog.setLocation(DialogUtil.getCenteredLocation(parentFrame, downloadDialog));
		// The dialog's own window and key listeners decide when to close, so the default close
		// must do nothing.
		downloadDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE); //note; modified with key and window event listeners below
		
		// The dialog is modal, so this call blocks until the dialog is disposed.
		downloadDialog.setVisible(true);
	}
    
    private ResourceDownloadDialog(
    		Frame parentFrame, 
    		List<ResourceTreeItem> resourceList, 
    		URI trackUpdateReleaseNotes, 
    		boolean readOnly, 
    		int checkFrequency, 
    		ResourceDownloadWorker.BackgroundDownload downloadWorker)
    {
		super(parentFrame);
		
		worker = downloadWorker;
		
		String rowFormat = "[top, grow][bottom]";
		// With readOnly the rows become "[top][top, grow][bottom]", giving the notice text its own
		// row above the tree.
		if(readOnly)
		{
			//Add message at top for users with no download capability
			//can't use JLabel with long text; it doesn't wrap, and UI layout option [wrap] doesn't help
			rowFormat = "[top]" + rowFormat;
		}
		JPanel mainPanel = new JPanel(new MigLayout("fillx", "", rowFormat));
		
		if(readOnly)
        {
			JTextArea message = createWrappedMessage("Please inform your administrator that the following resource files have updates available:");
			mainPanel.add(message, "growx, wrap push");
        }
		
		tree = createCheckboxTree(resourceList, readOnly);
        
		mainPanel.add(new JScrollPane(tree), "grow, wrap push");
		
        if(trackUpdateReleaseNotes != null)
        	mainPanel.add(createLink("Track Updates Release Notes", trackUpdateReleaseNotes), "push, wrap, align right, gaptop 5, gapright 5");
        
        // The two panels are exclusive: the read-only panel has frequency radios and OK; the admin
        // panel has the progress bar, Cancel and Update Selected.
        JPanel buttonPanel = readOnly ? createUserButtonPanel(checkFrequency) : createAdminButtonPanel();
        mainPanel.add(buttonPanel, "growx");
        
        setTitle(DIALOG_TITLE);
        
        getContentPane().add(mainPanel);
        registerWindowCloseListeners();
        // pack lays out the components, then setSize replaces the packed size with one derived
        // from the screen.
        pack();
        
        Dimension dialogSize = DialogUtil.getHeightRelativeScreenSize((float) 0.55, (float) 0.4);
		setSize(dialogSize);
		
		setModal(true);
		setResizable(true);
	}
    
    private JTextArea createWrappedMessage(String message)
	{
		//can't use JLabel with long text; it doesn't wrap, and UI layout option [wrap] doesn't help
		JTextArea textArea = new JTextArea(message);
        textArea.setWrapStyleWord(true); //wrap on word-boundaries
        textArea.setLineWrap(true); //enable line wrap
        textArea.setOpaque(false); //allow the background of parent container to show through the text label
        textArea.setEditable(false); //textArea behaves like a text field
        textArea.setFocusable(false); //look and feel should prohibit focus anyway, but it doesn't hurt to be sure
        textArea.setBackground(UIManager.getColor("Label.background")); //use UIManager to get look and feel background color for JLabel
        textArea.setFont(UIManager.getFont("Label.font")); //use UIManager to get look and feel font for JLabel
        textArea.setBorder(UIManager.getBorder("Label.border")); //use UIManager to get look and feel border for JLabel's sort-of
        
        return textArea;
	}

    private JTree createCheckboxTree(List<ResourceTreeItem> resourceList, boolean readOnly)
    {
        rootNode = populateRootNode(resourceList, readOnly);
        
        JTree tree = new JTree(rootNode);
        // getRowCount grows as rows expand, so this loop also expands the newly visible child rows
        // and every level ends up open.
        for (int i = 0; i < tree.getRowCount(); i++)
          tree.expandRow(i);
        
        tree.setRootVisible(false); //root node is internal use only (i.e. invisible to the user)
        tree.setEditable(true);
        
        // After each checkbox edit, dependencies are enforced and Update Selected is enabled only
        // while at least one item is selected.
        CellEditorListener checkboxListener = new CellEditorListener()
		{
			@Override
			public void editingStopped(ChangeEvent e)
			{
				updateAction.setEnabled(enforceDependencies());
			}
			@Override
			public void editingCanceled(ChangeEvent e) {}
		};
        
        if(!readOnly)
        {
            tree.setCellRenderer(new JTreeUtils.CheckboxRenderer());
        	JTreeUtils.CheckboxEditor checkboxEditor = new JTreeUtils.CheckboxEditor(tree);
        	tree.setCellEditor(checkboxEditor);
            checkboxEditor.addCellEditorListener(checkboxListener);
        }
        
        return tree;
    }
    
    /**
     * Returns whether any node is selected, and for each selected path shaped
     * organism/build/Regions/... also selects the nodes at organism/build/ plus the
     * SimpleOrganismInfo refseq gene and cytoband file names, where present. For example
     * "Human/hg19/Regions/a.bed" selects "Human/hg19/" plus each of those two file names. The cast
     * assumes every user object is a JTreeUtils.TreeItem, which holds only in admin mode.
     */
    private boolean enforceDependencies()
	{
    	//dependency: a selected Regions entry also selects the build's cytoband and RefSeq gene files
		//TODO: make this a rule which is data driven, rather than top-down kludge...
		
		boolean hasSelection = false;
		
		for(Map.Entry<String, DefaultMutableTreeNode> pair : nodeMap.entrySet())
		{
			String path = pair.getKey();
			DefaultMutableTreeNode node = pair.getValue();
			JTreeUtils.TreeItem item = (JTreeUtils.TreeItem) node.getUserObject();
			
			if(item.isSelected())
			{
				hasSelection = true;
				String[] components = path.split("/");
				// Paths with fewer than three parts still count as a selection but carry no
				// dependency.
				if(components.length < 3)
					continue;
				
				String organism = components[0];
				String build = components[1];
				String directory = components[2];
				
				if(directory.equals("Regions"))
				{
					DefaultMutableTreeNode cytoband = nodeMap.get(organism + "/" + build + "/" + SimpleOrganismInfo.REFSEQ_GENE_FILE());
					DefaultMutableTreeNode refseq_genes = nodeMap.get(organism + "/" + build + "/" + SimpleOrganismInfo.CYTOBAND_FILE());
					
					if(cytoband != null)
					{
						JTreeUtils.TreeItem cytobandItem = (JTreeUtils.TreeItem) cytoband.getUserObject();
						cytobandItem.setSelected(true);
					}
					if(refseq_genes != null)
					{
						JTreeUtils.TreeItem refseq_genesItem = (JTreeUtils.TreeItem) refseq_genes.getUserObject();
						refseq_genesItem.setSelected(true);
					}
				}
			}
		}
		
		return hasSelection;
	}
	
	/**
	 * Builds the tree by walking each sorted resource path from the root and creating only the
	 * nodes not yet in nodeMap; the leaf's user object is the ResourceTreeItem itself, so checkbox
	 * edits change the item's own selected flag.
	 */
	private DefaultMutableTreeNode populateRootNode(List<ResourceTreeItem> resourceList, boolean readOnly)
	{
		 DefaultMutableTreeNode headNode = new DefaultMutableTreeNode("root");
		 Collections.sort(resourceList);
		 
		 for(ResourceTreeItem resourceItem : resourceList)
		 {
			 String[] elements = resourceItem.getPath().split("/");
			 
			 //special handling: drop the BDI region prefix and group these under a descriptively named folder
			 if(elements.length > 3 && elements[0].equals(RegionList.BDI_REGION()))
			 {
				 elements[0] = elements[1];
				 elements[1] = elements[2];
				 elements[2] = "BioDiscovery Provided Regions";
			 }
			 
			DefaultMutableTreeNode parentNode = headNode;
			String nodePath = null;
			int lastIdx = elements.length - 1;
			for(int idx = 0; idx <  elements.length; idx++)
			{
				nodePath = (nodePath == null) ? elements[idx] : nodePath + "/" + elements[idx];
				DefaultMutableTreeNode node = nodeMap.get(nodePath);
				// An existing node is reused, so a later item with the same full path adds no new
				// leaf, and its own selected flag never reaches the tree.
				if(node == null)
				{
					boolean shouldSelectParent = false;
					// Read-only trees hold plain strings because no checkbox renderer or editor is
					// installed for them.
					if(readOnly)
						node = new DefaultMutableTreeNode(elements[idx]);
					else
					{
						Object userObject;
						if(idx < lastIdx)
							userObject = new JTreeUtils.TreeItem(elements[idx]);
						else
						{
							userObject = resourceItem;
							shouldSelectParent = resourceItem.isSelected();
						}
						node = new DefaultMutableTreeNode(userObject);
					}
					nodeMap.put(nodePath, node);
					parentNode.add(node);
					
					//Selected resources inform their containing nodes, so they can perform some programmatic dependency rule enforcement
					if(shouldSelectParent)
						JTreeUtils.CheckboxEditor.setParentState(node, true);
				}
				parentNode = node;
			}
			
			// Read-only users cannot download, so every listed item is left unselected.
			if(readOnly)
				resourceItem.setSelected(false);
		 }
		 
		 return headNode;
	}

    private JLabel createLink(String text, final URI url) 
    {
        // The anchor is only for display; clicking anywhere on the label opens the URI through
        // BrowserControl.
        JLabel link = new JLabel("<html><a href=" + url + ">" + text + "</a></html>");

        link.setCursor(new Cursor(Cursor.HAND_CURSOR));
        link.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
            	BrowserControl.displayURL(url.toString());
          }
        });

        return link;
    }
    
    private JPanel createUserButtonPanel(int checkFrequency)
	{
        //Action: OK
		Action dismissAction = new AbstractAction("OK") 
        {
            public void actionPerformed(ActionEvent e) 
            {
                handleAcknowledgeAction();
            }
        };
        
        //Panel: Buttons
        StringBuilder columnLayout = new StringBuilder("[grow][]");
        for(int counter = FREQUENCY_MAP.size(); counter > 0; counter--)
        	columnLayout.insert(0, "[]");

        JPanel buttonPanel = new JPanel(new MigLayout("", columnLayout.toString()));
        
        //...Label: Check for Updates
        JLabel label = new JLabel("Check for updates:");
        buttonPanel.add(label);
        
        //...RadioButtons: frequency
        frequencyChoices = new ButtonGroup();
        for(Map.Entry<String, Integer> entry : FREQUENCY_MAP.entrySet())
        {
        	String frequencyLabel = entry.getKey();
        	boolean isSelected = false;
        	// If checkFrequency matches no map value, for example 14, no radio starts selected and
        	// currentFrequency stays null, so any later choice counts as a change.
        	if(entry.getValue().intValue() == checkFrequency)
        	{
        		isSelected = true;
        		currentFrequency = entry.getKey();
        	}
        	addRadioButton(buttonPanel, frequencyLabel, isSelected);
        }
        
        //...Button: OK
        JButton dismissButton = new JButton(dismissAction);
        buttonPanel.add(dismissButton, "align right");
        
        //...Misc: button panel
        getRootPane().setDefaultButton(dismissButton);
        buttonPanel.setOpaque(false);
        
	    return buttonPanel;
	}
    
    private void addRadioButton(final JPanel panel, final String label, final boolean isSelected)
    {
    	JRadioButton radioButton = new JRadioButton(label);
    	radioButton.setSelected(isSelected);
        panel.add(radioButton);
        
        frequencyChoices.add(radioButton);
    }
    
    private void registerWindowCloseListeners()
    {
    	//allow user to get out of dialog with 'X' or ESC, unless background processing is currently underway
    	addWindowListener(new WindowAdapter()
	    {
	    	public void windowClosing(WindowEvent e)
	    	{
	    		// Ignored while a download runs, so the window cannot close under the worker.
	    		if(!running)
	    			dispose();
	    	}
	    });
		
		setFocusable(true);
		addKeyListener(new KeyListener()
		{
			public void keyTyped(KeyEvent e) {}
			public void keyPressed(KeyEvent e)
			{
				if(e.getKeyCode() == KeyEvent.VK_ESCAPE && !running)
	    			dispose();
			}
			public void keyReleased(KeyEvent e) {}
		});
    }
	
	/**
	 * Takes the text of the first selected radio button, at most one since they share a
	 * ButtonGroup, and saves it only when it differs from the starting choice; the dialog closes
	 * either way.
	 */
	private void handleAcknowledgeAction()
	{
		Enumeration<AbstractButton> enumeration = frequencyChoices.getElements();
		String selectedFrequency = null;
		while(enumeration.hasMoreElements() && selectedFrequency == null)
		{
			AbstractButton button = enumeration.nextElement();
			if(button.isSelected())
				selectedFrequency = button.getText();
		}
		
		if(selectedFrequency != null && !selectedFrequency.equals(currentFrequency))
			updateCheckFrequency(selectedFrequency);
	            
		dispose();
	}
	
	private void updateCheckFrequency(final String frequencyLabel)
	{
		// The radio text is the map key, so this lookup finds the label chosen in
		// createUserButtonPanel.
		final Integer frequency = FREQUENCY_MAP.get(frequencyLabel);
		if(frequency == null)
			return; //TODO: throw exception (happens if map key and below label-value do not match up...
		
		// Preferences are written off the event thread, and the dialog is disposed without waiting
		// for the write.
		final BdProgresslessWorker worker = new BdProgresslessWorker()
		{
			@Override
			protected Object build()
			{
				UserPreferences.add(UserPreferences.CHECK_UPDATE_FREQUENCY(), frequency.toString());
				UserPreferences.store();
				
				return null;
			}
		};
		
		worker.start();
	}
	
	/**
	 * Resets the shared bar to 0..100 and returns the callbacks the worker uses to report progress
	 * and text, poll for cancel and signal completion.
	 */
	private ProgressDone createProgressDone()
	{
		// initialize and return new progress bar element
		progressBar.setStringPainted(true);
		progressBar.setMinimum(0);
		progressBar.setMaximum(100);
		progressBar.setValue(0);
		
		return new ProgressDone()
		{
			@Override
			public void setDone(boolean done)
			{
				running = false; //re-enable 'X', ESC, and cancel button
				progressBar.setIndeterminate(false);
				
				// After completion Cancel becomes Close, and with running false the next click
				// disposes the dialog.
				cancelAction.putValue(Action.NAME, "Close");
			}

			public void setMeasureMode(boolean inMeasureMode) {}
			@Override
			public void setProgress(double percent)
			{
				// The percent is truncated, so 42.7 shows as 42.
				progressBar.setValue((int) percent);
			}

			@Override
			public void setText(String text)
			{
				progressBar.setString(text);
				progressBar.setToolTipText(text);
			}

			@Override
			public boolean isCancelled()
			{
				// Only a request; the worker must poll this and stop on its own.
				return canceled;
			}

			@Override
			public String getText()
			{
				return progressBar.getString();
			}

			@Override
			public void setIndeterminate(boolean indet)
			{
				progressBar.setIndeterminate(indet);
			}
		};
	}
   
	//-----------------------------
	// cancel button and logic
	//-----------------------------
	private final Action cancelAction = new AbstractAction("Cancel")
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// During a download, Cancel only raises the flag; otherwise it closes the dialog.
			if(running)
				canceled = true;
			else
				dispose();
		}		
	};
	
	//-----------------------------
	// Admin update button and logic
	//-----------------------------
	static
	{
		FREQUENCY_MAP.put("Weekly", 7);
		FREQUENCY_MAP.put("Monthly", 30);
		FREQUENCY_MAP.put("Never", -1);
	}
	
	/**
	 * Builds the admin row: a growing progress bar, then Cancel, the default button, then Update
	 * Selected.
	 */
	private JPanel createAdminButtonPanel()
	{
		//Action - Update Selected
        updateAction = new AbstractAction("Update Selected") 
        {
            public void actionPerformed(ActionEvent e) 
            {
            	// Checkbox editing and the button stay disabled for the rest of the dialog's life,
            	// so one dialog starts the worker at most once.
            	tree.setEditable(false); //disable ability to user checkboxes
        		setEnabled(false); //disable updateAction button itself
            	
            	// The progress callbacks are attached and running is set before start, so the
            	// worker never runs without callbacks and ESC or the close button cannot dispose
            	// the dialog mid-download.
            	worker.attachProgress(createProgressDone()); //assign progress bar and return progress elements to background worker
	        	running = true; //disable 'X', ESC, and cancel button
	            	
	            worker.start(); //start background worker thread
            }
        };
        
		//Panel - buttons
	    JPanel buttonPanel = new JPanel(new MigLayout("fillx", "[grow][][]"));
	    
	    //...progress bar
	    buttonPanel.add(progressBar, "growx");
	    
	    //...Cancel buttons
	    JButton cancelButton = new JButton(cancelAction);
	    buttonPanel.add(cancelButton, "align right");
	    getRootPane().setDefaultButton(cancelButton);
	    
	    //...Update Selected buttons
	    JButton saveButton = new JButton(updateAction);
	    buttonPanel.add(saveButton, "align right");
	    
	    //...do format
	    buttonPanel.setOpaque(false);
	    
	    return buttonPanel;
	}
}
