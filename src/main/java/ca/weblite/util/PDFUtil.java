/*
 * Builds a one-page PDF at the path in file whose page is exactly the size of the image at the
 * path in image, with the image drawn from the page origin so it fills the page. The image is
 * re-encoded as JPEG through PDFBox, and any failure is rethrown as an IOException after the
 * document is closed.
 */
package ca.weblite.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class PDFUtil {
    
    public static void createPDFFromImage(
            String file,
            String image
    ) throws IOException {
        PDDocument doc = null;
        try {
            
            doc = new PDDocument();
            
            
            BufferedImage awtImage = ImageIO.read(new File(image));
            PDImageXObject ximage = JPEGFactory.createFromImage(doc, awtImage);
            // Page size in points equals the image size in pixels, so an 800x600 image gives an
            // 800x600 point page.
            PDRectangle rect = new PDRectangle(ximage.getWidth(), ximage.getHeight());
            PDPage page = new PDPage(rect);
            doc.addPage(page);
            PDPageContentStream contentStream = new PDPageContentStream(doc, page);
            contentStream.drawImage(ximage, 0, 0);
            // The content stream must be closed before save so the drawing is written into the
            // page.
            contentStream.close();
            
            
            doc.save(file);
            
            
        } catch ( Exception ex){
            throw new IOException(ex);
        }finally {
            if ( doc != null ){
                doc.close();
            }
        }
        
        
        
    }
}
