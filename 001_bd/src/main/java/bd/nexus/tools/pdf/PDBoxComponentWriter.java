package bd.nexus.tools.pdf;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JEditorPane;

import legacy.bd.ui.ImageSaver;
import legacy.bd.util.CompletionException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Wrapper for PDFBOX using ImageJpeg. This approach is the lowest level text:
image:this creates images for each PDF page based on graphics drawn by the java components.


 *
 */
public class PDBoxComponentWriter implements ComponentWriter {
	private final float scale = 1f;
	private final OutputStream output;
	private final PDDocument doc;
	private double dpi = 144.0;
	private final LocalHeaderFooter headerFooter;
	private Graphics2D g;
	private PDPageContentStream content;
	private final int xmargin, ymargin, pageWidth, pageHeight;
	private BufferedImage currentImage;
	private int y ;
	private PDPage page;

	/**
	 * Page size comes from a throwaway PDPage so it matches the default media box that newPage
	 * later uses.
	 */
	final static ComponentWriter createWriter(String header, OutputStream fout, int xmargin, int ymargin) {
		PDDocument doc = new PDDocument();

		PDPage fake = new PDPage();
		PDRectangle box = fake.getMediaBox();
		int h = (int) (box.getHeight());
		int w = (int) (box.getWidth());
		
		return new PDBoxComponentWriter(header, fout, doc, xmargin, ymargin, w, h);
	}
	
	/**
	 * @param pageHeader
	 * @param out
	 * @param doc
	 * @param xMargin in unscaled pixels
	 * @param yMargin in unscaled pixels
	 * @param pageHeight in unscaled pixels
	 * @param pageWidth in unscaled pixels
	 */
	private PDBoxComponentWriter(String pageHeader, OutputStream out, PDDocument doc, int xMargin, int yMargin, int pageWidth, int pageHeight) {
		super();
		this.doc = doc;
		this.headerFooter = new LocalHeaderFooter(pageHeader);
		this.output = out;
		this.xmargin = xMargin;
		this.ymargin = yMargin;
		this.pageHeight = pageHeight;
		this.pageWidth = pageWidth;
		// Opens the first page and prints the header, so a writer is ready to draw as soon as it
		// is built.
		newPage();
	}

	@Override
	public void translateY(int y) {
		this.y += y;
	}

	@Override
	public int getUnscaledWidth() {
		return pageWidth - xmargin * 2;
	}

	@Override
	public int getWidth() {
		return scale(getUnscaledWidth());
	}

	@Override
	public int getHeight() {
		return scale(getUnscaledHeight());
	}
	private int getUnscaledHeight() {
		return pageHeight - ymargin * 2;
	}
	@Override
	public void print(String text) {
		JEditorPane pane = new JEditorPane("text/html", text);
		// Only the width matters here; the height is a placeholder the pane reports when drawn.
		pane.setSize(new Dimension(getWidth(), 42));
		print(pane);

	}

	@Override
	public void paint(Component comp) {
		draw(comp, false);

	}
	@Override
	public void paint(Component comp, int[] breakPos) {
		draw(comp, false, breakPos);

	}

	@Override
	public void print(Component comp) {
		draw(comp, true);

	}
	@Override
	public void print(Component comp, int[] breakPos) {
		draw(comp, true, breakPos);

	}
	@Override
	public void finish() {
		// The open content stream must be closed before save, or the last page's drawing is not
		// written.
		try {
			if (content != null)
				content.close();
			doc.save(output);
			doc.close();
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}
	@Override
	public void newPage() {
		// A live Graphics here means an image was created but never placed; it is dropped rather
		// than written.
		if (g != null) { //Hopefully never!
			System.err.println("Image eaten");
			g.dispose();
			currentImage = null;
			g = null;
		}
		try {
			if (content != null)
				content.close();
			page = new PDPage();
			doc.addPage(page);
			content = new PDPageContentStream(doc, page);
			// The header is drawn 40 units above the top margin, then the cursor resets to 0 for
			// body content.
			y = -40;// this should match with the size of header footer text
			print(headerFooter.text);
			y = 0;
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}
	@Override
	//arguments to the scaled dimensions 
	public Graphics2D createGraphics(int width, int height) {
		// With dpi 144: round(144/9)=16, then 16/8=2 in integer division, so images are rendered
		// at 2x for sharper JPEGs.
		int roundedDpiOver9 = (int) Math.round(dpi / 9.0);
		float scale = roundedDpiOver9 / 8; 
		currentImage = new BufferedImage(Math.round(scale * width), Math.round(scale * height),
				BufferedImage.TYPE_INT_ARGB);

		g = (Graphics2D) currentImage.getGraphics();
		AffineTransform t = g.getTransform();
		// Drawing in caller units is scaled up so the larger bitmap is filled without changing
		// component layout.
		t.concatenate(AffineTransform.getScaleInstance(scale, scale));
		g.setTransform(t);
		return g;
	}
	@Override
	public void closeDocument() {
		try {
			doc.close();

		} catch (IOException ioe) {
			throw new CompletionException(ioe);
		}
	}
	@Override
	public void addImage(int height, int currYPos) {
		try {
			// currYPos shifts the cursor before placing, letting callers leave a gap above the
			// image.
			y += currYPos;
			putImage(height);
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}
	@Override
	public int scale(int x) {
		return (int) (x * scale);
	}
	@Override
	public int getY() {

		// Scale is 1, so this returns y unchanged; the ceil keeps any fractional position from
		// drawing over content.
		return (int) Math.ceil((y / scale));
	}
	@Override
	public HeaderFooter getHeaderFooter() {

		return headerFooter;
	}
	@Override
	public float getScale() {
		return scale;
	}

	private int inverseScale(int x) {
		return (int) (x / scale);
	}

	private void draw(Component comp, boolean print) {
		int width = comp.getWidth();
		int  height = comp.getHeight();

		g = createGraphics(width, height);
		// The component is resized to scaled size for painting and restored afterwards so its
		// layout is left as it was.
		comp.setSize(scale(width), scale(height));
		if (print)
			comp.print(g);
		else 
			comp.paint(g);
		g.dispose();

		// Height is read after resizing, so the placed image uses the scaled height.
		addImage(comp.getHeight(), 0);
		comp.setSize(width, height);

	}


	private void saveAsJPEG() {
		try {
			ImageSaver.saveJPEG(currentImage, new File("temp.jpeg"));
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	private void draw(Component comp, boolean print, int[] breakPos) {
		if (breakPos != null && breakPos.length != 0) {
			drawWithBreaks(comp, print, breakPos);
		} else
			draw(comp, print);
	}
	private boolean fitsInCurrentPage(int height) {
		// Space left between the cursor and the bottom margin; equality counts as not fitting.
		int val = pageHeight - 2 * ymargin - y;
		return val > height;
	}

	private void drawBetween(Component comp, boolean print, int startPos, int endPos) {
		//ATTENTION when startPos == endPos (it may happen when y == pageHeight ...)
		if (startPos + 2 > endPos)
			return;
		// Only the strip between the two offsets is rendered; translating by -startPos brings that
		// strip to the image top.
		g = createGraphics(comp.getWidth(), endPos - startPos);
		g.translate(0, -startPos);
		if (print) 
			comp.print(g);
		else
			comp.paint(g);
		addImage(endPos - startPos, 0);
	}
	/* Draws component while searching the nearest break without splitting the drawing */
	private void drawWithBreaks(Component comp, boolean print, int[] breakPos) {
		int first = 0; // break position of the last time that component fits in a page
		int offset = 0; //offset in Y to repeat the draw process over the same component
		int width = comp.getWidth();
		for (;;) {
			//Searching the nearest break position that not overpass the page height
			int j = first;	//intend to be the last pos that fits in page
			// Advances while the next break, measured from the current offset, still fits in the
			// space left on the page.
			while(j < breakPos.length && fitsInCurrentPage(breakPos[j] - offset)) {
				j++;
			}
			// Even the first pending break is taller than a fresh page allows, so the rest of the
			// component is skipped to avoid an endless loop.
			// On a partly filled page a new page is started first and the search repeated.
			if (j == first) { //No component fits in a page
				if (y > 0) {
					newPage();
					continue;
				}
				return;
			}
			if (j > first) { //if some component fits draw it
				drawBetween(comp, print, offset,  breakPos[j - 1]);
				offset = breakPos[j - 1];
				first = j;
			}
			if (j == breakPos.length) {
				break;
			} else {
				// More breaks remain, so continue on a new page from the last break drawn.
				newPage();
			}
		}
	}
	
	private static class LocalHeaderFooter implements HeaderFooter {
		private String text;

		public LocalHeaderFooter(String text) {
			super();
			this.text = text;
		}
		@Override
		public void setHeaderText(String txt) {
			text = txt;			
		}

	}

	/**
	 * PDF y runs upward from the page bottom, so the image's lower edge is page height minus top
	 * margin, cursor and image height.
	 */
	private void putImage(int height) throws IOException {
		g.dispose();
		PDImageXObject  jpeg = JPEGFactory.createFromImage(doc, currentImage, (float) 0.8);
		// The image is stretched to the full content width, whatever its pixel width.
		content.drawXObject(jpeg, xmargin, pageHeight - ymargin  - y + - height, pageWidth - 2 * xmargin, height);
		// Moves the cursor below the image so the next drawing stacks beneath it.
		y += height;
		currentImage = null;
		g = null;
	}

}
