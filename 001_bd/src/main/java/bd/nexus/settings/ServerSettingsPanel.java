/*
 * Holds two host, port and https groups, one for a main server and an optional one for an access
 * server, and edits them in a modal dialog built by showDialog. The constructor fills the fields.
 * Every edit to the four text fields, and each click on the access checkbox, runs checkValid,
 * which enables OK only when each active group has a non-empty trimmed host and a port that parses
 * as a non-negative integer. The OK handler also checks the server pair with
 * InetSocketAddress.createUnresolved before closing. The getters read the live field contents, so
 * callers should read them after showDialog returns true.
 */
package bd.nexus.settings;

import bd.uiutil.I18nMainFrameLabels;

import java.net.InetSocketAddress;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import legacy.bd.ui.UIUtil;

import net.miginfocom.swing.MigLayout;

/**
 * Used to edit settings for the Nexus server.  Also used to edit the settings on the Access server.
 * The user modifies the settings in a modal dialog, then clicks <i>OK</i> to accept them.
 * Each server is described by a host (which may be specified as an IP address or a domain name)
 * and a port number.
 */
@SuppressWarnings("serial")
public class ServerSettingsPanel extends JPanel
{
	private JTextField    serverHostField;
	private JTextField    serverPortField;
	private JCheckBox     serverUseHttps;
	/**
	 * Decides whether the access group is shown and whether its host and port take part in
	 * validation.
	 */
	private JCheckBox     accessSupport;
	private JTextField    accessHostField;
	private JTextField    accessPortField;
	private JCheckBox     accessUseHttps;
	private JButton       cancelButton;
	private JButton       okButton;
	/**
	 * Created anew by each showDialog call; the access-support listener packs it, so that listener
	 * relies on showDialog having run first.
	 */
	private JDialog       dialog;
	/**
	 * Built in showDialog and shown or hidden by the access-support listener.
	 */
	private JPanel        accessGroup;

	
	/**
	 * ColumnSize is the preferred width of every text field in columns; PanelWidth is the
	 * MigLayout width given to both group panels.
	 */
	private static final int ColumnSize = 40;
	private static final int PanelWidth = 280;
	
	
	/**
	 * The setText calls fire the shared document listener, so checkValid already runs here;
	 * initComponents must come first so that okButton exists by then.
	 */
	public ServerSettingsPanel(String nxHost,int nxPort,boolean nxUseHttps,String accHost,int accPort,boolean accUseHttps,boolean isAccessSupport)
	{
		initComponents();
		
		String nxPortS  = Integer.toString(nxPort);
		String accPortS = Integer.toString(accPort);
		
		serverHostField.setColumns(ColumnSize);
		serverHostField.setText(nxHost);
		serverPortField.setColumns(ColumnSize);
		serverPortField.setText(nxPortS);
		serverUseHttps.setSelected(nxUseHttps);
		
		accessHostField.setColumns(ColumnSize);
		accessHostField.setText(accHost);
		accessPortField.setColumns(ColumnSize);
		accessPortField.setText(accPortS);
		accessUseHttps.setSelected(accUseHttps);
		accessSupport.setSelected(isAccessSupport);
		
		// The https option of the Access Server is not editable
		accessUseHttps.setEnabled(false);
	}
	
	
	private void initComponents()
	{
		serverHostField = new JTextField();
		serverPortField = new JTextField();
		// Both calls get the same lazily created listener instance, so all four fields share one
		// listener.
		serverHostField.getDocument().addDocumentListener(getDocumentListener());
		serverPortField.getDocument().addDocumentListener(getDocumentListener());
		serverUseHttps  = new JCheckBox("Use https");
		
		accessHostField = new JTextField();
		accessPortField = new JTextField();
		accessHostField.getDocument().addDocumentListener(getDocumentListener());
		accessPortField.getDocument().addDocumentListener(getDocumentListener());
		accessUseHttps  = new JCheckBox("Use https");
		accessSupport   = new JCheckBox("Access support");
		// Shows or hides the access group (its hidemode 3 constraint drops its space when hidden),
		// repacks so the dialog resizes, and revalidates because the access fields only count
		// while support is on.
		accessSupport.addActionListener(e -> {
			accessGroup.setVisible(accessSupport.isSelected());
			dialog.pack();
			checkValid();
		});

		cancelButton    = new JButton("Cancel");
		okButton        = new JButton("OK");
	}


	
	/**
	 * Hosts are trimmed; a port that is not an integer comes back as -1 from parsePort.
	 */
	public String getServerHost()  {return serverHostField.getText().trim();}
	public int    getServerPort()  {return parsePort(serverPortField.getText());}
	public boolean getServerUseHttps() {return serverUseHttps.isSelected();}

	public String getAccessHost()  {return accessHostField.getText().trim();}
	public int    getAccessPort()  {return parsePort(accessPortField.getText());}
	public boolean getAccessUseHttps() {return accessUseHttps.isSelected();}
	public boolean getAccessSupport()  {return accessSupport.isSelected();}

	
	
	
	/**
	 * For example, host "nexus" with port "80x" makes parsePort return -1, so OK is disabled until
	 * the port is fixed.
	 */
	private void checkValid()
	{
		okButton.setEnabled(isServerInfoValid() && isAccessInfoValid());
	}
	
	
	private boolean isServerInfoValid()
	{
		return isInfoValid(getServerHost(),serverPortField.getText());
	}

	
	/**
	 * With access support off the access fields are ignored, so blank ones do not block OK.
	 */
	private boolean isAccessInfoValid()
	{
		if (getAccessSupport())
			return isInfoValid(getAccessHost(),accessPortField.getText());
		else
			return true;
	}

	
	/**
	 * Accepts any non-negative integer port, including 0 and values above 65535; the OK handler
	 * applies createUnresolved's 0 to 65535 range check to the server port only.
	 */
	private boolean isInfoValid(String host,String port)
	{
		return host.length() != 0 && parsePort(port) >= 0;
	}
	
	
	/**
	 * Displays a dialog showing the current values of the host and port, along
	 * with <i>OK</i> and <i>Cancel</i> buttons.  Allows the user to modify the values.
	 * @return <tt>true</tt> only if the user clicked <i>OK</i>, <tt>false</tt> otherwise.
	 */
	public boolean showDialog()
	{
		// A one-element array lets the OK lambda set the result, because lambdas may only capture
		// effectively final locals.
		final boolean[] result = {false};

		dialog = new JDialog();
		
		JPanel buttons = new JPanel();
		buttons.setLayout(new MigLayout());

		JPanel content      = new JPanel(new MigLayout());
		JPanel serverGroup  = getGroupPanel("Specify VIA Server host and port",serverHostField,serverPortField,serverUseHttps);
		// Preselects the host text so that typing replaces it.
		serverHostField.selectAll();
		serverHostField.requestFocus();
		accessGroup         = getGroupPanel("Specify Access Server host and port",accessHostField,accessPortField,accessUseHttps);
		
		content.add(serverGroup,"wrap, w " + PanelWidth);
		content.add(accessSupport,"wrap, align left");
		// hidemode 3 makes the hidden access group take no space at all in the layout.
		content.add(accessGroup,"wrap, hidemode 3, w " + PanelWidth);
		accessGroup.setVisible(getAccessSupport());
		
		buttons.add(cancelButton,"span, split, align right");
		buttons.add(okButton,"align right");		
		content.add(buttons,"span 2, align right");
		dialog.getContentPane().add(content);
		dialog.pack();
		
		dialog.setTitle(I18nMainFrameLabels.translate("Repository"));
		
		UIUtil.addEscapeListener(dialog);
		// Gives OK the same size as Cancel.
		okButton.setPreferredSize(cancelButton.getPreferredSize());
		okButton.setSize(cancelButton.getPreferredSize());
		
		// Sets the first enabled state before the dialog opens; as default button, OK is also
		// triggered by Enter while it is enabled.
		checkValid();
		dialog.getRootPane().setDefaultButton(okButton);
		// createUnresolved throws IllegalArgumentException for a port outside 0 to 65535, so a
		// port of 70000 passes isInfoValid but is rejected here with a message, and the dialog
		// stays open.
		okButton.addActionListener(e -> {
		    int port = getServerPort();
		    try {
    			InetSocketAddress.createUnresolved(getServerHost(),port);
                result[0] = true;
                dialog.setVisible(false);
            } catch (IllegalArgumentException iae) {
                JOptionPane.showMessageDialog(ServerSettingsPanel.this,iae.getMessage());
            }
		});

		cancelButton.addActionListener(e -> dialog.setVisible(false));

		// Being modal, setVisible(true) blocks until OK or Cancel hides the dialog, and only then
		// is result[0] read.
		dialog.setModal(true);
		dialog.setResizable(false);		
		dialog.setLocationRelativeTo(null);
		dialog.pack();
		dialog.setVisible(true);
		
		return result[0];
	}
	
	
	/**
	 * Builds an etched, titled box with Host and Port rows in two columns and the https checkbox
	 * spanning both columns, right-aligned.
	 */
	private JPanel getGroupPanel(String title,JTextField hostField,JTextField portField,JCheckBox useHttps)
	{
		Border border = BorderFactory.createEtchedBorder();
		Border groupBorder = BorderFactory.createTitledBorder(border,title);
		JPanel groupPanel = new JPanel(new MigLayout());
		groupPanel.setBorder(groupBorder);
		
		groupPanel.add(new JLabel("Host: "),"align right");
		groupPanel.add(hostField,"wrap, align left");
		groupPanel.add(new JLabel("Port: "),"align right");
		groupPanel.add(portField,"wrap, align left");
		groupPanel.add(useHttps,"span 2, wrap, align right");
		
		return groupPanel;
	}


	/**
	 * Trims before parsing, so " 8080 " gives 8080; empty or non-numeric text gives -1, and "-5"
	 * parses to -5, which isInfoValid also rejects.
	 */
	private int parsePort(String s)
	{
		int i;
		
		try {
			i = Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			i = -1;
		}
		
		return i;
	}

	
	// Used for textFields.
	private DocumentListener documentListener;
	/**
	 * Made once on first use; insert, remove and attribute changes all simply rerun checkValid.
	 */
	private DocumentListener getDocumentListener()
	{
		if (documentListener == null) {
			documentListener = new  DocumentListener() {
				public void insertUpdate(DocumentEvent e)  {checkValid();}
				public void removeUpdate(DocumentEvent e)  {checkValid();}
				public void changedUpdate(DocumentEvent e) {checkValid();}
			};
		}
		
		return documentListener;
	}

}
