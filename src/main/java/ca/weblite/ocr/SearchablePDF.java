package ca.weblite.ocr;

import ca.weblite.util.FileUtil;
import ca.weblite.util.PDFUtil;
import ca.weblite.util.ScoobyView;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Can convert an image or PDF file into a PDF that can be searched.
 * <p>Internally this runs Tesseract on each page and overlays its PDF
 * output onto the original page.</p>
 */
public class SearchablePDF {
    /**
     * Called twice per page: before the page with the count of pages already done, and after it
     * with that count plus one. Starting at page 0 this gives update(0,0) and then update(0,1).
     */
    public static interface ProgressListener {
        /**
         * Called before and after each page is processed.
         * @param currentPage The current page.
         * @param numCompleted The number of pages that are complete.
         */
        public void update(int currentPage, int numCompleted);
    }
    
    /**
     * The compression type to be used for the PDF
     */
    public static enum Compression {
        /**
         * Compress using JPEG compression
         */
        JPEG, 
        /**
         * Compress using Lossless compress (slower)
         */
        LOSSLESS
    };
    
    /**
     * Only scanResources reads this. JPEG is the default and is also what any unmatched value
     * falls back to.
     */
    private Compression compression = Compression.JPEG;
    
    /**
     * Set the compression type that should be used for the output PDF
     * @param compression
     */
    public void setCompression(Compression compression){
        this.compression = compression;
    }
    
    /**
     * Gets the compression type that should be used for the output PDF
     * @return
     */
    public Compression getCompression(){
        return this.compression;
    }
    
    /**
     * Default JPEG quality, from 0 (lowest) to 1 (highest).
     */
    private float compressionQuality = 0.4f;
    
    /**
     * Sets the compression quality for JPEG compression.  This is a float between 0 and 1.  1 is highest quality, and 0 is lowest quality.
     * @param quality
     */
    public void setCompressionQuality(float quality){
        this.compressionQuality = quality;
    }
    
    /**
     * Gets the compression quality for JPEG compression.
     * @return 
     */
    public float getCompressionQuality(){
        return this.compressionQuality;
    }
    
    /**
     * Flag to tell whether we should use Tesseract's PDF output,
     * or whether we should generate our own PDF output from the HOCR.
     * 
     * <p>This defaults to TRUE, but can be changed using this method.</p>
     * @return 
     */
    public boolean isUseTesseractPDFOutput() {
        return useTesseractPDFOutput;
    }

    /**
     * Sets flag to tell whether we should use Tesseract's PDF output instead
     * of the one based on HOCR.
     * 
     * <p>This defaults to TRUE, but can be changed using this method.</p>
     * @param useTesseractPDFOutput 
     */
    public void setUseTesseractPDFOutput(boolean useTesseractPDFOutput) {
        this.useTesseractPDFOutput = useTesseractPDFOutput;
    }

    
    File tempPdfFile;
    File file;
    String lang = "eng";
    /**
     * Passed to exportPageToTiff for every page, so it sets the resolution of the image that
     * Tesseract reads.
     */
    private final int rasterizeDpi;
    
    TesseractWrapper.SegmentationMode segmentationMode;
    
    
    private Map<Integer,File> pageMap = new HashMap<Integer, File>();
  
    private boolean useTesseractPDFOutput = true;
    
    private boolean overlayTesseractPDF = true;
    
    /**
     * Working copy of the source as a PDF. runOCR loads it, overlays the OCR text and saves it
     * back here, and save() copies it out, so the source file is never written.
     */
    private File tmpOutputPath;
    
    /**
     * 
     * @param src The source file
     * @param lang The language of the document
     * @param rasterizeDpi The DPI to use when rasterinzing the source document
     * @throws IOException 
     */
    public SearchablePDF(File src, String lang, int rasterizeDpi) throws IOException {
        this.file = src;
        this.rasterizeDpi = rasterizeDpi;
        // File.createTempFile needs a prefix of at least three characters, so a source whose name
        // is shorter throws IllegalArgumentException here.
        tmpOutputPath = File.createTempFile(src.getName(), "tmp");
        // For an image source this converts it to a PDF first, so the working copy is always a
        // PDF.
        FileUtil.copyFile(getPdfFile(), tmpOutputPath);
        this.lang = lang;
    }
    
    @Override
    protected void finalize() throws Throwable {
        // The working copy is only removed if the object is finalized, so deletion depends on
        // garbage collection.
        tmpOutputPath.delete();
        super.finalize();
    }
    
    /**
     * A PDF source is returned as is. Any other source is converted once and cached in
     * tempPdfFile, and deleteOnExit is set in case clearCache never runs.
     */
    private File getPdfFile() throws IOException {
        if ( FileUtil.isPDF(file) ){
            return file;
        } else {
            if ( tempPdfFile == null ){
                tempPdfFile = File.createTempFile(file.getName(), ".pdf");
                tempPdfFile.deleteOnExit();
                PDFUtil.createPDFFromImage(tempPdfFile.getAbsolutePath(), file.getAbsolutePath());
            }
            return tempPdfFile;
        }
    }
    
    /**
     * tempPdfFile keeps its value after the delete, so getPdfFile would return a deleted path.
     * This runs only at the end of a successful runOCR, which can run only once.
     */
    private void clearCache(){
        if ( tempPdfFile != null && !file.equals(tempPdfFile) ){
            tempPdfFile.delete();
        }
    }
    
    /**
     * Will save overlaid file to given path.  You must call runOCR() first.
     * @param path
     * @throws IOException 
     */
    public void save(File path) throws IOException {
        
        
        
        if ( isUseTesseractPDFOutput() && !overlayTesseractPDF ){
            try {
                // Called before runOCR, this writes the unmodified working copy. Checked failures
                // surface as a RuntimeException carrying only the message, and the stack trace
                // goes only to the log.
                FileUtil.copyFile(tmpOutputPath, path);
            } catch (Exception ex) {
                Logger.getLogger(SearchablePDF.class.getName()).log(Level.SEVERE, null, ex);
                throw new RuntimeException(ex.getMessage());
            }
            return;
        } else {
            try {
                FileUtil.copyFile(tmpOutputPath, path);
            } catch (Exception ex) {
                Logger.getLogger(SearchablePDF.class.getName()).log(Level.SEVERE, null, ex);
                throw new RuntimeException(ex.getMessage());
            }
        }
        
    }
    
    /**
     * Sets the mode for page segmentation eg when the document
     * a single column or multiple?
     * @param mode 
     */
    public void setSegmentationMode(TesseractWrapper.SegmentationMode mode){
        this.segmentationMode = mode;
    }
    
    public TesseractWrapper.SegmentationMode getSegmentationMode(){
        return this.segmentationMode;
    }
    
    /**
     * Replaces every image XObject, including those nested inside form XObjects, with a 1x1
     * transparent image under the same name. Content streams that draw that name stay valid but
     * paint nothing, so only the text remains.
     */
    private void stripImages(PDResources rList, PDDocument doc) throws FileNotFoundException, IOException {
        Iterable<COSName> xObsNames = rList.getXObjectNames();

        for ( COSName k : xObsNames ){
            
            PDXObject xObj = rList.getXObject(k);
            
            // A form is not an image, so it must be recursed into before the image check skips it.
            if ( xObj instanceof PDFormXObject ){
                stripImages(
                    ((PDFormXObject)xObj).getResources(),
                    doc);
            }
            if ( !(xObj instanceof PDImageXObject) ){
                continue;
            }
            // Replace the image with a 1x1 transparent placeholder
            PDImageXObject res = LosslessFactory.createFromImage(doc, new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
            rList.put(k, res);
        }
    }
    
    /**
     * Redraws each image at (int)(width*scaleX) by (int)(height*scaleY) and re-encodes it. For
     * example, 2000x1000 at 0.5 gives 1000x500. A scale that truncates a side to 0 makes
     * BufferedImage throw.
     */
    private void scanResources(PDResources rList, PDDocument doc, float quality, float scaleX, float scaleY) 
            throws FileNotFoundException, IOException {
        
        Iterable<COSName> xObsNames = rList.getXObjectNames();

        for ( COSName k : xObsNames){
            
            PDXObject xObj = rList.getXObject(k);
            
            if ( xObj instanceof PDFormXObject ){
                scanResources(
                    ((PDFormXObject)xObj).getResources(), 
                    doc, 
                    quality, scaleX, scaleY);
            }
            if ( !(xObj instanceof PDImageXObject) ){
                continue;
            }
            PDImageXObject img = (PDImageXObject)xObj;
            BufferedImage bufImg = img.getImage();
            BufferedImage scaled = new BufferedImage(
                    (int)(bufImg.getWidth() * scaleX), 
                    (int)(bufImg.getHeight() * scaleY), 
                    BufferedImage.TYPE_INT_ARGB
            );
        
            Graphics2D g = (Graphics2D)scaled.getGraphics();
            // Src copies the source pixels including alpha, instead of blending them over the
            // transparent new image.
            g.setComposite(AlphaComposite.Src);

            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, 
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
            g.drawImage(bufImg, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
            
            g.dispose();
            
            PDImageXObject res;
            // quality applies only to JPEG. LOSSLESS ignores it.
            switch (compression){
                case LOSSLESS:
                    res = LosslessFactory.createFromImage(doc, scaled);
                    break;
                case JPEG: 
                default:
                    res = JPEGFactory.createFromImage(doc, scaled, quality);
                    break;
            }
            rList.put(k, res);
        }
    }
    
    /**
     * Rescales and recompresses the images on the given page.
     * @param page
     * @param doc
     * @param quality
     * @param scaleX
     * @param scaleY
     */
    private void shrinkPage(PDPage page, PDDocument doc, float quality, float scaleX, float scaleY){
        try {
            scanResources(page.getResources(), doc, quality, scaleX, scaleY);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
     
    
    private boolean ocrAlreadyRun = false;
    /**
     * Runs OCR on the pages and adds the text overlay.
     * @param startPage
     * @param endPage
     * @param listener
     * @throws IOException 
     */
    public void runOCR(int startPage, int endPage, ProgressListener listener) throws IOException {
        
        // Single use: the working copy has already been overlaid, and clearCache deletes the
        // converted PDF that getPdfFile would return.
        if ( ocrAlreadyRun ){
            throw new IllegalStateException("OCR can only be run once with a SearchablePDF object");
        }
        ocrAlreadyRun = true;
        
        int maxPagesBetweenSave = 0;
        int pagesSinceLastSave = 0;
        
        
        // PDFBox buffers in temp files instead of the heap, so memory stays flat on large
        // documents.
        MemoryUsageSetting memory = MemoryUsageSetting.setupTempFileOnly();
        ScoobyView sv = new ScoobyView();
         
        // Every loaded document stays open until outputDoc is saved, because the overlaid pages
        // read their content from them at save time.
        ArrayList<PDDocument> openDocuments = new ArrayList<PDDocument>();
        int completed = 0;
        
        PDDocument outputDoc = PDDocument.load(tmpOutputPath, memory);
            
            
                    
        // Makes the save write the document without the source's encryption.
        outputDoc.setAllSecurityToBeRemoved(true);
        openDocuments.add(outputDoc);
        
        try {
            
            // Pages are zero-based and both ends are inclusive, so runOCR(0, 5) processes six
            // pages. endPage must be below the page count of outputDoc.
            for ( int i=startPage; i<=endPage; i++){
                long startTime = System.currentTimeMillis();
                // The post-increment reports the count before this page.
                listener.update(i, completed++);
                
                File tiff = File.createTempFile("searchablepdf-", ".tif");
                tiff.deleteOnExit();
                // The page is rendered from the PDF form of the source, not from the working copy.
                sv.exportPageToTiff(getPdfFile(), tiff, i, rasterizeDpi);
                
                
                pagesSinceLastSave++;
                PDDocument pageDoc = null;
                
                
                
                
                File outputPDF = null;
                try {
                    TesseractWrapper tess = TesseractWrapper.getFactory().newTesseractWrapper(tiff.getPath(), this.lang);
                    
                    // The PDF option must be on before getPDFOutput is called.
                    tess.setOutputPDF(true);
                   
                    outputPDF = tess.getPDFOutput();
                    
                 
                    // This IOException ends the loop. The outer finally still saves the pages
                    // completed so far.
                    if ( !outputPDF.exists() ){
                        throw new IOException("OCR Engine failed to create PDF output file");
                    }

                    
                    
                    pageDoc = PDDocument.load(outputPDF, memory);
                    openDocuments.add(pageDoc);
                    
                    int underlyingRotation = 0;
                    int rotation = 0;
                    AffineTransform t = null;
                    // Tesseract writes one page per input image.
                    PDPage ocrPage = pageDoc.getPage(0);
                    // Tesseract's page carries the scanned image. Stripping it leaves only the
                    // text layer, so the foreground overlay does not cover the original page.
                    stripImages(ocrPage.getResources(), pageDoc);
                    RemoveAllImages.removeAllImages(pageDoc);
                    rotation = ocrPage.getRotation();
                    PDPage underlyingPage = outputDoc.getPage(i);
                    underlyingRotation = underlyingPage.getRotation();
                    // Rotates the overlay about the centre of the OCR page by the difference in
                    // angle. For example, underlying 90 and OCR 0 gives a rotation of PI/2.
                    if ( rotation != underlyingRotation ){
                        // Rotate the overlay about the page centre to match the underlying page
                        double w = ocrPage.getMediaBox().getWidth();
                        double h = ocrPage.getMediaBox().getHeight();
                        t = AffineTransform.getTranslateInstance(w/2, h/2);
                        t.rotate((underlyingRotation-rotation)*Math.PI/180);
                        t.translate(-w/2, -h/2);
                        
                    } else if ( 
                            Math.abs(ocrPage.getMediaBox().getLowerLeftX() - underlyingPage.getMediaBox().getLowerLeftX()) > 1
                            || Math.abs(ocrPage.getMediaBox().getLowerLeftY() - underlyingPage.getMediaBox().getLowerLeftY()) > 1
                            || Math.abs(ocrPage.getMediaBox().getWidth()/underlyingPage.getMediaBox().getWidth()-1) > 0.1
                            || Math.abs(ocrPage.getMediaBox().getHeight()/underlyingPage.getMediaBox().getHeight()-1) > 0.1
                            ){
                        
                        // Media boxes differ, so scale and shift the overlay onto the underlying page
                        float dx = ocrPage.getMediaBox().getLowerLeftX() - underlyingPage.getMediaBox().getLowerLeftX();
                        float dy = ocrPage.getMediaBox().getLowerLeftY() - underlyingPage.getMediaBox().getLowerLeftY();
                        float sw = ocrPage.getMediaBox().getWidth() / underlyingPage.getMediaBox().getWidth();
                        float sh = ocrPage.getMediaBox().getHeight() / underlyingPage.getMediaBox().getHeight();
                        // translate is applied to points before the scale, so the origins are
                        // aligned first and then sized. An OCR box 1224 wide over a page 612 wide
                        // gives sw=2 and a scale of 0.5.
                        t = AffineTransform.getScaleInstance((1/sw), (1/sh));
                        
                        t.translate(-dx, -dy);

                    }
                    
                    Overlay overlay = new Overlay();
                    
                    if ( t != null ){
                        overlay.setDefaultOverlayTransform(t);
                    }
                    overlay.setOverlayPosition(Overlay.Position.FOREGROUND);
                    
                    
                    overlay.setInputPDF(outputDoc);
                    
                    // Only page i is overlaid in this pass. Overlay pages are keyed one-based,
                    // while i is zero-based.
                    Map<Integer,PDDocument> m = new HashMap<Integer, PDDocument>();
                    m.put(i+1, pageDoc);
                    overlay.overlayPages(m);
                    
                    
                    
                } finally {
                    // The Tesseract output is deleted even when the page fails. On failure the
                    // TIFF is left for deleteOnExit.
                    if ( outputPDF != null ) {
                        outputPDF.delete();
                    }
                }
                tiff.delete();
                
                listener.update(i,completed);
                System.out.println("Page "+i+" took "+(System.currentTimeMillis()-startTime)+"ms");
                
            }
        } finally {
            try {
                // Saved even when a page throws, so the pages already overlaid persist in the
                // working copy.
                outputDoc.save(tmpOutputPath);
            } finally {
                // Closed only after the save, which still reads from the page documents.
                for ( PDDocument openDoc : openDocuments ){
                    openDoc.close();
                }
                openDocuments.clear();
            }
        }
        
        clearCache();
        
    }
    
    /**
     * Does nothing.  Not currently being used.
     * @param doc
     * @param page The page number (zero indexed)
     */
    public void addText(HOCRDocument doc, int page){
        
    }
    
    
    
    
    
    public static void main(String[] args) throws IOException, Exception {
        
        TesseractWrapper.test = true;
        TesseractWrapper.setFactory(new TesseractWrapperCLI.Factory());
        
        String file = "tests/pdf_reference_1-7-pp1-300.pdf";
        SearchablePDF sp = new SearchablePDF(new File(file), "eng", 150);
        sp.runOCR(0, 5, (int currentPage, int numCompleted)->{});
        sp.save(new File(file+".searchable.pdf"));
        
        
    }
    
    

    
    

}
