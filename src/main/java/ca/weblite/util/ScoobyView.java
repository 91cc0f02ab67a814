package ca.weblite.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Utility class for exporting PDFs to TIFF images.  Uses ScoobyView binary.  
 * The config value SCOOBYVIEW_PATH points to the ScoobyView executable,
 * which this class runs with the "convert" command.
 * SCOOBYVIEW_PATH is read from the "config" resource bundle.
 */
public class ScoobyView {
    static String PATH = null;
    public static int MAX_WIDTH = 4500;
    public static int MAX_HEIGHT = 4500;
    
    private static ScoobyView delegate;
    
    public static ScoobyView getDelegate(){
        return delegate;
    }
    
    public static void setDelegate(ScoobyView sv){
        delegate = sv;
    }
    
    public static void setPath(String path){
        PATH = path;
    }
    
    /**
     * Gets the path to the ScoobyView executable, as configured by
     * SCOOBYVIEW_PATH in the "config" resource bundle.
     * 
     * @return The canonical path to the ScoobyView executable.
     * @throws RuntimeException If the resolved path does not exist.
     */
    public static String getPath(){
        // Resolved once and cached; a path given through setPath skips the lookup and the
        // existence check.
        if ( PATH == null )
        {
            try {
                ResourceBundle rb = ResourceBundle.getBundle("config");
                PATH = rb.getString("SCOOBYVIEW_PATH");
            } catch ( Exception ex){
                
            }
            if ( PATH == null ){
                PATH = "/Users/jdoe/NetBeansProjects/PDFOCRXApp/Resources/ScoobyView";
            }
            File f = new File(PATH);
            // If canonicalization fails, the path is kept as given and still checked for
            // existence.
            try {
                f = f.getCanonicalFile();
                PATH = f.getCanonicalPath();
            } catch (IOException ex) {
                
            }

            // A missing executable is reported as an unchecked exception, not an IOException.
            if ( !f.exists() ){
                throw new RuntimeException("ScoobyView cannot be found.  Path specified: "+PATH);
            }
        } 
        
        
        return PATH;
        
        
    }
    
    /**
     * Exports a page from a PDF file to TIFF.
     * @param pdf The input PDF file to convert.
     * @param tiffFile The output TIFF file.
     * @param page The page number
     * @param resolution The resolution to export to.
     * @throws IOException If the tiff file cannot be written.
     */
    public void exportPageToTiff(File pdf, File tiffFile, int page, int resolution) throws IOException {
        // Forwards only to a different instance, so an instance installed as its own delegate does
        // the work itself instead of recursing.
        if ( delegate != null && delegate != this ){
            delegate.exportPageToTiff(pdf, tiffFile, page, resolution);
            return;
        }
        
        // The page and resolution are passed as decimal strings after the input and output paths.
        ProcessBuilder pb = new ProcessBuilder(getPath(), "convert", pdf.getPath(), tiffFile.getPath(), ""+page,""+resolution);
        // Child output goes to this process's console, so no pipe needs draining before waitFor.
        pb.inheritIO();
        Process p = pb.start();
        try {
            p.waitFor();
        } catch (InterruptedException ex) {
            // Interruption is reported as an IOException carrying only the message.
            throw new IOException(ex.getMessage());
        }
        if ( p.exitValue() != 0 ){
            throw new IOException("ScoobyView failed to export page "+page+" to tiff.  Non-zero response code");
        }
    }
    
    public int countPages(File pdf) throws IOException {
        if ( delegate != null && delegate != this ){
            return delegate.countPages(pdf);
        }
        PDDocument doc = null;
        try {
            System.out.println("About to load doc "+pdf);
            doc = PDDocument.load(pdf);

            // The document is closed in the finally block after the count is taken.
            return doc.getNumberOfPages();
        } finally {
            try {
                doc.close();
            } catch (Exception ex){
                
            }       

        }
        
        
    }
    
    public void exportPageToPNG(File pdf, File png, int page, int resolution) throws IOException {
        if ( delegate != null && delegate != this ){
            delegate.exportPageToPNG(pdf, png, page, resolution);
            return;
        }
        // The intermediate TIFF sits beside the PNG, e.g. out.png becomes out.png.tiff.
        File tiffFile = new File(png.getPath()+".tiff");
        ProcessBuilder pb = new ProcessBuilder(getPath(), "convert", pdf.getPath(), tiffFile.getPath(), ""+page,""+resolution);
        pb.inheritIO();
        Process p = pb.start();
        try {
            p.waitFor();
        } catch (InterruptedException ex) {
            throw new IOException(ex.getMessage());
        }
        if ( p.exitValue() != 0 ){
            throw new IOException("ScoobyView failed to convert page "+page+" to tif.  Non-zero exit code");
        }
        
        // Convert the tiff to a png with sips, then remove the intermediate tiff
        p = Runtime.getRuntime().exec(new String[]{"/usr/bin/sips", "-s", "format", "png", tiffFile.getPath(), "--out", png.getPath()});
        try {
            p.waitFor();
        } catch (InterruptedException ex) {
            throw new IOException(ex.getMessage());
        } finally {
            // Deleted whether or not the wait completes.
            tiffFile.delete();
        }
        if ( p.exitValue() != 0 ){
            throw new IOException("sips failed to convert page "+page+" to png.  Non-zero exit code");
        }
    }
    
    /**
     * Gets a rasterized image of a page from a PDF.
     * @param pdf The PDF to rasterize and retrieve a page from.
     * @param page The page number to retrieve
     * @param resolution The resolution to rasterize the page to.
     * @return The rasterized page.
     * @throws IOException If the page cannot be exported or read.
     */
    public BufferedImage getPageAsImage(File pdf, int page, int resolution) throws IOException {
        if ( delegate != null && delegate != this ){
            return delegate.getPageAsImage(pdf, page, resolution);
        }
        // The temporary PNG is removed once read; only the decoded image is kept.
        File png = File.createTempFile("tempPNG", ".png");
        exportPageToPNG(pdf, png, page, resolution);
        BufferedImage out = ImageIO.read(png);
        png.delete();
        // Drawing onto a white ARGB canvas turns transparent areas white and always yields
        // TYPE_INT_ARGB, whatever type ImageIO returned.
        BufferedImage n = new BufferedImage(out.getWidth(), out.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics g = n.getGraphics();
        try {
            g.setColor(Color.white);
            g.fillRect(0, 0, out.getWidth(), out.getHeight());
            g.drawImage(out, 0, 0, null);
        } finally {
            g.dispose();
        }
        return n;
        
    }
    
    /**
     * Gets the scale factor needed to rasterize a page based on the size of the page
     * and the target resolution.
     * @param sourceDimension The size of the page (should be obtained with PDRectangle.getCropBox().getWidth() for example.
     * @param sourceResolution The number PDF units (1 pt) is equal to.
     * @param targetResolution The resolution we want to export to (in pixels)
     * @return The scale factor, limited so the result fits within MAX_WIDTH x MAX_HEIGHT.
     */
    public static double getScale(Dimension sourceDimension, double sourceResolution, double targetResolution){
         // Example: a 612x792 pt page at source 72 and target 300 gives 300/72 ≈ 4.17, under
         // maxScale = min(4500/612 ≈ 7.35, 4500/792 ≈ 5.68) = 5.68, so 4.17 is kept; at target
         // 1200, 16.67 is capped to 5.68. A zero side divides to Infinity and never limits.
         double maxScale = Math.min((double) MAX_WIDTH / sourceDimension.width, (double) MAX_HEIGHT / sourceDimension.height);
            return Math.min(targetResolution / sourceResolution, maxScale);
        
    }
}
