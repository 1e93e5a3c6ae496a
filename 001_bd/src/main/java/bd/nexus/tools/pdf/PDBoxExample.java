/*
 * Builds a two-page PDF by hand with PDFBox. main adds a page with bold Helvetica text, then
 * saveImage adds a second page with text and a JPEG read from a relative path, and saves the
 * result to a file in the working directory. Both methods share one PDDocument, so saveImage runs
 * only after main has closed its page's content stream.
 */
package bd.nexus.tools.pdf;

import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class PDBoxExample {

	public static void main(String[] args) {
		
		PDDocument doc = null;
		PDPage page = null;
		
		try
		{
			doc = new PDDocument();
			page = new PDPage();
			// The PDF origin is at the bottom-left, so the page height is needed to place text
			// near the top: h - 20 puts the baseline 20 units below the top edge.
			float h = page.getMediaBox().getHeight();
			doc.addPage(page);
			// Create a new font object selecting one of the PDF base fonts
			PDFont font = PDType1Font.HELVETICA_BOLD;
	
			// Start a new content stream which will "hold" the to be created content
			PDPageContentStream content = new PDPageContentStream(doc, page, true, true, true);
	
			// Define a text content stream using the selected font, moving the cursor and drawing the text
			content.beginText();
			content.setFont(font, 12);
			content.moveTextPositionByAmount(10, h - 20);
			content.drawString("Hello from www.printmyfolders.com");
			content.endText();
			
			content.stroke();
			content.close();
			
		}
		catch(IOException e)
		{
 			System.out.println(e);
		}
		saveImage(doc);
		
	}
	
	private static void saveImage(PDDocument doc)
	{
		try
		{
	        PDPage page = new PDPage();
	        float h = page.getMediaBox().getHeight();	        
	        doc.addPage(page);
	        PDPageContentStream content = new PDPageContentStream(doc, page);
	        content.beginText();
	        PDFont font = PDType1Font.HELVETICA_BOLD;
	        content.setFont(font, 12);
	        content.moveTextPositionByAmount(30, h - 20 );
	        content.drawString("Hello from www.printmyfolders.com");
	        content.endText(); 
	        
			PDImageXObject image = JPEGFactory.createFromStream(doc, new FileInputStream("ui\\src\\main\\resources\\nexus_splash.jpg"));
			
			content.moveTo(10.0f, h - 100 );
			// The y value is the image's lower-left corner, so h - 30 - image height puts the top
			// of the image 30 units below the top of the page, just under the text line.
			content.drawImage(image, 10, h-30 -image.getHeight());
			content.addRect(20.0f, 20f, 20f, 20f);
	        
			content.close();
			doc.save("ImageNowPdf.pdf");
			doc.close();
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}

}
