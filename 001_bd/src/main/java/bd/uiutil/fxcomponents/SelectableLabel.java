package bd.uiutil.fxcomponents;

import javafx.scene.control.TextArea;
import javafx.scene.text.Text;

/**
 * A label whose text may be selected but not edited.
 *
 */
public class SelectableLabel extends TextArea {
	/**
	 * Pixels added to the measured text height so the last line is not clipped.
	 */
	private static final int DEFAULT_PADDING = 4;
	
	public SelectableLabel(String text) { this(text, DEFAULT_PADDING); }
	
	private SelectableLabel(String text, int padding) {
		super(text);
		// Stays mouse-responsive so the text can be selected with the mouse. Not being
		// focus-traversable keeps it out of the Tab order.
		setMouseTransparent(false);
		setEditable(false);
		setFocusTraversable(false);
		setWrapText(true);
		getStyleClass().add("selectable-label");
		// sizeToText must be dynamic to fit window resize:
		widthProperty().addListener(o -> sizeToText(padding));
	}
	
	/** Resize height to fit text. */
	private void sizeToText(int padding) {
		// Measures the text by laying out a Text node with the same font and wrapping width as
		// this control.
		Text t = new Text(getText());
		t.setFont(getFont());
		t.setWrappingWidth(getWidth());
		double height = t.getLayoutBounds().getHeight();
		// Min, pref and max are all set to the same height, so the parent layout cannot grow or
		// shrink it.
		setMinHeight(height+padding);
		setPrefHeight(height+padding);
		setMaxHeight(height+padding);
	}

}
