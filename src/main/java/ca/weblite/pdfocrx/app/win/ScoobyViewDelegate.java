/*
 * Renders one page of a PDF with ICEpdf into an image file, then opens that file in the desktop's
 * default viewer. The single override parses the document and works out a render scale from the
 * requested resolution over 72. It caps the scaled size to MAX_WIDTH and MAX_HEIGHT, renders the
 * crop box and writes a TIFF or PNG chosen by the output file name.
 */
package ca.weblite.pdfocrx.app.win;

import ca.weblite.util.ScoobyView;

import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.icepdf.core.exceptions.PDFException;
import org.icepdf.core.exceptions.PDFSecurityException;
import org.icepdf.core.pobjects.Document;
import org.icepdf.core.pobjects.PDimension;
import org.icepdf.core.pobjects.Page;
import org.icepdf.core.util.GraphicsRenderingHints;

public class ScoobyViewDelegate extends ScoobyView {

    @Override
    public void exportPageToTiff(File pdf, File tiffFile, int page, int resolution) throws IOException {
        
        
        String filePath = pdf.getAbsolutePath();
        String outPath = tiffFile.getAbsolutePath();
        float targetDPI = resolution;
        
        Document document = new Document();
        // Each ICEpdf failure becomes an IOException that keeps the cause; FileNotFoundException
        // must be caught before IOException because it is a subclass of it.
        try{
           document.setFile(filePath);
        }
        catch (PDFException ex){
           throw new IOException("Error parsing PDF document " + ex, ex);
        }
        catch (PDFSecurityException ex){
           throw new IOException("Error encryption not supported " + ex, ex);
        }
        catch (FileNotFoundException ex){
           throw new IOException("Error file not found " + ex, ex);
        }
        catch (IOException ex){
           throw new IOException("Error handling PDF document " + ex, ex);
        }
        
        // Cap on the rendered size in pixels, ScoobyView's maximum on each side.
        float maxWidth = MAX_WIDTH;
        float maxHeight = MAX_HEIGHT;
     
        // At scale 1 getPageDimension gives the page size in points, so 72 is the baseline the
        // target resolution is divided by.
        float dpi = 72; //Not sure where I can get this
        float scale = 1.0f;
        float rotation = 0f;
        
        PDimension size = document.getPageDimension(page, rotation, scale );
        // The unscaled height is kept so that a capped size can later be turned back into a scale.
        float origHeight = (float)size.getHeight();
               
        // Only resolutions more than 0.1 above 72 change the scale; anything at or below 72
        // renders at scale 1 and is never shrunk. For 300, the scale is 300/72 ≈ 4.17, so a
        // 612x792 pt page becomes about 2550x3300.
        if  (  dpi < targetDPI - 0.1 )
        {
            //re calculate with new scale
            scale = ( targetDPI / dpi ) * 1.0f; 
            size = document.getPageDimension(page, rotation, scale);    
                        
            // Height is capped first while keeping the aspect ratio, and the width check then sees
            // the already reduced size, so both caps hold afterwards.
            if ( size.getHeight() > maxHeight )
                size.set( (float)((maxHeight / size.getHeight()) * size.getWidth()), maxHeight );    

            if ( size.getWidth() > maxWidth )
                size.set( maxWidth, (float)((maxWidth / size.getWidth()) * size.getHeight()));       
           
            // If the height was cut to H pixels, the scale becomes H/origHeight (for example
            // H/792), so the render matches the capped size.
            scale = (float)(size.getHeight() / origHeight); //scale increased/decreased so get the actual                
        }         
        // paint the buffer with the pdf page image, using the awt
        // renderer for the screen, within the page's crop box.
        BufferedImage image;
        try {
            image =(BufferedImage) document.getPageImage(
                page,
                GraphicsRenderingHints.SCREEN,
                Page.BOUNDARY_CROPBOX,
                rotation, scale);
        } catch (InterruptedException ex) {
            // Only the message survives here; the InterruptedException itself is not attached as a
            // cause.
            throw new IOException(ex.getMessage());
        }

        // Write and open failures are printed and swallowed, so the method still returns normally
        // and flushes and disposes afterwards.
        try
        {
           File file = new File(outPath);
           String type = "tiff";
           // The suffix test is case-sensitive, and every other name gets "tiff"; ImageIO.write
           // returns false instead of throwing when no writer exists for the format.
           if (file.getName().endsWith(".png")){
               type = "png";
           }
           ImageIO.write(image, type, file);
           System.out.println("Tif written to " + file);
           Desktop.getDesktop().open(file);
        } catch (IOException e)
        {
           e.printStackTrace(System.err);
        }
        // now we have completed using the image
        // we should flush it.
        image.flush();
        // Both releases run only if nothing was thrown earlier; a parse or render failure skips
        // them.
        document.dispose();
    
    }
    
}
