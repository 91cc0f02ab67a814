/*
 * Turns a PDF, or an image file first wrapped in a temporary PDF, into a searchable PDF. The
 * constructor loads the document, runOCR must then be called once over a page range, and save
 * writes the result. For each page, runOCR rasterizes the page to a TIFF, gets a TesseractWrapper
 * from the static factory, and takes one of three paths. The first builds a new document from the
 * engine's per-page PDFs with rescaled images. The second strips the images from those PDFs and
 * overlays what remains on the original pages. The third parses hOCR and has addText draw
 * invisible Helvetica words onto the loaded document.
 */
package ca.weblite.ocr.impl.pdfclown;

import ca.weblite.ocr.HOCRDocument;
import ca.weblite.ocr.Overlay;
import ca.weblite.ocr.TesseractWrapper;
import ca.weblite.util.FileUtil;
import ca.weblite.util.PDFUtil;
import ca.weblite.util.ScoobyView;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.xml.sax.SAXException;

/**
 * This class takes a PDFDocument and converts it into a searchable PDF (i.e. one with invisible
 * text overlaid on top of the images). It uses Tesseract OCR in the background to OCR the images
 * and then overlays the recognized text over the images.  The text overlay was written using PDFBox directly.
 */
public class PDFClownSearchablePDF {
    
    /**
     * Called twice per OCR'd page: once before work starts, with the count of pages finished so
     * far, and once after, with that count including the page. With startPage 2 the calls are
     * (2,0), (2,1), then (3,1), (3,2).
     */
    public static interface ProgressListener {
        public void update(int page, int completed);
    }
    
    /**
     * Chooses how scanResources re-encodes rescaled images: JPEG is lossy and uses
     * compressionQuality, while LOSSLESS ignores the quality value.
     */
    public static enum Compression {
        JPEG,LOSSLESS
    }
    
    private Compression compression = Compression.JPEG;
    /**
     * Passed to JPEGFactory as its quality argument, where 0 is the smallest file and 1 the best
     * image.
     */
    private float compressionQuality = 0.4f;
    
    public void setCompression(Compression compression){
        this.compression = compression;
    }
    
    public Compression getCompression(){
        return compression;
    }
    
    public void setCompressionQuality(float quality){
        this.compressionQuality = quality;
    }
    
    public float getCompressionQuality(){
        return compressionQuality;
    }
    
    /**
     * Created on the first getPdfFile call when the input is not a PDF, reused by later calls, and
     * deleted by clearCache at the end of runOCR.
     */
    File tempPdfFile;
    
    public boolean isUseTesseractPDFOutput() {
        return useTesseractPDFOutput;
    }

    /**
     * When true, runOCR calls setOutputPDF(true) on each wrapper, so the factory must produce a
     * subclass that overrides it; the base class throws.
     */
    public void setUseTesseractPDFOutput(boolean useTesseractPDFOutput) {
        this.useTesseractPDFOutput = useTesseractPDFOutput;
    }
    
    File file;
    /**
     * The source document held in memory; the overlay and hOCR paths change it in place, and save
     * writes it in every mode except the rebuild mode.
     */
    PDDocument pdf;
    
    String lang = "eng";
    
    /**
     * Resolution used to rasterize each page for OCR; in the rebuild mode it also sets the 72/dpi
     * image scale, so 300 dpi gives 0.24.
     */
    private final int rasterizeDpi;
    
    TesseractWrapper.SegmentationMode segmentationMode;
    
    private Map<Integer,File> pageMap = new HashMap<Integer,File>();
    
    private boolean useTesseractPDFOutput = true;

    /**
     * Only matters when the engine's PDF output is used: true overlays the engine's text layer on
     * the original pages, false assembles a new document from the engine's pages.
     */
    private boolean overlayTesseractPDF = true;
    
    /**
     * Created only by runOCR in the rebuild mode; save writes this document in that mode, so save
     * must come after runOCR there.
     */
    private PDDocument outputPdf;

    /**
     * Per-page engine PDFs stay open because outputPdf holds pages taken from them, or the overlay
     * draws from them, until the result is saved.
     */
    private List<PDDocument> openDocs = new ArrayList<PDDocument>();
    
    

    /**
     * Loading goes through getPdfFile, so an image input is converted before PDFBox sees it; an
     * encrypted document is closed before the exception so its handle is released.
     */
    public PDFClownSearchablePDF(File src, String lang, int rasterizeDpi) throws IOException {
        file = src;
        this.rasterizeDpi = rasterizeDpi;
        pdf = PDDocument.load(getPdfFile());
        
        if ( pdf.isEncrypted()){
            pdf.close();
            throw new IOException("Cannot modify this PDF because it is encrypted.");
        }
        
        this.lang = lang;
    }

    /**
     * Closes the source document and every engine PDF opened during runOCR, but only when a source
     * document was loaded.
     */
    @Override
    protected void finalize() throws Throwable {
        if (pdf != null){
            pdf.close();
            for ( PDDocument doc : this.openDocs){
                doc.close();
            }
            this.openDocs.clear();
        }
        super.finalize();
    }
    
    
    /**
     * Returns the input unchanged when FileUtil.isPDF accepts it; otherwise it builds a temporary
     * PDF from the image once and hands back that same file on every later call, including the
     * per-page calls from runOCR.
     */
    private File getPdfFile() throws IOException {
        if ( FileUtil.isPDF(file)) {
            return file;
        }
        if (tempPdfFile == null ){
            tempPdfFile = File.createTempFile(file.getName(), ".pdf");
            tempPdfFile.deleteOnExit();
            
            PDFUtil.createPDFFromImage(tempPdfFile.getAbsolutePath(), file.getAbsolutePath());
        }
        
        return tempPdfFile;
        
    }
    
    /**
     * The equality check keeps the user's own input file from ever being deleted.
     */
    private void clearCache(){
        if (tempPdfFile != null && !file.equals(tempPdfFile)){
            tempPdfFile.delete();
        }
    }
    
    /**
     * Writes outputPdf in the rebuild mode and the in-memory source document otherwise; failures
     * are logged and rethrown as RuntimeException carrying only the message.
     */
    public void save(File path) throws IOException {
        if ( isUseTesseractPDFOutput() && !overlayTesseractPDF ){
            try {
                outputPdf.save(path.getPath());
            } catch (Exception ex) {
                Logger.getLogger(PDFClownSearchablePDF.class.getName()).log(Level.SEVERE, null, ex);
                throw new RuntimeException(ex.getMessage());
            }
        } else {
            try {
                pdf.save(path.getPath());
            } catch (Exception ex) {
                Logger.getLogger(PDFClownSearchablePDF.class.getName()).log(Level.SEVERE, null, ex);
                throw new RuntimeException(ex.getMessage());
            } 
        }
        
    }
    
    public void setSegmentationMode(TesseractWrapper.SegmentationMode mode){
        this.segmentationMode = mode;
    }
    
    public TesseractWrapper.SegmentationMode getSegmentationMode(){
        return segmentationMode;
    }
    
    
    /**
     * Removes image XObjects from the resources, descending into form XObjects first, so that an
     * engine page keeps only its text when laid over the original page.
     */
    private void stripImages(PDResources rList, PDDocument doc) throws FileNotFoundException, IOException{
        
        Iterable<COSName> xObsNames = rList.getXObjectNames();
        for (COSName k : xObsNames){
            PDXObject xObj = rList.getXObject(k);
            if (xObj instanceof PDFormXObject){
                stripImages(((PDFormXObject)xObj).getResources(), doc);
            }
            if ( !(xObj instanceof PDImageXObject) )  continue;
            rList.getCOSObject().getCOSDictionary(COSName.XOBJECT).removeItem(k);
            
            
        }
    }
    
    /**
     * Replaces each image XObject with a rescaled, re-encoded copy under the same name, descending
     * into form XObjects. For example, a 2550x3300 image at scale 0.24 becomes 612x792 pixels.
     */
    private void scanResources(PDResources rList, PDDocument doc, float quality, float scaleX, float scaleY) throws FileNotFoundException, IOException{
        
        Iterable<COSName> xObsNames = rList.getXObjectNames();
        for (COSName k : xObsNames){
            
            PDXObject xObj = rList.getXObject(k);
            if (xObj instanceof PDFormXObject){
                scanResources(((PDFormXObject)xObj).getResources(), doc, quality, scaleX, scaleY);
            }
            if ( !(xObj instanceof PDImageXObject) )  continue;
            
            PDImageXObject img = ((PDImageXObject)xObj);
            BufferedImage bufImg = img.getImage();
            // The cast truncates, so a side that scales below one pixel becomes 0, which
            // BufferedImage rejects with an exception.
            BufferedImage scaled = new BufferedImage((int)(bufImg.getWidth()*scaleX), (int)(bufImg.getHeight()*scaleY), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = (Graphics2D) scaled.getGraphics();
            // Src copies the source pixels, alpha included, instead of blending them over the
            // empty target.
            g.setComposite(AlphaComposite.Src);

            //below three lines are for RenderingHints for better image quality at cost of higher processing time
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.drawImage(bufImg, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
            g.dispose();
            PDImageXObject res = null;
            switch ( compression ){
                case LOSSLESS: 
                    res = LosslessFactory.createFromImage(doc, scaled);
                    break;
                case JPEG:
                default:
                    res = JPEGFactory.createFromImage(doc, scaled, quality);
                    break;
            
            }
            
            // Reusing the key keeps the page content's references to this name pointing at the new
            // image.
            rList.put(k, res);
        }
    }
    
   
    
     /**
      * An IOException is printed rather than thrown, so runOCR still adds the page, keeping
      * whatever images were replaced before the failure.
      */
     private void shrinkPage(PDPage page, PDDocument doc, float quality, float scaleX, float scaleY){
        try {
             scanResources(page.getResources(), doc, quality, scaleX, scaleY);
        } catch ( IOException ex){
            ex.printStackTrace();
        }
        
    }
    
    /**
     * Set before any work begins, so a run that fails partway cannot be started again on the same
     * object.
     */
    private boolean ocrAlreadyRun = false;
    
    /**
     * Page indexes are zero-based and endPage is inclusive. In the rebuild mode, pages before
     * startPage are copied first, then the OCR'd pages, then the pages after endPage, so page
     * order is kept.
     */
    public void runOCR(int startPage, int endPage, ProgressListener listener) throws IOException {
        if ( ocrAlreadyRun ){
            throw new IllegalStateException("OCR can only be run once with a SearchablePDF object");
        }
        ocrAlreadyRun = true;
        
        
        if ( isUseTesseractPDFOutput() && !overlayTesseractPDF ){
            outputPdf = new PDDocument();
            Iterator<PDPage> it = pdf.getDocumentCatalog().getPages().iterator();
            int currPage = 0;
            while ( currPage < startPage && it.hasNext() ){
                PDPage next = it.next();
                outputPdf.addPage(next);
                currPage++;
            }
        }
        
        
        
        ScoobyView sv = new ScoobyView();
        
        int completed = 0;
        // Each page gets its own temporary TIFF, marked deleteOnExit so that a failed page still
        // leaves nothing behind when the program exits.
        for (int i=startPage; i<=endPage; i++){
            listener.update(i, completed++);
            File tiff = File.createTempFile("searchablepdf-", ".tif");
            tiff.deleteOnExit();
            // Rasterizes from the file on disk rather than from the in-memory document, so text
            // added to earlier pages does not reach the image.
            sv.exportPageToTiff(getPdfFile(), tiff, i, rasterizeDpi);

            // The factory must already have been set through TesseractWrapper.setFactory; its
            // static field starts out null.
            TesseractWrapper tess = TesseractWrapper.getFactory().newTesseractWrapper(tiff.getPath(), lang);
            if ( isUseTesseractPDFOutput() ){

                tess.setOutputPDF(true);
                File outputPDF = tess.getPDFOutput();
                if ( !outputPDF.exists() ){
                    throw new IOException("OCR Engine failed to create PDF output file");
                }
                PDDocument pageDoc = PDDocument.load(outputPDF);
                openDocs.add(pageDoc);
                
                if ( !overlayTesseractPDF ) {
                    Iterator<PDPage> it = pageDoc.getDocumentCatalog().getPages().iterator();
                    
                    while (it.hasNext() ){
                        PDPage originalPage = pdf.getDocumentCatalog().getPages().get(i);
                        PDPage newPage = it.next();

                        // Brings the engine's page images, which are sized at the raster
                        // resolution, down to 72 pixels per inch; 150 dpi gives 0.48.
                        float scaleX = (float)(72.0/rasterizeDpi);
                        float scaleY = scaleX;

                        System.out.println("scaleX="+scaleX+", scaleY="+scaleY);
                        shrinkPage(newPage, pageDoc, compressionQuality, scaleX, scaleY);
                        outputPdf.addPage(newPage);
                    }
                    
                } else {
                    Iterator<PDPage> it = pageDoc.getDocumentCatalog().getPages().iterator();
                
                    
                    // Stripping the images leaves only the engine's text layer, so the original
                    // page's own imagery stays visible under it.
                    while ( it.hasNext() ){
                        stripImages(it.next().getResources(), pageDoc);
                    }
                    Overlay overlay = new Overlay();
                    overlay.setOverlayPosition(Overlay.Position.FOREGROUND);
                    overlay.setInputPDF(pdf);
                    Map<Integer,PDDocument> m = new HashMap<Integer,PDDocument>();
                    // The key is i+1, counting pages from one, while i counts pages from zero.
                    m.put(i+1, pageDoc);
                    overlay.overlayPages(m);
                    
                }

            } else {
                
                // The mode is set only when one was chosen, so the engine otherwise keeps its own
                // default; only this hOCR path passes it on.
                if (segmentationMode != null){
                    tess.setSegmentationMode(segmentationMode);
                }
                HOCRDocument doc = tess.getHOCRDocument();
                addText(doc, i);
            }
            tiff.delete();
            listener.update(i, completed);
            
        }
        
        // Copies every page after endPage unchanged, so the rebuilt document keeps the pages
        // outside the OCR range.
        if ( isUseTesseractPDFOutput() && !overlayTesseractPDF ){
            
            int currPage=0;
            Iterator<PDPage> it = pdf.getDocumentCatalog().getPages().iterator();
            while ( it.hasNext() ){
                PDPage next = it.next();
                if ( currPage > endPage ){
                    outputPdf.addPage(next);
                }
                currPage++;
            }
        }
        // Runs only when the loop completes; when a page throws, deleteOnExit covers the temporary
        // files.
        clearCache();
        
        
        
    }
    
    /**
     * Maps hOCR pixel boxes onto page `page` (zero-based) of the loaded document and writes each
     * word as invisible text stretched to fill its box. Parse and I/O failures are rethrown as
     * RuntimeException, while a failure on a single word is logged and skipped.
     */
    public void addText(HOCRDocument doc, int page){
        PDPageContentStream contentStream = null;
        PDPage p = null;
        try {

            
            // First, find the dimensions of the page. HOCR documents start in the upper-left corner
            // which is the opposite of PDF... we'll need to offset.
            List<HOCRDocument.OCRElement> hpages = doc.findElements(new Object(){
                // Used as the match criterion for findElements: this equals accepts any OCRPage
                // element and nothing else.
                @Override
                public boolean equals(Object o){
                    if ( o instanceof HOCRDocument.OCRPage){
                        return true;
                    }
                    return false;
                }
            });
            if ( hpages.isEmpty() ){
                throw new RuntimeException("The HOCRDocument didn't contain a page");
            }
            
            Rectangle2D pageBounds = hpages.get(0).getBBox().getBounds2D();
            if ( TesseractWrapper.test ) System.out.println("Page bounds: "+pageBounds);
            
            p = pdf.getPage(page);
            PDRectangle cropBox = p.getCropBox();
            int rotation = p.getRotation();
            if ( TesseractWrapper.test ) System.out.println("Rotation: "+rotation);
            
            
            // Points per hOCR pixel, taken from the widths; a 612-point crop box over a 2550-pixel
            // page gives 0.24.
            double scale = cropBox.getWidth()/pageBounds.getWidth();
            if ( TesseractWrapper.test ){
                System.out.println("Scale X is "+scale);
                System.out.println("Scale Y is "+cropBox.getHeight()/pageBounds.getHeight());
            }
            
            
            
            boolean rotated = false;
            // If the width and page bounds have different orientation we're working with a rotated document.
            if ( (cropBox.getWidth()-cropBox.getHeight())*(pageBounds.getWidth()-pageBounds.getHeight())<0){
                scale = cropBox.getWidth()/pageBounds.getHeight();
                if ( TesseractWrapper.test ) System.out.println("Scale is: "+scale+" and it is rotated");
                rotated = true;
            }
            if (TesseractWrapper.test  ) {
            }
            
            
            
            
            
            
            // Zero alpha for both fill and stroke makes the text invisible while leaving it
            // searchable and selectable.
            PDExtendedGraphicsState gs = new PDExtendedGraphicsState();
            gs.setNonStrokingAlphaConstant(0f);
            gs.setStrokingAlphaConstant(0f);
            HashSet<String> gsNames = new HashSet<String>();
            String gsName = "Gs1";
            int gsIndex = 1;
            for ( COSName state : p.getResources().getExtGStateNames() ){
                gsNames.add(state.getName());
            }
            while ( gsNames.contains(gsName) ){
                gsName = "Gs"+(++gsIndex);
            }
                    
            
            // APPEND puts the text after the existing content, and the save/restore pair keeps the
            // rotation and transparency from affecting anything appended later.
            contentStream = new PDPageContentStream(pdf, p, PDPageContentStream.AppendMode.APPEND, true);
            
            contentStream.saveGraphicsState();
            
            
            if ( rotated ){
                // Only a rotation of exactly 270 takes this matrix; every other rotation value, 90
                // included, takes the other one.
                if ( rotation == 270 ){
                    // Rotate 90 degrees right
                    contentStream.concatenate2CTM(0, -1, 1, 0, 0, cropBox.getHeight());
                } else {
                    // Rotate 90 degrees left
                    contentStream.concatenate2CTM(0, 1, -1, 0, cropBox.getWidth(), 0);

                }
            }
            
            // The font size stays at 1 and setTextScaling does all the sizing, so one font setting
            // serves every word.
            PDType1Font font = PDType1Font.HELVETICA;
            
            contentStream.setGraphicsStateParameters(gs);
            List<HOCRDocument.OCRWord> words = doc.findWordsInShape(pageBounds);
            
            if ( TesseractWrapper.test ) System.out.println("Num words: "+(words.size()));
            
            
            
            for ( HOCRDocument.OCRWord word : words ){
                
                try {
                    
                    // Empty words are skipped before any text object is opened.
                    if ( word.toString().length() == 0 ){
                        continue;
                    }
                    
                    double height = 0;
                    Rectangle bbox = word.getBBox();
                    if ( !rotated ){

                        height = bbox.height*scale;

                    } else {
                        
                        height = bbox.height*scale;
                    }
                    contentStream.beginText();
                    try {
                        contentStream.setFont( font, 1.0f);
                        contentStream.setStrokingColor(new Color(10,10,10,255));

                        contentStream.setNonStrokingColor(new Color(10,10,10,255));
                        
                        contentStream.setStrokingColor(Color.red);
                        contentStream.setNonStrokingColor(Color.black);
                        
                        // The width is in thousandths of the font size, which is why the x-scale
                        // multiplies by 1000. For a 200-pixel box, scale 0.24 and a width of 2000
                        // units, sw = 24, and the drawn width is 2000/1000*24 = 48 points.
                        float width = font.getStringWidth(word.toString());
                        
                        
                        if ( !rotated ){
                            
                            double sw = (double)bbox.width/width*scale*1000;
                            double sh = height;
                            float sx = (float)(bbox.x*scale)+cropBox.getLowerLeftX();
                            // Flips hOCR's top-left origin to PDF's bottom-left and puts the
                            // baseline at the box's bottom edge. With y=100, a 40-pixel height and
                            // scale 0.24: 792 - (24 + 9.6) = 758.4, plus the crop box offset.
                            float sy = cropBox.getHeight()-(float)(bbox.y*scale+height)+cropBox.getLowerLeftY(); 
                            contentStream.setTextScaling(sw, sh, sx, sy);
                            

                        } else {
                            float fix = 2.0f/(float)scale;
                            if ( rotation == 270 ) {
                                fix = fix/1.5f;
                            }
                            fix = 1.0f;
                            // After the 90-degree matrix, the hOCR vertical axis runs along the
                            // crop box width, so the flip subtracts from the width instead of the
                            // height.
                            contentStream.setTextScaling((double)fix*bbox.width/width*scale*1000, fix*height, (float)(bbox.x*scale*fix)+cropBox.getLowerLeftX(), cropBox.getWidth()-(float)(bbox.y*scale*fix+height*fix)+cropBox.getLowerLeftY());
                            
                        }
                        
                        
                        // Replace curly quotes, dashes and ligatures with plain ASCII equivalents.
                        String s = word.toString();
                        // The 0x91–0x96 characters are the Windows-1252 quote and dash code
                        // points, which sometimes arrive as C1 controls, so they are folded along
                        // with their Unicode forms.
                        s = s.replace('\u0091','\'');
                        s = s.replace('\u2018','\'');
                        s = s.replace('\u0092','\'');
                        s = s.replace('\u2019','\'');
                        s = s.replace('\u0093','"');
                        s = s.replace('\u0094','"');
                        s = s.replace('\u201c','"');
                        s = s.replace('\u201d','"');
                        s = s.replace('\u2013','-');
                        s = s.replace('\u0096','-');
                        
                        // The ligatures and their replacements are paired by position, so both
                        // must keep the same length and order; expanding them leaves plain letters
                        // in the searchable text.
                        String blacklist = "\ufb00\ufb01\ufb02\ufb03\ufb04";
                        String[] replacements = new String[] {"ff", "fi", "fl", "ffi", "ffl"};
                        
                        int blacklistPos = 0;
                        for ( char c : blacklist.toCharArray() ){
                            s = s.replace(String.valueOf(c), replacements[blacklistPos++]);
                        }
                        
                        
                        contentStream.drawString(s);
                        
                        if (TesseractWrapper.test   ){
                            System.out.println("Writing string " + s);
                        }

                    } finally {
                        // Closing in finally ends every text object that was begun, even when
                        // scaling or drawing throws, so the next word starts outside a text block.
                        contentStream.endText();
                    }
                    
                } catch ( Exception ex){
                    System.err.println("Failed to write word to pdf: "+word);
                    ex.printStackTrace(System.err);
                }

            }
            contentStream.restoreGraphicsState();
            
            contentStream.close();
            
        } catch ( SAXException ex ){
            ex.printStackTrace();
            throw new RuntimeException(ex.getMessage());
        } catch ( IOException ex ){
            ex.printStackTrace();
            throw new RuntimeException(ex.getMessage());
        } finally {
            try {
                if ( contentStream != null ){
                    contentStream.close();
                }
                
            } catch ( Exception e){}
            
        }
    }
    
    
    /**
     * Turns on diagnostic printing and loads the document at 150 dpi, then saves it without
     * calling runOCR, so the written file is the loaded document with no text added.
     */
    public static void main(String[] args) throws IOException, Exception {
        
        TesseractWrapper.test = true;
        String file = "/Users/jdoe/Projects/ocr-app/test/problem_pdfs/Test for OCR X.pdf";
        PDFClownSearchablePDF sp = new PDFClownSearchablePDF(new File(file), "eng", 150);
        
        sp.save(new File(file+".searchable.pdf"));
    }
 
}
