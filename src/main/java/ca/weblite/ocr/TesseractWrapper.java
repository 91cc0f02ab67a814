package ca.weblite.ocr;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class acts as a wrapper for Tesseract OCR program.
 * This class lets you specify an input source as either
 * a String path, in which case the source is a file, or
 * as an Image object.
 * 
 * <p>Instances are created through the {@link Factory} set with
 * {@link #setFactory}.</p>
 */
public abstract class TesseractWrapper {
    
    /**
     * Null leaves the engine's own default; PDFClownSearchablePDF only sets a mode when it has
     * one.
     */
    private SegmentationMode segmentationMode = null;
    
    public static enum SegmentationMode {
        OSDOnly,
        AutoPlusOSD,
        Auto,
        Col,
        Block,
        Line,
        Word,
        Char
    }
    
    public void setSegmentationMode(SegmentationMode mode){
        segmentationMode =mode;
    }
    public SegmentationMode getSegmentationMode(){
        return segmentationMode;
    }
    
    public static abstract class Factory {
        public abstract TesseractWrapper newTesseractWrapper(Image image, String lang);
        public abstract TesseractWrapper newTesseractWrapper(String imagePath, String lang);
    }
    
    
    
    /**
     * Null until setFactory is called. SearchablePDF.runOCR calls getFactory() without checking,
     * so it must be set first.
     */
    private static Factory factory;
    
    public static Factory getFactory(){
        return factory;
    }
    
    public static void setFactory(Factory f){
        factory = f;
    }
    
    
    /**
     * A global switch for diagnostic printing that applies to every instance and to
     * PDFClownSearchablePDF.
     */
    public static boolean test = false;
    boolean outputHOCR = false;
    
    
    String lang;
    String inputImagePath;
    String outputFilePath;

    private String lineSeparator = "\n";
    
    Image inputImage;
    private boolean hardWrap = true;

    public TesseractWrapper(Image inputImage, String lang) {
        this.lang = lang;
        this.inputImage = inputImage;
    }


    public void setLineSeparator(String sep){
        this.lineSeparator = sep;
    }
    
    public String getLineSeparator(){
        return lineSeparator;
    }
   
    
    /**
     * Creates a new instance of a Tesseract wrapper that reads its input from a file.
     * 
     * @param inputImagePath The path to the image to OCR.
     * @param lang The language code to use for OCRing in this instance.
     */
    public TesseractWrapper(String inputImagePath, String lang){
        this.lang = lang;
        this.inputImagePath = inputImagePath;
    }

    
    public void setOutputHOCR(boolean b){
        this.outputHOCR = b;
    }
    
    public boolean isOutputHOCR(){
        return outputHOCR;
    }
    
    
    /**
     * The base class has no PDF output. PDFClownSearchablePDF calls this when
     * useTesseractPDFOutput is true, which is its default, and SearchablePDF always does, so both
     * need a subclass that overrides this.
     */
    public void setOutputPDF(boolean b){
        throw new UnsupportedOperationException("Not supported");
    }
    
    public boolean isOutputPDF(){
        return false;
    }

    
    
    
    public abstract String getText() throws IOException ;
    
    
    
    
    
    
    public abstract Object getOutput() throws IOException ;
    
    public abstract File getPDFOutput() throws IOException;
    
    /**
     * Sets the language code used for OCRing.
     * For example "eng" will use English as the language.
     * 
     * @param lang The language code.
     */
    public void setLang(String lang){
        this.lang = lang;
        
        
    }
    
    
    public String getLang(){
        return this.lang;
    }
    
    /**
     * Sets the input image for OCRing.  Clears any input image path
     * that was set before.
     * 
     * @param im The image to OCR.
     */
    public void setInputImage(Image im){
        // Compared by reference. Image and path are mutually exclusive, so setting a different
        // image drops the path.
        if ( im != inputImage ){
            if ( this.inputImagePath != null ){
                inputImagePath = null;
            }
            inputImage = im;
        } 
        
    }
    
    
    public Image getInputImage(){
        return this.inputImage;
    }
    
    
    public String getInputImagePath(){
        return inputImagePath;
    }
    
    
    
    /**
     * Sets the input image to use for OCRing.  The {@code path} argument
     * must be a file in the local file system.  Clears any input image
     * that was set before.
     * 
     * @param path The path to the file to OCR.
     */
    public void setInputImagePath(String path){
        // A null-safe equality check; setting the same path again is a no-op and keeps any image.
        if ( path == null ? inputImagePath == null : path.equals(this.inputImagePath) ) return;
        if ( this.inputImage != null ){
            inputImage = null;
        }
        this.inputImagePath = path;
     
    }

    public boolean isHardWrap() {
        return hardWrap;
    }

    public void setHardWrap(boolean hardWrap) {
        this.hardWrap = hardWrap;
    }

    
    
    public HOCRDocument getHOCRDocument() throws IOException {
        boolean isHOCR = isOutputHOCR();
        // hOCR is forced only for this call; the caller's previous setting is restored afterwards.
        setOutputHOCR(true);
        
        String text;
        try {
            text = getText();
        } finally {
            setOutputHOCR(isHOCR);
        }
        StringBuffer resultString = new StringBuffer();
        try {

            // Escapes < and > inside each ocrx_word span so the word text cannot break the markup
            // when parsed. Only single-quoted class attributes match, and quoteReplacement keeps $
            // and \ in the text literal.
            Pattern regex = Pattern.compile("(<span [^>]*class='ocrx_word'[^>]*>)(.*?)(</span>)");
            Matcher regexMatcher = regex.matcher(text);
            while (regexMatcher.find()) {
                regexMatcher.appendReplacement(resultString,  Matcher.quoteReplacement(regexMatcher.group(1)+regexMatcher.group(2).replace("<", "&lt;").replace(">","&gt;")+regexMatcher.group(3)));
            }
            regexMatcher.appendTail(resultString);
            
        } catch (Exception ex){
            // On any failure the unmodified output is parsed instead.
            resultString = new StringBuffer(text);
        }
        return new HOCRDocument(resultString.toString());
    }
    
   
    
}
