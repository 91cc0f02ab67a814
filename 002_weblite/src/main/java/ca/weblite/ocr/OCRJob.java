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
 * An OCRJob represents a job to convert a set of documents (TIFF, JPEG, or PDF)
 * into either searchable PDFs or text files.
 * 
 * Add the input files with add(), set the output folder with outputFolder(), and
 * configure the conversion with ocrSettings().
 * 
 * Once a job is ready to be started, you can call the start() method to actually start the conversion
 * process.
 */
public class OCRJob extends Observable {
    
    public class Item extends Observable implements Runnable {
        private boolean skipRepair;
        private boolean useTesseractPDFOutput = true;
        private Future future;
        private File inputFile, outputFile, forceOutputFile;
        private int pagesComplete = 0;
        private Status status = Status.PENDING;
        private String message;
        private int numPages = -1;
        
        protected Item(File input){
            inputFile = input;
        }
        
        protected Item(File inputFile, File outputFile){
            this.inputFile = inputFile;
            this.forceOutputFile = outputFile;
        }
        
        
        
        public Item message(String message){
            // The setters mark changes only, and observers hear nothing until the caller invokes
            // notifyObservers().
            if ( message == null ? this.message != null : !message.equals(this.message)){
                this.message = message;
                setChanged();
            }
            return this;
        }
        
        public Item submit(ExecutorService service){
            this.future = service.submit(this);
            status(Status.SUBMITTED);
            return this;
        }
        
        public Item cancel(boolean mayInterrupt){
            // Valid only after submit(), since future is assigned there.
            future.cancel(mayInterrupt);
            return this;
        }
        
        public String message(){
            return message;
        }
        
        public File inputFile(){
            return inputFile;
        }
        
        public File outputFile(){
            // The name is chosen on first call and cached, so the "-2", "-3" collision check is
            // not redone once a file appears.
            if ( outputFile == null ){
                outputFile = OCRJob.this.outputFile(inputFile);
            }
            return outputFile;
        }
        
        public Item pagesComplete(int pages){
            if ( pages != pagesComplete ){
                pagesComplete = pages;
                setChanged();
            }
            
            return this;
        }
        
        public int pagesComplete(){
            return pagesComplete;
        }
        
        public Item status(Status status){
            if ( this.status != status ){
                this.status = status;
                setChanged();
            }
            
            return this;
        }
        
        public Status status(){
            // A cancelled future reports CANCELLED whatever status was last stored.
            if ( future != null && future.isCancelled() ){
                return Status.CANCELLED;
            }
            return status;
        }

        public OCRJob job(){
            return OCRJob.this;
        }
        
        public int calculateNumPages() throws IOException {
            // Non-PDF input counts as one page. The result is cached, and -1 means not yet
            // counted.
            numPages = 1;
            if ( FileUtil.isPDF(inputFile) ){
                ScoobyView sv = new ScoobyView();

                numPages = sv.countPages(inputFile);
            }
            return numPages;
        }
        
        public int numPages(){
            if ( numPages == -1 ){
                try {
                    numPages = calculateNumPages();
                } catch ( IOException ioe){
                    // Wrapped so that the page getters can call this without declaring
                    // IOException.
                    throw new RuntimeException(ioe);
                }
            }
            return numPages;
        }
        
        public int startPage(){
            int startPage = 0;
            // The job's page range applies only when the job has exactly one item. Otherwise the
            // whole document is converted.
            if ( job().inputFiles().size() == 1 ){
                startPage = Math.max(0, job().startPage() );
                // A start at or past the last page resets to 0. Example: with 5 pages, a start of
                // 4 or more becomes 0.
                if ( startPage >= numPages()-1 ) startPage = 0;
            } else {
                startPage = 0;
            }
            return startPage;
        }
        
        public int endPage(){
            int endPage = 0;
            if ( job().inputFiles().size() == 1 ){
                endPage = job().endPage();
                // A negative end (the job default -1) means the last page. An end below start is
                // raised to start.
                if ( endPage < 0 ) endPage = numPages()-1;
                if ( endPage < startPage() ) endPage = startPage();
            } else {
                endPage = numPages()-1;
            }
            return endPage;
        }
        
        public String pagesDescription(){
            StringBuilder sb = new StringBuilder();
            sb.append(numPages()+" pages");
            int start = startPage();
            int end = endPage();
            int numPages = numPages();
            // A range is appended only when the job covers part of the document. Pages show
            // 1-based, e.g. 10 pages with start 2 and end 4 gives "10 pages (pp.3-5)".
            if ( start > 0 || end < numPages-1 ){
                if ( start != end  ){
                    sb.append(" (");
                    sb.append("pp.").append(""+(start+1)).append("-").append(""+(end+1)).append(")");
                } else {
                    sb.append("(").append("pg. ").append(""+(start+1)+")");
                }
            }
            return sb.toString();
        }
        
        public boolean equals(Object o){
            
            // Items are equal when they belong to the same job and share an input file. hashCode
            // uses only inputFile, which stays consistent with this.
            if ( !(o instanceof Item) ) return false;
            Item i = (Item)o;
            if ( inputFile == null ) return false;
            return i.job().equals(OCRJob.this)
                        && 
                    inputFile.equals(i.inputFile);
            
        }
        
        public int hashCode(){
            int hash = 7;
            hash = 43 * hash + Objects.hashCode(this.inputFile);
            return hash;
        }

        private void runOCR(File inputFile, int start, int end ) throws IOException {
            // Whichever engine is tried first, any exception falls back to the other one. An
            // exception from the fallback propagates to run().
            if (useTesseractPDFOutput || isLatinLanguage(ocrSettings.language()) ){
                try {
                    runOCRPDFBox(inputFile, start, end);
                    if ( useTesseractPDFOutput ){
                        // The later output repair is skipped only after PDFBox succeeds with
                        // Tesseract PDF output. A PDFClown fallback leaves skipRepair false.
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
                } catch (Exception ex){
                    System.err.println("Failed with PDFClown.  Trying with PDFBox");
                    ex.printStackTrace(System.err);
                    runOCRPDFBox(inputFile, start, end);
                }
            }
        }
        
        private void runOCRPDFClown(File inputFile, int start, int end) throws IOException {
            PDFClownSearchablePDF spdf = new PDFClownSearchablePDF(inputFile, ocrSettings.language(), ocrSettings.inputQuality().getDpi());
            if ( ocrSettings.autoDetectOrientation() ){
                spdf.setSegmentationMode(TesseractWrapper.SegmentationMode.AutoPlusOSD);
            }
            spdf.runOCR(start, end, new PDFClownSearchablePDF.ProgressListener(){
                public void update(int currentPage, int numCompleted){
                    
                    pagesComplete(numCompleted).notifyObservers();
                    
                }
            });
            // With overwriteOriginal, outputFile can be the input file itself, so this .bak keeps
            // the pre-OCR content. A failed copy is ignored so that the save still happens.
            if ( outputFile.exists() ){
                try {
                    ca.weblite.util.FileUtil.copyFile(outputFile, new File(outputFile.getPath() + ".bak"));
                } catch (Throwable t){
                    
                }
            }
            spdf.save(outputFile);
        }
        
        private void runOCRPDFBox(File inputFile, int start, int end) throws IOException {
            
            System.out.println("Creating searchable PDF from "+inputFile);
            SearchablePDF spdf = new SearchablePDF(inputFile, ocrSettings.language(), ocrSettings.inputQuality().getDpi());
            
            spdf.setUseTesseractPDFOutput(useTesseractPDFOutput);
            // Quality above 0.9 saves lossless. Otherwise JPEG is used at that quality.
            if ( ocrSettings.getOutputImageQuality()>0.9f ){
                spdf.setCompression(SearchablePDF.Compression.LOSSLESS);
            } else {
                spdf.setCompression(SearchablePDF.Compression.JPEG);
                spdf.setCompressionQuality(ocrSettings.getOutputImageQuality());
            }
            if ( ocrSettings.autoDetectOrientation() ){
            }
            System.out.println("About to run OCR on searchable PDF");
            spdf.runOCR(start, end, new SearchablePDF.ProgressListener(){
                public void update(int currentPage, int numCompleted){
                    
                    pagesComplete(numCompleted).notifyObservers();
                    
                }
            });
            if ( outputFile.exists() ){
                try {
                    ca.weblite.util.FileUtil.copyFile(outputFile, new File(outputFile.getPath() + ".bak"));
                } catch (Throwable t){
                    
                }
            }
            spdf.save(outputFile);
            
            
        }
        
        public void run(){
            status(Status.IN_PROGRESS)
                .message("Converting...")
                .notifyObservers();
            System.out.println("Observers notified");
            try {
                int numPages = numPages();
                System.out.println("Num pages is "+numPages);
                int start = startPage();
                int end   = endPage();
                if ( ca.weblite.ocr.OCRSettings.OutputMode.SEARCHABLE_PDF == ocrSettings().outputMode() ){
                    
                    
                    
                    // This must run before runOCR(), because runOCRPDFClown() and runOCRPDFBox()
                    // read the cached outputFile field directly rather than calling outputFile().
                    File outputFile = outputFile();
                    System.out.println("Converting with language "+ocrSettings.language());
                    File repairedInputFile = inputFile;
                    
                    if ( ca.weblite.util.FileUtil.isPDF(inputFile) && PlatformUtil.instance().isRepairPDFSupported() && ocrSettings().isRepairOutput() ){
                        
                        try {
                            System.out.println("Repairing input file");
                            repairedInputFile = PlatformUtil.instance().repairPDF(inputFile);
                            if ( !repairedInputFile.exists() ) {
                                System.out.println("Failed to repair input file");
                                repairedInputFile = inputFile;
                            }
                        } catch (IOException ioe){
                            System.err.println("Failed to repair PDF output: "+ioe.getMessage());
                        }

                        
                        
                    }
                    System.out.println("Running OCR on "+repairedInputFile);
                    
                    runOCR(repairedInputFile, start, end);
                    
                    // This deletes only a temporary repaired copy. The path comparison keeps the
                    // original input from being deleted.
                    if ( repairedInputFile.exists() && !repairedInputFile.getAbsolutePath().equals(inputFile.getAbsolutePath()) ){
                        repairedInputFile.delete();
                    }
                    
                    if ( skipRepair ){
                        System.out.println("Skipping repair");
                    }
                    
                    
                    if ( !skipRepair && PlatformUtil.instance().isRepairPDFSupported() && ocrSettings().isRepairOutput() ){
                        
                        // The millisecond timestamp keeps this backup name distinct from the
                        // ".bak" made while saving.
                        File outputFileBackup = new File(outputFile.getParentFile(), 
                                outputFile.getName() +"."+System.currentTimeMillis()+".bak");
                        try {
                            File repaired = PlatformUtil.instance().repairPDF(outputFile);
                            if ( repaired.exists() ){
                                // The unrepaired output is moved aside first. The backup is
                                // deleted only once the repaired copy exists at outputFile.
                                outputFile.renameTo(outputFileBackup);

                                FileUtil.copyFile(repaired, outputFile);
                                if ( outputFile.exists() ){
                                    outputFileBackup.delete();
                                }
                            } else {
                                System.err.println("Failed to repair PDF output.  Repaired file not created for some reason.");
                                if ( outputFileBackup.exists() ){
                                    outputFileBackup.renameTo(outputFile);
                                }
                                
                            }
                        } catch (IOException ioe){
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
                    // Each page reopens the file in append mode, so the text builds up one println
                    // per page.
                    outputFile.createNewFile();
                    for ( int i=start; i<=end; i++ ){
                        System.out.println("Converting page "+i+" of file "+inputFile);
                        PrintWriter out = null;
                        File tiff = null;
                        File inputImage = null;
                        try {
                            out = new PrintWriter(new BufferedWriter(new FileWriter(outputFile, true)));

                            if ( ca.weblite.util.FileUtil.isPDF(inputFile) ){
                                // PDF pages are rendered to a temporary TIFF at the input DPI.
                                // deleteOnExit covers a TIFF left behind by a failure.
                                tiff = File.createTempFile(inputFile.getName()+"-"+i, ".tif");
                                tiff.deleteOnExit();

                                sv.exportPageToTiff(inputFile, tiff, i, ocrSettings.inputQuality().getDpi());
                                inputImage = tiff;

                            } else {
                                inputImage = inputFile;
                            }
                            TesseractWrapper tess = TesseractWrapper.getFactory().newTesseractWrapper(inputImage.getPath(), ocrSettings.language());
                            if ( ocrSettings.autoDetectOrientation() ){
                                tess.setSegmentationMode(TesseractWrapper.SegmentationMode.AutoPlusOSD);
                            }
                            tess.setHardWrap(ocrSettings.isHardWrap());
                            String os = System.getProperty("os.name", "generic").toLowerCase();
                            if (os.indexOf("win") != -1) {
                                tess.setLineSeparator(System.getProperty("line.separator"));
                            }
                            String text = tess.getText();
                            out.println( text );
                            if ( tiff != null ){
                                tiff.delete();
                            }
                            out.flush();
                            out.close();
                            // The count is relative to the range. Example: start 2 and page 4 give
                            // 3.
                            pagesComplete(i-start+1).notifyObservers();
                            
                        } catch (Throwable ex ){
                            System.out.println("We have a throwable");
                            ex.printStackTrace();
                            status(Status.FAILED);
                            notifyObservers();
                            throw ex;
                        } finally {
                            // This runs on every path. If the failure came before out or tiff was
                            // set, the resulting exception is swallowed here.
                            try {
                                out.flush(); out.close();
                            } catch (Exception ioe){

                            }
                            try {
                                tiff.delete();
                            } catch (Exception ioe){

                            }
                        }

                        System.out.println("Finished page "+i+" of file "+inputFile);
                    }
                    status(Status.COMPLETE);
                    notifyObservers();
                }
            } catch ( Exception ex ){
                System.out.println("We have an exception");
                ex.printStackTrace();
                status(Status.FAILED)
                    .message(ex.getMessage())
                    .notifyObservers();
            }
        }
    };
    
    public Item newItem(File file){
        return new Item(file);
    }
    
    public Item newItem(File inputFile, File outputFile){
        return new Item(inputFile, outputFile);
    }
    
    /**
     * This is an exact, case-sensitive match against these codes.
     */
    private static boolean isLatinLanguage(String lang){
        String[] matches = {"eng","fra","spa","deu", "ita"};
        return Arrays.asList(matches).contains(lang);
        
    }
    
    private List<Item> inputFiles;
    private OCRSettings ocrSettings;
    private File outputFolder;
   
    
    /**
     * -1 means unset. It resolves to the first page for start and the last page for end.
     */
    private int startPage = -1;
    private int endPage = -1;
    
    public static enum Status { PENDING, SUBMITTED, IN_PROGRESS, FAILED, CANCELLED, COMPLETE};
    
    public  OCRJob(){
        
        ocrSettings = new OCRSettings();
        outputFolder = new File(".");
        
    }
    
    protected List<Item> inputFiles(){
        if ( inputFiles == null ){
            inputFiles = new ArrayList<Item>();
        }
        return inputFiles;
    }
    
    /**
     * The list is read-only but live, so later add() and remove() calls show through it.
     */
    public List<Item> getInputFiles(){
        return Collections.unmodifiableList(inputFiles());
    }
    
    /**
     * Set the page range.  It is only used when the job has a single input document.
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
        return startPage;
    }
    
    public int endPage(){
        return endPage;
    }
    
    public OCRJob outputFolder(File output){
        if ( output == null ? outputFolder != null : !output.equals(outputFolder) ){
            outputFolder = output;
            setChanged();
        }
        return this;
    }
    
    public File outputFolder(){
        return outputFolder;
    }
    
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
        for ( File f : files ){
            add(f);
        }
        return this;
    }
    
    public OCRJob remove(File file){
        // A throwaway item with the same file matches by equals(), and only the first match is
        // removed. It is marked changed even when nothing matched.
        inputFiles().remove(newItem(file));
        setChanged();
        return this;
    }
    
    public OCRJob remove(List<File> files){
        for ( File f : files ){
            remove(f);
        }
        return this;
    }
    
    public OCRJob ocrSettings(OCRSettings settings){
        // Settings are compared by reference, so mutating the current settings object does not
        // mark the job changed.
        if ( settings != ocrSettings ){
            ocrSettings = settings;
            setChanged();
        }
        return this;
    }
    
    public OCRSettings ocrSettings(){
        return ocrSettings;
    }
    
    public static interface ProgressListener {
        /**
         * 
         * @param filesComplete Number of files that are done converting.
         * @param pagesOfFile - Number of pages of current file that have been completed.
         * @param pagesComplete - Total number of pages that have been completed for all files.
         */
        public void update(int filesComplete, int pagesOfFile, int pagesComplete);
    }
    
    int pagesComplete = 0;
    int filesComplete = 0;
    
    /**
     * Items run one after another on the caller's thread through run(), not through submit(). A
     * failed item does not stop the loop, because run() catches its own exceptions.
     */
    public OCRJob start(final ProgressListener progressListener)  throws IOException {
        
        
        
        ScoobyView sv = new ScoobyView();
        
        pagesComplete = 0;
        filesComplete = 0;
        
        progressListener.update(0,0,0);
        
        for ( final ca.weblite.ocr.OCRJob.Item f : inputFiles() ){
            
            final int beforePagesComplete = pagesComplete;
            progressListener.update(filesComplete, 0, beforePagesComplete);
            // The running total is the pages done before this file plus this item's count.
            // Example: the first file finished 3 pages and the second is at 2, so the total is 5.
            Observer o = new Observer(){
                public void update(Observable o, Object arg){
                    pagesComplete = beforePagesComplete+f.pagesComplete();
                    progressListener.update(filesComplete, f.pagesComplete(), pagesComplete);
                }
            };
                        
            f.addObserver(o);
            
            f.run();
            
            filesComplete++;
            progressListener.update(filesComplete, 0, pagesComplete);
            // The observer is removed so a later run of this item does not report into this job's
            // totals.
            f.deleteObserver(o);
        }

        
        return this;
        
    }
    
    
    
    /**
     * PDFs count by their page count. Every other file counts as one page.
     */
    private int calculateTotalPages()  throws IOException {
        int count = 0;
        ScoobyView sv = new ScoobyView();
        for ( Item f : inputFiles ){
            
            if ( ca.weblite.util.FileUtil.isPDF(f.inputFile) ){
                count += sv.countPages(f.inputFile);
                
                
            } else {
                count++;
            }
        }
        
        return count;
    }
    
    
    protected File outputFile(File input){
        // A bare file name has no parent, and File(null, name) then resolves against the working
        // directory.
        File outputFolder = ocrSettings().saveInSameDir() ? input.getParentFile() : this.outputFolder;
        // Check if the target file has been overridden for this file.
        for ( Item i : inputFiles ){
            if ( input.equals(i.inputFile ) && i.forceOutputFile != null ){
                return i.forceOutputFile;
            }
        }
        
        // Overwriting the original applies only to searchable PDF output from a file ending ".pdf"
        // in any case.
        if ( ocrSettings.overwriteOriginal() 
                && ocrSettings.outputMode() == OCRSettings.OutputMode.SEARCHABLE_PDF
                && input.getName().toLowerCase().endsWith(".pdf") ){
            return input;
        }
        
        String name = input.getName();
        int i = name.lastIndexOf('.');
        // A leading dot is not treated as an extension, so ".scan" keeps its full name.
        if ( i>0 ){
            name = name.substring(0,i);
        }
        String baseName = name;
        if ( OCRSettings.OutputMode.SEARCHABLE_PDF == ocrSettings.outputMode() ){
            name = name + ocrSettings.searchablePDFSuffix();
        } else {
            name = name + ocrSettings.textSuffix();
        }
        File out = new File(outputFolder, name);
        int ctr = 2;
        
        // Without overwriteTarget, counters are tried from 2 upward. Example: "scan" with its
        // suffix, then "scan-2" with its suffix, and so on.
        while ( out.exists() && !ocrSettings.overwriteTarget() ){
            name = baseName;
            if ( OCRSettings.OutputMode.SEARCHABLE_PDF == ocrSettings.outputMode() ){
                name = name + "-"+ctr+ocrSettings.searchablePDFSuffix();
            } else {
                name = name + "-"+ctr+ocrSettings.textSuffix();
            }
            out = new File(outputFolder, name);
            ctr++;
        }
        return out;
    }
    
    
    
    
}
