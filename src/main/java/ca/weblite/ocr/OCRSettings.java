/*
 * Holds the options an OCR job reads: language, output mode and naming, overwrite rules, repair,
 * wrapping, input DPI, output image quality, orientation detection and output location. Most
 * setters return this so calls can be chained, while the setX setters and saveInSameDir(boolean)
 * return nothing. importSettings copies every field from another instance, and toString prints
 * each field on its own line.
 */
package ca.weblite.ocr;

public class OCRSettings {

    /**
     * OCRJob compares this against 0.90: above it, output images are lossless; at or below it,
     * they are JPEG at this quality.
     */
    public float getOutputImageQuality() {
        return outputImageQuality;
    }

    public void setOutputImageQuality(float outputImageQuality) {
        this.outputImageQuality = outputImageQuality;
    }

    /**
     * Governs both the pre-OCR repair of PDF input and the post-OCR repair of searchable-PDF
     * output, when the platform supports repair.
     */
    public boolean isRepairOutput() {
        return repairOutput;
    }

    public void setRepairOutput(boolean repairOutput) {
        this.repairOutput = repairOutput;
    }
    

    /**
     * Passed to Tesseract in text mode to control line wrapping of the extracted text.
     */
    public boolean isHardWrap() {
        return hardWrap;
    }

    public void setHardWrap(boolean hardWrap) {
        this.hardWrap = hardWrap;
    }

    public static enum OutputMode {
        SEARCHABLE_PDF,
        TEXT;
    }
    
    /**
     * Resolution used when rendering pages for OCR: 150 DPI for Low, 300 for High.
     */
    public static enum InputQuality {
        Low(150),
        High(300);
           public int getDpi(){
               return dpi;
           } ;
           
           private final int dpi;
           InputQuality(int dpi){
               this.dpi = dpi;
           }
        ;
    }
    /**
     * Tesseract language code passed to every OCR path.
     */
    private String language = "eng";
    private OutputMode outputMode = OutputMode.TEXT;
    /**
     * Applies only to searchable-PDF output of inputs whose names end in .pdf; the output path is
     * then the input itself.
     */
    private boolean overwriteOriginal = false;
    /**
     * When false, OCRJob numbers output names to avoid existing files; when true, it reuses the
     * first derived name.
     */
    private boolean overwriteTarget = false;
    
    private boolean repairOutput=true;
    
    /**
     * Each suffix replaces the input's last extension: scan.pdf becomes scan.searchable.pdf or
     * scan.txt.
     */
    private String searchablePDFSuffix = ".searchable.pdf";
    private String textSuffix = ".txt";
    
    private boolean hardWrap=false;
    
    private InputQuality inputQuality = InputQuality.High;
    
    private float outputImageQuality = 0.7f;
    
    private boolean autoDetectOrientation = true;
    
    /**
     * When true, output goes beside each input instead of into the job's output folder.
     */
    private boolean saveInSameDir = false;
    
    public OCRSettings outputMode(OutputMode mode){
        this.outputMode = mode;
        return this;
    }
    
    public OutputMode outputMode(){
        return outputMode;
    }
    
    public boolean saveInSameDir(){
        return this.saveInSameDir;
    }
    
    public void saveInSameDir(boolean sameDir){
        this.saveInSameDir = sameDir;
    }
    
    public OCRSettings language(String lang){
        this.language = lang;
        return this;
    }
    
    public String language(){
        return this.language;
    }
    
    public OCRSettings overwriteOriginal(boolean overwrite){
        this.overwriteOriginal = overwrite;
        return this;
    }
    
    public boolean overwriteOriginal(){
        return overwriteOriginal;
    }
    
    public OCRSettings overwriteTarget(boolean overwrite){
        this.overwriteTarget = overwrite;
        return this;
    }
    
    public boolean overwriteTarget(){
        return overwriteTarget;
    }
    
    public OCRSettings searchablePDFSuffix(String suffix){
        this.searchablePDFSuffix = suffix;
        return this;
    }
    
    public String searchablePDFSuffix(){
        return searchablePDFSuffix;
    }
    
    public OCRSettings textSuffix(String suffix){
        this.textSuffix = suffix;
        return this;
    }
    
    public String textSuffix(){
        return textSuffix;
    }
    
    public InputQuality inputQuality(){
        return this.inputQuality;
    }
    
    public OCRSettings inputQuality(InputQuality q){
        this.inputQuality = q;
        return this;
    }
    
    public OCRSettings autoDetectOrientation(boolean detect){
        this.autoDetectOrientation = detect;
        return this;
    }
    
    public boolean autoDetectOrientation(){
        return this.autoDetectOrientation;
    }
    
    /**
     * Copies all twelve fields, so new settings can be applied to an object a job already holds
     * without replacing that reference.
     */
    public void importSettings(OCRSettings settings){
        this.language = settings.language;
        this.outputMode = settings.outputMode;
        this.overwriteOriginal = settings.overwriteOriginal;
        this.overwriteTarget = settings.overwriteTarget;
        this.searchablePDFSuffix = settings.searchablePDFSuffix;
        this.textSuffix = settings.textSuffix;
        this.repairOutput = settings.repairOutput;
        this.hardWrap = settings.hardWrap;
        this.inputQuality = settings.inputQuality;
        this.autoDetectOrientation = settings.autoDetectOrientation;
        this.saveInSameDir = settings.saveInSameDir;
        this.outputImageQuality = settings.outputImageQuality;
    }
    
    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        
        sb.append("OCRSettings {\n")
                .append("lang=").append(language).append("\n")
                .append("outputMode=").append(outputMode).append("\n")
                .append("overwriteOriginal=").append(overwriteOriginal).append("\n")
                .append("overwriteTarget=").append(overwriteTarget).append("\n")
                .append("searchablePDFSuffix=").append(searchablePDFSuffix).append("\n")
                .append("textSuffix=").append(textSuffix).append("\n")
                .append("repairOutput=").append(repairOutput).append("\n")
                .append("hardWrap=").append(hardWrap).append("\n")
                .append("inputQuality=").append(inputQuality).append("\n")
                .append("autoDetectOrientation=").append(autoDetectOrientation).append("\n")
                .append("saveInSameDir=").append(saveInSameDir).append("\n")
                .append("outputImageQuality=").append(outputImageQuality).append("\n")
                .append("}");
        
        
        return sb.toString();
    }
        
        
}
