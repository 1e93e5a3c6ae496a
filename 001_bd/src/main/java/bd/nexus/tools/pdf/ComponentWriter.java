package bd.nexus.tools.pdf;

import java.awt.Component;
import java.awt.Graphics2D;

/**
 * Sink that turns Swing components into PDF pages; getY and translateY track the vertical cursor
 * on the current page.
 */
public interface ComponentWriter {
	public void translateY(int y);
	public int getUnscaledWidth();
	public int getWidth();
	public int getHeight();
	/**
	 * Print strings as HTML
	 * @param text HTML content text that will be used to prepare a JEditorPane
	 */
	public void print(String text);
	public void paint(Component comp);
	/**
	 * breakPos lists ascending y offsets inside the component where a page may be split; null or
	 * empty draws it whole.
	 */
	public void paint(Component comp, int[] breakPos);

	public void print(Component comp);
	public void print(Component comp, int[] breakPos);
	public void newPage();
	public Graphics2D createGraphics(int width, int height);
	public void closeDocument();
	public void addImage(int height, int currPos);
	public int scale(int x);
	public int getY();
	public HeaderFooter getHeaderFooter();
	public void finish();
	public float getScale();
}
