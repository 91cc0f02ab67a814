/*
 * Runs the Tesseract command-line program as a child process and turns its output into either
 * plain or hOCR text or a PDF file. A Factory builds wrappers from an in-memory image or an image
 * path and copies its default config options into each one, while setters such as setOutputPDF,
 * setOutputHOCR and setSegmentationMode turn into entries in the configOptions map. getOutput
 * writes an in-memory image to a TIFF when needed, writes the option map to a temporary config
 * file passed as the last argument, runs the command and waits for it. It then returns the PDF
 * file Tesseract made or the text read back from its output file. Changing any option drops the
 * cached config file, so the next run writes the current map again.
 */
package ca.weblite.ocr;

import ca.weblite.util.StreamGobbler;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import javax.imageio.ImageIO;
import javax.imageio.spi.IIORegistry;

import uk.co.mmscomputing.imageio.tiff.TIFFImageReaderSpi;
import uk.co.mmscomputing.imageio.tiff.TIFFImageWriterSpi;

/**
 * Wrapper for the Tesseract OCR engine command line tool.
 */
public class TesseractWrapperCLI extends TesseractWrapper {
    
    static {
        // Ensure that we can read TIFF files
        IIORegistry registry = IIORegistry.getDefaultInstance();
        // Registering these providers is what lets ImageIO.write in getOutput accept the "tiff"
        // format name for in-memory images.
        registry.registerServiceProvider( new TIFFImageReaderSpi() );
        registry.registerServiceProvider( new TIFFImageWriterSpi() );
    }
    
    public static class Factory extends TesseractWrapper.Factory {
        private Map<String,String> defaultConfigOptions;
        
        @Override
        public TesseractWrapper newTesseractWrapper(Image inputImage, String lang){
            TesseractWrapperCLI out = new TesseractWrapperCLI(inputImage, lang);
            // The defaults are copied once, at creation, so later edits to the factory's map do
            // not reach wrappers already built; the wrapper's own setters may then override single
            // keys.
            out.configOptions.putAll(getDefaultConfigOptions());
            return out;
            
        }
        
        @Override
        public TesseractWrapper newTesseractWrapper(String inputImagePath, String lang){
            TesseractWrapperCLI out = new TesseractWrapperCLI(inputImagePath, lang);
            out.configOptions.putAll(getDefaultConfigOptions());
            return out;
        }
        
        
        /**
         * Sets a default config option for this factory.
         * See also removeDefaultConfigOption
         * @param key
         * @param value 
         */
        public void setDefaultConfigOption(String key, String value){
            this.getDefaultConfigOptions().put(key, value);
        }
        
        /**
         * Removes a config option from the default list of this factory.
         * See also setDefaultConfigOption
         * @param key 
         */
        public void removeDefaultConfigOption(String key){
            this.getDefaultConfigOptions().remove(key);
        }
        
        /**
         * Created lazily, so setDefaultConfigOption and removeDefaultConfigOption work before any
         * default exists; the live map is returned, so edits made through it change the defaults
         * for every wrapper built afterwards.
         */
        public Map<String,String> getDefaultConfigOptions(){
            if ( defaultConfigOptions == null ){
                defaultConfigOptions = new HashMap<String,String>();
            }
            return this.defaultConfigOptions;
        }
        
        
    }
    
    private String tesseractCMD;
    
    /**
     * Sets the tesseact CMD to run.  i.e. should include fully qualified
     * path.  If not set, the TESSERACT_PATH system property is used,
     * or "tesseract" if that property is not set.
     */
    public void setTesseractCMD(String cmd){
        this.tesseractCMD = cmd;
       
    }
    
    /**
     * Gets the tesseract CMD to run.
     * @return 
     */
    public String getTesseractCMD(){
        // Resolved lazily from the TESSERACT_PATH property, or "tesseract" if that is unset. A bare
        // name is left to the system's search path; a path must exist.
        if ( tesseractCMD == null ){
            tesseractCMD = System.getProperty("TESSERACT_PATH","tesseract");
            File f = new File(tesseractCMD);
            // getParent is null for a bare name such as "tesseract", which is then left for the
            // system search path to resolve; only a value with a directory part is checked for
            // existence here.
            if ( f.getParent() != null && !f.exists() ){
                throw new RuntimeException("Tesseract cannot be found.  Path specified was "+tesseractCMD);
            }
        }
        return tesseractCMD;
    }
    
    /**
     * An empty array makes getOutput call exec without an environment, so the child inherits the
     * JVM's environment.
     */
    private String[] tesseractENV = new String[0];
    
    /**
     * Sets the environment variables to be used for the 
     * executing the tesseract command.  If you don't set this 
     * then the VM's env params will be used. 
     * @param env 
     */
    
    public void setTesseractENV(String[] env){
        this.tesseractENV = env;
        
    }
    
    /**
     * Gets the environment variables that will be used for the 
     * tesseract command.
     * @return 
     */
    public String[] getTesseractENV(){
        return tesseractENV;
    }

    /**
     * The map is the one source for isOutputPDF and isOutputHOCR; configFile caches the map as
     * written to disk and is null whenever the map has changed since.
     */
    Map<String,String> configOptions = new HashMap<String,String>();
    File configFile;
    /**
     * 
     * @param inputImage
     * @param lang 
     */
    public TesseractWrapperCLI(Image inputImage, String lang) {
        super(inputImage, lang);
        
    }
    
    /**
     * The file is written on first use after any change; an IOException is rethrown unchecked so
     * getCommand need not declare it.
     */
    private File getConfigFile(){
        if ( configFile == null ){
            try {
                configFile = createConfigFile(configOptions);
            } catch (IOException ioe) {
                ioe.printStackTrace(System.err);
                throw new RuntimeException(ioe.getMessage());
            }
        }
        return configFile;
        
    }
    
    private void setConfigFile(File f){
        configFile = f;
    }
    
    

    /**
     * 
     * @param inputImagePath
     * @param lang 
     */
    public TesseractWrapperCLI(String inputImagePath, String lang) {
        super(inputImagePath, lang);
    }
    
    /**
     * A null value for a present key removes it; a null value for an absent key does nothing,
     * since curr and value are then both null. Any real change deletes and forgets the cached
     * file, while re-setting the same value keeps it, so calling
     * setConfigOption("tessedit_create_pdf", "1") twice still writes the file only once.
     */
    public void setConfigOption(String key, String value){
        if ( value == null && configOptions.containsKey(key)){
            configOptions.remove(key);
            if ( configFile != null ){
                configFile.delete();
            }
            configFile = null;
            return;
        }
        String curr = configOptions.get(key);
        if ( curr == null ? value != null : !curr.equals(value)){
            
            configOptions.put(key, value);
            if ( configFile != null ){
                configFile.delete();
            }
            configFile = null;
        }
    }
    
    public String getConfigOption(String key){
        return this.configOptions.get(key);
    }
    
    @Override
    public void setOutputHOCR(boolean b) {
        if ( b ){
            this.setConfigOption("tessedit_create_hocr", "TRUE");
        } else {
            this.setConfigOption("tessedit_create_hocr", "FALSE");
        }
        super.setOutputHOCR(b); 
    }
    
    @Override
    public boolean isOutputHOCR(){
        // The match is exact and case-sensitive, so only the "TRUE" written by setOutputHOCR
        // counts as on.
        String hocr = configOptions.get("tessedit_create_hocr");
        return "TRUE".equals(hocr);
    }
    
    @Override
    public void setOutputPDF(boolean b) {
        if ( b ){ 
            // PDF output uses "1" and "0", unlike the "TRUE" and "FALSE" used for hOCR, and
            // isOutputPDF only recognises "1".
            this.setConfigOption("tessedit_create_pdf", "1");
            
        } else {
            this.setConfigOption("tessedit_create_pdf", "0");
        }
        super.setOutputHOCR(b);
    }
    
    @Override
    public boolean isOutputPDF(){
        return "1".equals(configOptions.get("tessedit_create_pdf"));
    }
    
    private String quote_shell(String cmd){
        // Wraps the string in single quotes and turns each embedded quote into the sequence quote,
        // backslash, quote, quote, so a POSIX shell reads it literally; for example it's becomes
        // 'it'\''s'.
        return "'"+cmd.replace("'", "'\\''")+"'";
    }
    
    @Override
    public void setSegmentationMode(TesseractWrapper.SegmentationMode mode){
        super.setSegmentationMode(mode);
        // With PDF output on, or with no mode, the segmentation key is removed and Tesseract falls
        // back to its own default; otherwise the constant's position in the enum is the number
        // written to the config file.
        if ( mode == null || isOutputPDF() ){
            this.setConfigOption("tessedit_pageseg_mode", null);
        } else {
            this.setConfigOption("tessedit_pageseg_mode", String.valueOf(mode.ordinal()));
        }
    }
    
    
    /**
     * The arguments go to exec as an array, so no shell parses them. outputFilePath is a base name
     * to which Tesseract adds its own extension, which getOutput relies on when it looks for the
     * result.
     */
    protected String[] getCommand(){
        String[] out;
        // The config file argument is added only when at least one option is set; calling
        // getConfigFile here may create the temporary file.
        if ( configOptions != null && !configOptions.isEmpty() ){
            out = new String[]{
                getTesseractCMD(),
                this.inputImagePath,
                this.outputFilePath,
                "-l",
                lang,
                getConfigFile().getPath()

            };
        } else {
            out = new String[]{
                getTesseractCMD(),
                this.inputImagePath,
                this.outputFilePath,
                "-l",
                lang

            };
        }
        return out;
    }
    
    
    private static File createConfigFile(Map<String,String> options) throws IOException {
        File f = File.createTempFile("tesseract-config", ".conf");
        f.deleteOnExit();
        writeConfigFile(f, options);
        return f;
        
    }
    
    private static void writeConfigFile(File f, Map<String,String> options) throws IOException {
        String sep = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder();
        for ( Map.Entry<String,String> e : options.entrySet() ){
            // Each option becomes one "key value" line, the layout Tesseract reads from a config
            // file.
            sb.append(e.getKey()).append(" ").append(e.getValue()).append(sep);
        }
        BufferedWriter out = new BufferedWriter(new FileWriter(f));
        out.write(sb.toString());
        out.close();
    }
    
    /**
     * Gets the OCR Text of the image.
     * @return
     * @throws IOException 
     */
    @Override
    public String getText() throws IOException {
        
        // Text and PDF modes exclude each other: text can only be read while the PDF option is
        // off.
        if ( isOutputPDF() ){
            throw new IllegalStateException("Cannot get text with pdf output option");
        }
        return (String)getOutput();
        
    }
    
    
    /**
     * Gets the PDF version of the image containing the OCR output.
     * @return
     * @throws IOException 
     */
    @Override
    public File getPDFOutput() throws IOException {
        if ( isOutputPDF() ){
            return (File)getOutput();
        } else {
            throw new IllegalStateException("Cannot output PDF if outputPDF option is off");
        }
    }
    
    @Override
    public Object getOutput() throws IOException {
        
        // This temporary file only reserves a unique base name; Tesseract writes its result beside
        // it with an extra extension such as ".txt" or ".pdf".
        File outFile = File.createTempFile("tesseract-out", ".txt");
        this.outputFilePath = outFile.getPath();
        
        File inFile = null;
        // Image input is written to a TIFF, and inputImagePath points at it until it is deleted.
        if ( inputImagePath == null ){
            inFile = File.createTempFile("tesseract-in", ".tif");
            inFile.deleteOnExit();
            // The canvas is filled white before the image is drawn, so transparent source pixels
            // come out white in the TIFF.
            BufferedImage im = new BufferedImage(inputImage.getWidth(null), inputImage.getHeight(null), BufferedImage.TYPE_INT_ARGB);
            Graphics g = im.getGraphics();
            try {
                g.setColor(Color.white);
                g.fillRect(0, 0, inputImage.getWidth(null), inputImage.getHeight(null));
                
                g.drawImage(inputImage, 0, 0, null);
            } finally {
                g.dispose();
            }
            ImageIO.write(im, "tiff", inFile);
            inputImagePath = inFile.getPath();
        }
        
       
            
        
        String[] env = this.getTesseractENV();
        System.out.println("Environment: "+ Arrays.toString(env));
        System.out.println("About to call tesseract "+Arrays.toString(getCommand()) );
        for ( int i=0; i<getCommand().length; i++){
            System.out.println("[i]"+getCommand()[i]);
        }
        if ( test ){
            System.out.println("Starting tesseract");
        }
        Process p = null;
        // When an environment is set it replaces the inherited one entirely, so it must hold every
        // variable Tesseract needs.
        if ( env.length > 0 ){
            System.out.println("Running command with env");
            for ( int i=0; i<env.length; i++){
                System.out.println("Env: "+env[i]);
            }
            System.out.println("Running tesseract with environment");
            for ( int i=0; i<env.length; i++){
                System.out.println(env[i]);
            }
            p = Runtime.getRuntime().exec(getCommand(), env);
        } else {
            System.out.println("Running command without env");
            p = Runtime.getRuntime().exec(getCommand());
        }
        
        
        // Standard error and standard output are drained on their own threads before waitFor, so
        // the child cannot block on a full pipe buffer.
        StreamGobbler g1 = new StreamGobbler(p.getErrorStream(), "error");
        StreamGobbler g2 = new StreamGobbler(p.getInputStream(), "output");
        g1.start();
        g2.start();
        try {
            int resultCode = p.waitFor();
            // A nonzero exit code and an interrupted wait are both reported as IOException, so
            // callers handle a single failure type.
            if ( resultCode != 0 ){
                throw new IOException("Tesseract failed with result code "+resultCode);
            }
        } catch (InterruptedException ex) {
            throw new IOException("Failed to run tesseract: "+ex.getMessage());
        }
        
        if ( test ){
            System.out.println("Ending tesseract");
        }
        if (isOutputPDF()){
            // The PDF file is returned without checking that it exists; SearchablePDF.runOCR
            // performs that check before loading it.
            return new File(outFile.getPath()+".pdf");
        } else {
            
            
            File outFile2;
            if ( isOutputHOCR() ){
                // The hOCR result may carry either extension, so the ".html" name is tried first
                // and ".hocr" used when it is absent.
                outFile2 = new File(outFile.getPath()+".html");
                if ( !outFile2.exists() ){
                    outFile2 = new File(outFile.getPath()+".hocr");
                }
            } else {
                outFile2 = new File(outFile.getPath()+".txt");
            }
            outFile.delete();
            outFile = outFile2;

            Scanner scanner = new Scanner(outFile, "UTF-8");

            StringBuilder text = new StringBuilder();
            String sep = System.getProperty("line.separator");
            // With hard wrap every line break is kept, with a separator between lines but none
            // after the last one. Otherwise lines are joined directly and only a blank line
            // becomes a double separator: lines "a", "b", "", "c" give "ab", two separators, then
            // "c".
            if ( isHardWrap() ){
                while ( scanner.hasNextLine() ){
                    String line = scanner.nextLine();
                    text.append(line);
                    if ( scanner.hasNextLine() ){
                        text.append(sep);
                    }
                }
            } else {
                while ( scanner.hasNextLine() ){
                    String line = scanner.nextLine();
                    text.append(line);
                    if ( line.trim().length() == 0 && scanner.hasNextLine() ){
                        text.append(sep).append(sep);
                    }
                }
            }

            
            // Trimming removes the leading and trailing whitespace left by blank lines at either
            // end of Tesseract's output.
            String out = text.toString().trim();
            
            scanner.close();
            outFile.delete();
            // Only a TIFF this method wrote itself is deleted; an image path given by the caller
            // is left untouched.
            if ( inFile != null ){
                inFile.delete();
                // The TIFF is gone, so a later run writes the image out again.
                inputImagePath = null;
            }
            
            // Filter out ligatures
            String blacklist = "\ufb00\ufb01\ufb02\ufb03\ufb04";
            // Each character of blacklist is replaced by the string at the same index here, so the
            // two must keep the same order and length.
            String[] replacements = new String[]{"ff", "fi", "fl", "ffi", "ffl"};
            int blacklistPos = 0;
            for ( char c : blacklist.toCharArray() ){
                out = out.replace(String.valueOf(c), replacements[blacklistPos++]);
            }
            
            
            System.out.println("Converted: "+out);
            return out;
            
        }

        
        
    }
    
    /**
     * Draws "Hello World" on a white canvas and runs getText on it, printing any IOException to
     * standard error.
     */
    public static void main(String[] args){
        String basePath = "/Volumes/PDF OCR XBuild/PDF OCR X.app/Contents/Resources";
        String tessPath = basePath+"/tesseract-ocr";
        String tess = tessPath+"/bin/tesseract";
        String[] env = new String[]{
            "DYLD_LIBRARY_PATH="+tessPath+"/lib:"+basePath+"/lib",
            "TESSDATA_PREFIX="+tessPath+"/share/",
                "LD_LIBRARY_PATH="+tessPath+"/lib:"+basePath+"/lib:$LD_LIBRARY_PATH"
        };
       
        BufferedImage im = new BufferedImage(600, 300, BufferedImage.TYPE_INT_ARGB);
        Graphics g = im.getGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, im.getWidth(), im.getHeight());
        g.setColor(Color.black);
        Font font = new Font("Arial", Font.PLAIN, 50);
        g.setFont(font);
        g.drawString("Hello World", 10, 150);
        
        TesseractWrapperCLI w = new TesseractWrapperCLI(im, "eng");
        
        try {
            w.getText();
        } catch (IOException ioe) {
            ioe.printStackTrace(System.err);
        }
    }
    
}
