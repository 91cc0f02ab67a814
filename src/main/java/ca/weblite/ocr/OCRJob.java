/*
 * Runs OCR over a list of input files and writes either searchable PDFs or plain text files.
 * Progress is reported through java.util.Observable. Each input is wrapped in an inner Item that
 * derives its page range, output path and status from the enclosing job's settings. An Item can
 * run on an executor via submit, or start can drive the items one after another. Setters mark an
 * object changed only when a value really differs, so observers hear of it only when a caller then
 * invokes notifyObservers.
 */
package ca.weblite.ocr;

import ca.weblite.ocr.impl.pdfclown.PDFClownSearchablePDF;
import ca.weblite.util.FileUtil;
import ca.weblite.util.PlatformUtil;
import ca.weblite.util.ScoobyView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Job-level setters only call setChanged; nothing here delivers the change, so a caller must
 * invoke notifyObservers for the job's observers to hear of it.
 */
public class OCRJob extends Observable {
    
    /**
     * Exact, case-sensitive match against five language codes; runOCR uses it to choose which
     * searchable-PDF writer to try first.
     */
    private static boolean isLatinLanguage(String lang){
        String[] matches = {"eng", "fra", "spa", "deu", "ita"};
        return Arrays.asList(matches).contains(lang);
    }
    /**
     * Receives job-wide progress from start: files finished so far, pages done in the current
     * file, and pages done across all files.
     */
    public interface ProgressListener {
        void update(int fileComplete, int pagesCompleteInFile, int pagesCompleteTotal);
    }
    
    /**
     * Lifecycle of an Item; status() also reports CANCELLED whenever the submitted future was
     * cancelled, whatever value is stored.
     */
    public static enum Status {
        PENDING, SUBMITTED, IN_PROGRESS, FAILED, CANCELLED, COMPLETE;
    }
    
    
    /**
     * One input file of the enclosing job. It is both the Runnable handed to an executor and an
     * Observable whose observers see page count, status and message changes.
     */
    public class Item extends Observable implements Runnable {
        private File inputFile;
        private int pagesComplete;
        private File outputFile;
        /**
         * Explicit output given through newItem(input, output); when set, the job's outputFile
         * lookup returns it instead of deriving a name.
         */
        private File forceOutputFile;
        private Status status;
        private String message;
        /**
         * Assigned only by submit, so it stays null for items that start runs directly.
         */
        private Future future;
        /**
         * -1 means not yet counted; numPages fills it lazily.
         */
        private int numPages = -1;
        /**
         * Set by runOCR when runOCRPDFBox succeeds with Tesseract PDF output, which makes run skip
         * the post-OCR repair of the output.
         */
        private boolean skipRepair;
        
        /**
         * Private with no setter, so it stays true, and runOCR therefore always tries runOCRPDFBox
         * first.
         */
        private boolean useTesseractPDFOutput = true;
        
        /**
         * The output is left unset, so outputFile() derives it from the job's settings on first
         * call.
         */
        protected Item(File input){
            pagesComplete = 0;
            status = Status.PENDING;
            inputFile = input;
        }
        
        protected Item(File inputFile, File outputFile){
            this.inputFile = inputFile;
            this.forceOutputFile = outputFile;
            pagesComplete = 0;
            status = Status.PENDING;
        }
        
        /**
         * Null-safe comparison: the item is marked changed only when the text differs, including a
         * switch between null and non-null.
         */
        public Item message(String message){
            if (message == null?this.message != null:!message.equals(this.message)){
                this.message = message;
                setChanged();
            }
            return this;
        }
        
        public Item submit(ExecutorService service){
            // Set first: the worker may start at once, and its status must not be overwritten.
            status(Status.SUBMITTED);
            future = service.submit(this);
            return this;
        }
        
        /**
         * Requires a prior submit, since future is assigned only there.
         */
        public Item cancel(boolean mayInterrupt){
            future.cancel(mayInterrupt);
            return this;
        }
        
        public String message(){
            return message;
        }
        
        public File inputFile(){
            return inputFile;
        }
        
        /**
         * The derived path is cached on first call, so output mode, suffixes and overwrite flags
         * are read once and later settings changes do not move it.
         */
        public File outputFile(){
            if ( outputFile == null ){
                outputFile = OCRJob.this.outputFile(inputFile);
            }
            return outputFile;
        }
        
        public Item pagesComplete(int pages){
            if (pages != pagesComplete){
                pagesComplete = pages;
                setChanged();
            }
            return this;
        }
        
        public int pagesComplete(){
            return pagesComplete;
        }
        
        public Item status(Status status){
            if (this.status != status){
                this.status = status;
                setChanged();
            }
            return this;
        }
        
        /**
         * Cancellation is read from the future rather than stored, so cancel() never alters the
         * status field itself.
         */
        public Status status(){
            if ( future != null && future.isCancelled() ) {
                return Status.CANCELLED;
            }
            return status;
        }
        
        public OCRJob job(){
            return OCRJob.this;
        }
        
        /**
         * Anything that is not a PDF counts as a single page image; the result replaces any cached
         * count.
         */
        public int calculateNumPages() throws IOException {
            numPages = 1;
            if ( FileUtil.isPDF(inputFile) ){
                ScoobyView sv = new ScoobyView();
                numPages = sv.countPages(inputFile);
            }
            return numPages;
        }
        
        /**
         * Wraps the IOException so callers such as startPage, endPage and pagesDescription need no
         * checked exception.
         */
        public int numPages(){
            if ( numPages == -1 ){
                try {
                    numPages = calculateNumPages();
                } catch ( IOException ioe ){
                    throw new RuntimeException(ioe);
                }
            }
            return numPages;
        }
        
        /**
         * Pages are zero-based. The job's start page is used only when the job holds exactly one
         * file, and negatives clamp to 0. A start past the last index falls back to 0: with 5
         * pages, a start of 4 stays 4 and a start of 5 gives 0.
         */
        public int startPage(){
            int startPage = 0;
            if ( job().inputFiles().size() == 1 ){
                startPage = Math.max(0, job().startPage());
                if ( startPage > numPages()-1 ){
                    startPage = 0;
                }
            } else {
                startPage = 0;
            }
            return startPage;
        }
        
        /**
         * Zero-based and inclusive. With one file of 10 pages, a job end of -1 gives 9, and a job
         * end of 3 with a start of 5 is raised to 5. With several files, each item covers its
         * whole document, 0 to numPages-1.
         */
        public int endPage(){
            int endPage = 0;
            if ( job().inputFiles().size() == 1 ){
                endPage = job().endPage();
                if ( endPage < 0 ){
                    endPage = numPages()-1;
                } 
                
                if ( endPage < startPage() ){
                    endPage = startPage();
                }
                
            } else {
                endPage = numPages()-1;
            }
            return endPage;
        }
        
        /**
         * A range is added only when it is narrower than the whole document. For 10 pages and
         * zero-based pages 2 to 4 this gives "10 pages (pp.3-5)"; with start and end both 2 it
         * gives "10 pages(pg. 3)".
         */
        public String pagesDescription(){
            StringBuilder sb = new StringBuilder();
            sb.append(this.numPages()+" pages");
            int start = startPage();
            int end = endPage();
            int numPages = numPages();
            if ( start > 0 || end < numPages-1 ){
                if ( start != end ){
                    sb.append(" (");
                    sb.append("pp.").append(start+1).append("-").append(end+1).append(")");
                } else {
                    sb.append("(").append("pg. ").append(start+1).append(")");
                }
                
            }
            return sb.toString();
        }
        
        /**
         * Items match when they belong to the same job and have equal input files; the job's
         * remove relies on this to find an item from a bare File. An item with a null input equals
         * nothing, not even itself.
         */
        @Override
        public boolean equals(Object o){
            if ( !(o instanceof Item)){
                return false;
            }
            Item i = (Item)o;
            if ( inputFile == null ){
                return false;
            }
            return i.job().equals(OCRJob.this) && this.inputFile.equals(i.inputFile);
        }

        /**
         * Uses only the input file, which equals also compares, so equal items share a hash.
         */
        @Override
        public int hashCode() {
            int hash = 7;
            hash = 43 * hash + Objects.hashCode(this.inputFile);
            return hash;
        }
    
        /**
         * Chooses which searchable-PDF writer runs first and falls back to the other on any
         * exception. An exception from the fallback propagates to run, which marks the item
         * FAILED.
         */
        private void runOCR(File inputFile, int start, int end) throws IOException {
            if ( this.useTesseractPDFOutput || isLatinLanguage(ocrSettings.language()) ){
                try {
                    runOCRPDFBox(inputFile, start, end);
                    
                    // skipRepair is set only when runOCRPDFBox finished without throwing.
                    if ( this.useTesseractPDFOutput ){
                        skipRepair = true;
                    }
                    
                } catch ( Exception ex ){
                    System.err.println("Failed with PDFBox.  Trying with PDFClown");
                    ex.printStackTrace(System.err);
                    runOCRPDFClown(inputFile, start, end);
                }
                
            } else {
                try {
                    runOCRPDFClown(inputFile, start, end);
                } catch ( Exception ex ){
                    System.err.println("Failed with PDFClown.  Trying with PDFBox");
                    ex.printStackTrace(System.err);
                    runOCRPDFBox(inputFile, start, end);
                }
                
            }
        
        }
    
        /**
         * Writes to the outputFile field, which run fills through outputFile() before calling
         * runOCR. Page progress from the writer is forwarded to this item's observers.
         */
        private void runOCRPDFClown(File inputFile, int start, int end) throws IOException{
            PDFClownSearchablePDF spdf = new PDFClownSearchablePDF(inputFile, OCRJob.this.ocrSettings.language(), ocrSettings.inputQuality().getDpi());
                        if ( ocrSettings.autoDetectOrientation() ){
                            spdf.setSegmentationMode(TesseractWrapper.SegmentationMode.AutoPlusOSD);
                        }
                        
                        spdf.runOCR(start, end, new PDFClownSearchablePDF.ProgressListener() {

                            @Override
                            public void update(int currentPage, int numCompleted) {
                                // notifyObservers delivers only if pagesComplete actually changed
                                // the count.
                                Item.this.pagesComplete(numCompleted).notifyObservers();

                            }

                        });

                        // An existing output is first copied to a .bak file beside it; copy
                        // failures are ignored so the save still happens.
                        if ( outputFile.exists() ){
                            try {
                                FileUtil.copyFile(outputFile, new File(outputFile.getPath() + ".bak"));
                            } catch (Throwable t){
                                 
                            }
                        }
                        
                        spdf.save(outputFile);
        }
    
        private void runOCRPDFBox(File inputFile, int start, int end) throws IOException{
            SearchablePDF spdf = new SearchablePDF(inputFile, OCRJob.this.ocrSettings.language(), ocrSettings.inputQuality().getDpi());
                    spdf.setUseTesseractPDFOutput(this.useTesseractPDFOutput);
                    // Quality above 0.90 switches to lossless images; otherwise JPEG is used at
                    // that quality, e.g. the default 0.7.
                    if ( ocrSettings.getOutputImageQuality() > 0.90f ){
                        spdf.setCompression(SearchablePDF.Compression.LOSSLESS);
                    } else {
                        spdf.setCompression(SearchablePDF.Compression.JPEG);
                        spdf.setCompressionQuality(ocrSettings.getOutputImageQuality());
                    }
                    if ( ocrSettings.autoDetectOrientation() ){
                    }

                    spdf.runOCR(start, end, new SearchablePDF.ProgressListener() {

                        @Override
                        public void update(int currentPage, int numCompleted) {
                            Item.this.pagesComplete(numCompleted).notifyObservers();

                        }

                    });

                    if ( outputFile.exists() ){
                        try {
                            FileUtil.copyFile(outputFile, new File(outputFile.getPath() + ".bak"));
                        } catch (Throwable t){

                        }
                    }
                    
                    spdf.save(outputFile);
        }
        /**
         * Runs either on an executor thread after submit or directly inside start. Checked
         * exceptions end in the outer catch, which sets FAILED with the exception message.
         */
        @Override
        public void run() {
            // Both changes are delivered in a single notification.
            status(Status.IN_PROGRESS).message("Converting...").notifyObservers();
            System.out.println("Observers notified");
            try {
                int numPages = numPages();
                System.out.println("Num pages is "+numPages);
                // Zero-based inclusive range: the text branch loops over it, and the PDF writers
                // receive it as given.
                int start = startPage();
                int end = endPage();
                
                
                if ( OCRSettings.OutputMode.SEARCHABLE_PDF == job().ocrSettings().outputMode() ){
                    
                    File outputFile = outputFile();
                    
                    System.out.println("Converting with language "+ocrSettings.language());
                    
                    // The input is repaired only for PDFs, when the platform supports it and the
                    // setting asks for it. A missing repaired file or an IOException leaves the
                    // original input in use.
                    File repairedInputFile = inputFile;
                    if ( FileUtil.isPDF(inputFile) && PlatformUtil.instance().isRepairPDFSupported() && job().ocrSettings().isRepairOutput() ){

                        try {
                            System.out.println("Repairing input file");
                            repairedInputFile = PlatformUtil.instance().repairPDF(inputFile);
                            if ( !repairedInputFile.exists() ){
                                System.out.println("Failed to repair input file");
                                repairedInputFile = inputFile;
                            } 
                            
                        } catch ( IOException ioe ){
                            System.err.println("Failed to repair PDF output: "+ioe.getMessage());
                        }
                    }
                   
                    try {
                        runOCR(repairedInputFile, start, end);
                    } finally {
                        // Only a repaired copy is deleted, whether or not OCR succeeded. The path
                        // comparison keeps the original input from being removed.
                        if ( repairedInputFile.exists() && !repairedInputFile.getAbsolutePath().equals(inputFile.getAbsolutePath()) ){
                            repairedInputFile.delete();
                        }
                    }
                    
                    
                    if ( skipRepair ){
                        System.out.println("Skipping repair");
                    }
                    // Repairs the written output in place: the output is renamed to a timestamped
                    // backup, the repaired copy is copied over it, and the backup is deleted once
                    // the output exists again. When repair fails, an existing backup is renamed
                    // back.
                    if ( !skipRepair && PlatformUtil.instance().isRepairPDFSupported() && job().ocrSettings().isRepairOutput() ){
                        
                        
                        File outputFileBackup = new File(outputFile.getParentFile(), outputFile.getName()+"."+System.currentTimeMillis()+".bak");
                        
                        try {
                            File repaired = PlatformUtil.instance().repairPDF(outputFile);
                            if ( repaired.exists() ){
                                outputFile.renameTo(outputFileBackup);
                                FileUtil.copyFile(repaired, outputFile);
                                repaired.delete();
                                
                                if ( outputFile.exists() ){
                                    outputFileBackup.delete();
                                }
                            } else {
                                System.err.println("Failed to repair PDF output.  Repaired file not created for some reason.");
                                if ( outputFileBackup.exists() ){
                                    outputFileBackup.renameTo(outputFile);
                                }
                            }
                        } catch ( IOException ioe ){
                            System.err.println("Failed to repair PDF output: "+ioe.getMessage());
                            if ( outputFileBackup.exists() ){
                                outputFileBackup.renameTo(outputFile);
                            }
                        } 
                    }
                    
                    status(Status.COMPLETE).notifyObservers();
                    
                } else {
                    ScoobyView sv = new ScoobyView();
                    File outputFile = outputFile();
                    // Emptied first, so an overwritten target keeps only this run's text.
                    new FileWriter(outputFile).close();
                    
                    // Each page reopens the output in append mode, so text accumulates page by
                    // page in range order.
                    for (int i=start; i<=end; i++){
                        
                        System.out.println("Converting page "+i+" of file "+inputFile);
                        PrintWriter out = null;
                        File tiff = null;
                        File inputImage = null;
                        try {
                            out = new PrintWriter(new BufferedWriter(new FileWriter(outputFile, true)));

                            // PDF pages are rendered to a temporary TIFF at the input quality's
                            // DPI, e.g. 300 for High; deleteOnExit covers a temp file that is not
                            // removed below.
                            if ( FileUtil.isPDF(inputFile) ) {
                                tiff = File.createTempFile(inputFile.getName()+"-"+i, ".tif");

                                tiff.deleteOnExit();
                                sv.exportPageToTiff(inputFile, tiff, i, ocrSettings.inputQuality().getDpi());
                                inputImage = tiff;
                            } else {

                                // The input file is already an image, so we don't
                                // need to convert it to an image.
                                inputImage = inputFile;
                            }

                            TesseractWrapper tess = TesseractWrapper.getFactory().newTesseractWrapper(inputImage.getPath(), ocrSettings.language());
                            if ( ocrSettings.autoDetectOrientation() ){
                                tess.setSegmentationMode(TesseractWrapper.SegmentationMode.AutoPlusOSD);
                            }
                            tess.setHardWrap(OCRJob.this.ocrSettings.isHardWrap());
                            // The platform line separator is passed to Tesseract only on Windows
                            // hosts.
                            String os = System.getProperty("os.name", "generic").toLowerCase();
                            if (os.indexOf("win") != -1) { 
                                tess.setLineSeparator(System.getProperty("line.separator"));
                            }
                            String text = tess.getText();
                            out.println(text);

                            if ( tiff != null ){
                                tiff.delete();
                            }
                            out.flush();
                            out.close();

                            // Progress counts from the range start: with start 2, finishing page 4
                            // reports 3 pages.
                            pagesComplete(i-start+1).notifyObservers();
                        } catch ( Throwable ex ){
                            System.out.println("We have a throwable");
                            ex.printStackTrace();
                            status(Status.FAILED);
                            notifyObservers();
                            throw ex;
                        } finally {
                            try {
                                out.flush(); 
                                out.close();
                            } catch (Exception ex){}
                            try {
                                tiff.delete();
                            } catch (Exception ex){}

                        }
                        System.out.println("Finished page "+i+" of file "+inputFile);

                    }
                    status(Status.COMPLETE);
                    notifyObservers();
                    
                }
            } catch ( Exception ex ){
                System.out.println("We have an exception");
                ex.printStackTrace();
                status(Status.FAILED).message(ex.getMessage()).notifyObservers();
            }
            
        }
        
    }
    
    public Item newItem(File file){
        return new Item(file);
    }
    
    public Item newItem(File inputFile, File outputFile){
        return new Item(inputFile, outputFile);
    }
    
    /**
     * Items in insertion order; duplicates are allowed, since add never checks for an existing
     * item.
     */
    private List<Item> inputFiles;
    private File outputFolder;
    private OCRSettings ocrSettings;
    /**
     * -1 means unset: Item clamps the start to 0 and turns the end into the last page, both only
     * when the job holds exactly one file.
     */
    private int startPage=-1, endPage=-1;
    /**
     * Running totals written by start and read by its per-item observer.
     */
    int pagesComplete=0;
    int filesComplete=0;
    public OCRJob(){
        ocrSettings = new OCRSettings();
        outputFolder = new File(".");
        
        
    }
    
    /**
     * Created lazily, so every accessor sees the same list.
     */
    protected List<Item> inputFiles(){
        if ( inputFiles == null ){
            inputFiles = new ArrayList<Item>();
        }
        return inputFiles;
    }
    
    /**
     * Read-only view; changes must go through add and remove.
     */
    public List<Item> getInputFiles(){
        return Collections.unmodifiableList(inputFiles());
    }

    
    /**
     * Marks the job changed only when either bound differs.
     */
    public OCRJob pageRange(int start, int end){
        if ( start != startPage || end != endPage ){
            startPage = start;
            endPage = end;
            setChanged();
        }
        return this;
    }
    
    public int startPage(){
        return this.startPage;
    }
    
    public int endPage(){
        return this.endPage;
    }
    
    public OCRJob outputFolder(File output){
        if ( output == null?outputFolder !=null:!output.equals(this.outputFolder)){
            outputFolder = output;
            setChanged();
        }
        return this;
    }
    
    public File outputFolder(){
        return outputFolder;
    }
    
    /**
     * Always marks the job changed, even if the file was already present.
     */
    public OCRJob add(File file){
        inputFiles().add(newItem(file));
        setChanged();
        return this;
    }
    
    public OCRJob add(File inputFile, File outputFile){
        inputFiles().add(newItem(inputFile, outputFile));
        setChanged();
        return this;
    }
    
    public OCRJob add(List<File> files){
        for (File f : files ){
            add(f);
        }
        return this;
    }
    
    /**
     * Builds a probe Item and relies on Item.equals to match by input file. Only the first
     * matching item is removed, and the job is marked changed even when nothing matched.
     */
    public OCRJob remove(File file){
        inputFiles().remove(newItem(file));
        setChanged();
        return this;
    }
    
    public OCRJob remove(List<File> files){
        for (File f : files ){
            remove(f);
        }
        return this;
    }
    
    /**
     * Compared by reference, so passing the same object again after mutating it does not mark the
     * job changed.
     */
    public OCRJob ocrSettings(OCRSettings settings){
        if ( settings != ocrSettings ){
            ocrSettings = settings;
            setChanged();
        }
        return this;
    }
    
    public OCRSettings ocrSettings(){
        return this.ocrSettings;
    }
    
    /**
     * Runs every item one after another on the calling thread by calling run directly, not through
     * submit. A temporary observer on each item turns that item's page count into a job total:
     * with 12 pages done before it, an item at page 3 reports 15. The observer is removed once the
     * item ends.
     */
    public OCRJob start(final ProgressListener progressListener) throws IOException {
        ScoobyView sv = new ScoobyView();
        this.pagesComplete = 0;
        this.filesComplete = 0;
        progressListener.update(0, 0, 0);
        
        for (final Item f : inputFiles()){   
            final int beforePagesComplete = pagesComplete;
            progressListener.update(filesComplete, 0, beforePagesComplete);
            Observer o = new Observer(){

                @Override
                public void update(Observable o, Object arg) {
                    pagesComplete = beforePagesComplete + f.pagesComplete();
                    progressListener.update(filesComplete, f.pagesComplete(), pagesComplete);
                }
                
            };
            f.addObserver(o);
            
            f.run();
            
            filesComplete++;
            progressListener.update(filesComplete, 0, pagesComplete);
            f.deleteObserver(o);
            
        }
        return this;
    }
    
    /**
     * Sums page counts across items, counting each non-PDF input as one page.
     */
    private int calculateTotalPages() throws IOException {
        int count = 0;
        ScoobyView sv = new ScoobyView();
        for ( Item f : inputFiles ){
            if ( FileUtil.isPDF(f.inputFile) ){
                count += sv.countPages(f.inputFile);
            } else {
                count += 1;
            }
        
        }
        
        return count;
    }
    
    
    /**
     * Resolution order: an item's forced output, then the input itself when overwriting original
     * PDFs in searchable-PDF mode, then a derived name in the chosen folder.
     */
    protected File outputFile(File input){
        File outputFolder = ocrSettings().saveInSameDir()?input.getParentFile():this.outputFolder;
        
        // Only the first item with an equal input and a forced output counts.
        for ( Item i : inputFiles ){
            
            if (input.equals(i.inputFile)){
                if ( i.forceOutputFile != null ){
                    return i.forceOutputFile;
                }
            }
        }
        if ( ocrSettings.overwriteOriginal() && ocrSettings.outputMode() == OCRSettings.OutputMode.SEARCHABLE_PDF && input.getName().toLowerCase().endsWith(".pdf") ){
            return input;
        }
        // Strips the last extension unless the dot is the first character: "scan.pdf" becomes
        // "scan", while ".hidden" stays whole.
        String name = input.getName();
        int i = name.lastIndexOf('.');
        if ( i > 0 ){
            name = name.substring(0, i);
        }
        String baseName = name;
        if (OCRSettings.OutputMode.SEARCHABLE_PDF == ocrSettings.outputMode() ){
            name = name + ocrSettings.searchablePDFSuffix();
        } else {
            name = name + ocrSettings.textSuffix();
        }
        File out = new File(outputFolder, name);
        // Without overwriteTarget, numbered names are tried until one is free:
        // "scan.searchable.pdf", then "scan-2.searchable.pdf", "scan-3.searchable.pdf" and so on.
        int ctr = 2;
        while ( out.exists() && !ocrSettings.overwriteTarget() ){
            name = baseName;
            if (OCRSettings.OutputMode.SEARCHABLE_PDF == ocrSettings.outputMode() ){
                name = name + "-" + ctr + ocrSettings.searchablePDFSuffix();
            } else {
                name = name + "-"+ctr + ocrSettings.textSuffix();
            }
            out = new File(outputFolder, name);
            ctr++;
        }
        return out;
    }
}
