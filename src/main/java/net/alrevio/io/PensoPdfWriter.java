/*
 * Exports a JFreeChart as a one-page PDF file. Page width, height and margin start from
 * resource-map defaults and can be overridden through props. The chart is first rendered into an
 * ARGB raster image of the page size. That image is then drawn into a PDF template placed on the
 * page. The file stream is closed in a finally block whether or not writing succeeds.
 */
package net.alrevio.io;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import net.alrevio.PensoApp;

import org.jdesktop.application.ResourceMap;
import org.jfree.chart.JFreeChart;
import org.slf4j.LoggerFactory;

public class PensoPdfWriter {
	public void write(JFreeChart chart, File file, Properties props) throws IllegalArgumentException, FileNotFoundException, IOException, DocumentException {
		LoggerFactory.getLogger(this.getClass());

		ResourceMap resourceMap = PensoApp.getApplication().getContext().getResourceMap(this.getClass());
		
		if (chart == null) {
			// Thrown before the output file is opened, so a null chart leaves no empty file
			// behind.
			throw new IllegalArgumentException();
		}


		// set sizes for now
		int width = resourceMap.getInteger("pdf.export.width");
		int height = resourceMap.getInteger("pdf.export.height");
		int margin = resourceMap.getInteger("pdf.export.margin");

		// invalid values keep the defaults
		if (props != null) {
			// A non-numeric value such as "abc" is ignored and the default stays; any parseable
			// integer, including zero or a negative, is taken as is.
			if (props.containsKey("width")) {
				try {
					width = Integer.parseInt(props.getProperty("width"));
				} catch (java.lang.NumberFormatException e) {
				}
			}
			
			if (props.containsKey("height")) {
				try {
					height = Integer.parseInt(props.getProperty("height"));
				} catch (java.lang.NumberFormatException e) {
				}
			}
			
		
			if (props.containsKey("margin")) {
				try {
					margin = Integer.parseInt(props.getProperty("margin"));
				} catch (java.lang.NumberFormatException e) {
				}
			}
		}

		// prepare output stream
		BufferedOutputStream out = null;
		// Creating the FileOutputStream creates or truncates the file before any PDF content
		// exists.
		out = new BufferedOutputStream(new FileOutputStream(file));
		try {

		// prepare pdf creation
		Rectangle pagesize = new Rectangle(width, height);
		// The single margin value is applied to all four sides of the page.
		Document document = new Document(pagesize, margin, margin, margin, margin); // left, right, top, bottom
		PdfWriter writer = PdfWriter.getInstance(document, out);


		// set PDF headers (author, title)
		StringBuilder author = new StringBuilder();
		author.append(resourceMap.getString("Application.title"));
		author.append(" ");
		author.append(resourceMap.getString("Application.version"));
		// The author field is the application title and version joined by a space, for example
		// "Penso 1.0".
		document.addAuthor(author.toString());

		document.addTitle(chart.getTitle().getText());
		document.open();



        PdfContentByte cb = writer.getDirectContent();
        PdfTemplate tp = cb.createTemplate(width, height);
        Rectangle2D r2D = new Rectangle2D.Double(0, 0, width, height);
        // The chart is rasterized at width by height pixels, so the PDF holds a bitmap image
        // rather than vector graphics.
        BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bufferedImage.createGraphics();
        // DefaultFontMapper maps AWT fonts to PDF fonts for anything drawn through this template
        // graphics.
        Graphics2D g2 = tp.createGraphics(width, height, new DefaultFontMapper());
        chart.draw(g, r2D, null);
        g.dispose();
        g2.drawImage(bufferedImage, null, 0, 0);
        g2.dispose();
        // The template is as large as the page and is placed at (0,0), the page's lower-left
        // corner, so the margins do not shift the chart.
        cb.addTemplate(tp, 0, 0);
        document.close();
	    
	    
		} finally {
		// close output stream
		if (out != null) {
			out.close();
		}
		}
	}
}
