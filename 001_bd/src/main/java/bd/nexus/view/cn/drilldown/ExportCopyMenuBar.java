/*
 * Turns the image a subclass draws in createImage into either an image file chosen through a save
 * dialog or the contents of the system clipboard, using two fixed-width buttons. Each click of
 * either button calls createImage again, so the picture shows the view as it is at that moment.
 * After a copy, a small window reading Copied appears centred under the copy button and hides
 * itself two seconds later.
 */
package bd.nexus.view.cn.drilldown;

import bd.uiutil.I18nNavigationBarLabels;
import bd.uiutil.ViewToImageFileExporter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import legacy.bd.util.CompletionException;

import net.miginfocom.swing.MigLayout;

public abstract class ExportCopyMenuBar extends JPanel implements ClipboardOwner {
	
	/**
	 * Pixel width of each button; the trailing ! in the MigLayout constraint makes it a fixed
	 * width rather than a minimum.
	 */
	private static final int BUTTON_WIDTH = 20;
	
	private final String sampleName;
	private final String displayName;
	/**
	 * Built once in the constructor and reused for every copy; each time it is only moved and
	 * shown again.
	 */
	private final JWindow toast;
	/**
	 * Set while the copy button is built, so that the copy action can place the toast under it.
	 */
	private NavigationButton copyButton;
	
	public ExportCopyMenuBar(String sampleName, String displayName) {
		this.sampleName = sampleName;
		this.displayName = displayName;
		this.toast = createToast();
		initComponents();
	}

	private void initComponents() {
		setBackground(SampleDrillDownWindow.WINDOW_BACKGROUND);
		setLayout(new MigLayout("inset 0, gap 0"));
		add(createExportImageButton(), "width " + BUTTON_WIDTH + "!");
		add(createCopyToClipboardButton(), "width " + BUTTON_WIDTH + "!");
	}
	
	private JButton createExportImageButton() {
		String tooltip = "Export " + displayName + " as image";
		Action exportAction = new AbstractAction(I18nNavigationBarLabels.translate(tooltip)) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The second argument joins the sample and display names with a space, e.g. sample
				// S1 and name Genes give S1 Genes.
				ViewToImageFileExporter exporter = new ViewToImageFileExporter("Export Image", sampleName + " " + displayName); 
				try {
					Window parentWindow = SwingUtilities.getWindowAncestor(ExportCopyMenuBar.this);
					// The lambda ignores its argument and renders through createImage. An
					// IOException from the export is rethrown as the unchecked CompletionException
					// so it can leave actionPerformed.
					exporter.exportImageWithDialog(parentWindow, ignored -> createImage());
				} catch (IOException ex) {
					throw new CompletionException(ex);
				}
			}
		};
		return createButton(exportAction, "export"); 
	}
	
	private JButton createCopyToClipboardButton() {
		String tooltip = "Copy " + displayName + " to clipboard";
		Action copyAction = new AbstractAction(I18nNavigationBarLabels.translate(tooltip)) {
			@Override
			public void actionPerformed(ActionEvent e) {
				Image image = createImage();
				TableNavigationBar.TransferableImage t = new TableNavigationBar.TransferableImage(image);
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				// Passing this panel as owner means its lostOwnership is called when other
				// contents replace this copy; that method has an empty body.
				clipboard.setContents(t, ExportCopyMenuBar.this);
				showToast(copyButton);
			}
		};
		copyButton = createButton(copyAction, "copy");
		return copyButton;
	}
	
	private NavigationButton createButton(Action action, String iconResName) {
		return new NavigationButton(action, iconResName); 
	}

	@Override
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
		//A null implementation...
	}
	
	private JWindow createToast() {
		JWindow toast = new JWindow();
		// A background colour with alpha 0, so only the label text is painted over what lies
		// behind.
		toast.setBackground(new Color(0, 0, 0, 0));
		toast.setLayout(new BorderLayout());
		toast.setSize(60, 20);
		
		JLabel messageLabel = new JLabel("Copied");
		messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
		messageLabel.setVerticalAlignment(SwingConstants.CENTER);
		
		toast.add(messageLabel, BorderLayout.CENTER); 
		return toast;
	}	
	
	private void showToast(JButton result) {
		Point point = result.getLocationOnScreen();
		// Centres the toast under the button: for a button at x=300 with width 20, x = 300 - 60/2
		// + 20/2 = 280, and y is the button's bottom edge.
		toast.setLocation(point.x-toast.getWidth()/2+result.getWidth()/2, point.y+result.getHeight());
		toast.setVisible(true);
		// A new one-shot timer is made on each click; with repeats off it fires once and hides the
		// toast after 2000 ms.
		Timer timer = new Timer(2000, e -> toast.setVisible(false));
		timer.setRepeats(false);
		timer.start();
	}
	
	/**
	 * Subclasses render the content to export or copy here; it is called on every click of either
	 * button.
	 */
	public abstract BufferedImage createImage();
}
