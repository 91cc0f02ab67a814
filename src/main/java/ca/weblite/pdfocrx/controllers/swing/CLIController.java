/*
 * Runs a one-shot OCR conversion from the command line without any GUI. It checks two edition
 * features, parses the format, dir and help options with Apache Commons CLI, and builds a single
 * OCRJob from the application's job defaults plus those options. Each existing file argument is
 * added to the job, the job goes into an OCRJobQueue, and an observer on every queued item prints
 * its status changes. The queue is then shut down and awaited, and the process exits itself with
 * status 0 on success or help and 1 on an unsupported edition, a bad directory, no usable files or
 * a parse error.
 */
package ca.weblite.pdfocrx.controllers.swing;

import ca.weblite.ocr.OCRJob;
import ca.weblite.ocr.OCRJobQueue;
import ca.weblite.ocr.OCRSettings;
import ca.weblite.pdfocrx.app.Application;

import java.io.File;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Controller for command-line mode.  This will be used when the application is launched
 * with the "convert" command and the expectation is for it to be run via the CLI and not
 * to show a GUI.
 */
public class CLIController implements Runnable {
    
    private String[] args;
    public CLIController(String[] args){
        this.args = args;
    }

    @Override
    public void run() {
        // Both BATCH_CONVERT and NOPROMPT must be enabled; if either is missing the process exits
        // with status 1 before any argument is parsed.
        if ( !Application.getInstance().isFeatureEnabled(Application.Feature.BATCH_CONVERT) 
                || !Application.getInstance().isFeatureEnabled(Application.Feature.NOPROMPT)
                
                ) {
            System.err.println("This version doesn't support command-line operation.  Please upgrade to the Enterprise Edition");
            System.exit(1);
        }
        
        Options opts = new Options()
                .addOption("f", "format", true, "Output format.  Either text or pdf")
                .addOption("d", "dir", true, "Path to directory to save result.  Optional.  If omitted it is saved in same directory as original.")
                .addOption("h", "help", false, "Show help");
        try {
            
            CommandLineParser parser = new DefaultParser();
            CommandLine line = parser.parse(opts, args);
            // Help is checked first, so it prints usage and exits with 0 even when other options
            // or files are also given.
            if ( line.hasOption("help")){
                printHelp(opts);
                System.exit(0);
            }
            
            // The constructor's array is replaced by the leftover non-option arguments, which are
            // treated as input paths below.
            args = line.getArgs();
            // Any value other than "text" (case ignored) selects searchable PDF: omitted gives
            // TEXT, "-f TEXT" gives TEXT, while "-f pdf" or even "-f txt" gives SEARCHABLE_PDF.
            OCRSettings.OutputMode outputMode = line.getOptionValue("format", "text").equalsIgnoreCase("text") 
                    ? OCRSettings.OutputMode.TEXT
                    : OCRSettings.OutputMode.SEARCHABLE_PDF;

            OCRJob job = new OCRJob();
            // Defaults are loaded before the explicit settings so the output mode and directory
            // chosen here override them.
            Application.getInstance().getJobDefaults().loadDefaults(job);
            job.ocrSettings().outputMode(outputMode);
            if ( line.hasOption("dir")){
                
                File outputDir = new File(line.getOptionValue("dir"));
                // The path must both exist and be a directory; a regular file is also rejected
                // with status 1.
                if ( !outputDir.exists() || !outputDir.isDirectory() ){
                    System.err.println("Output directory "+outputDir+ " does not exist");
                    System.exit(1);
                }
                job.ocrSettings().saveInSameDir(false);
                
                System.out.println("Setting output folder to "+outputDir);
                job.outputFolder(outputDir);
            } else {
                job.ocrSettings().saveInSameDir(true);
            }
            
            boolean added = false;
            for (String arg : args) {
                // The "convert" word used to enter command-line mode arrives as a plain argument
                // and is skipped so it is not taken for an input file.
                if ( "convert".equals(arg)) continue;
                File f = new File(arg);
                // A missing file is only reported and skipped; the run fails only when no file at
                // all was added.
                if ( !f.exists()){
                    System.out.println("File "+f+" doesn't exist.  Skipping");
                } else {
                    added = true;
                    System.out.println("Adding "+f+" to conversion queue");
                    job.add(f);
                }
            }
            if ( !added ){
                System.err.println("No files specified for conversion");
                printHelp(opts);
                System.exit(1);
            } 
            OCRJobQueue queue = new OCRJobQueue();
            queue.add(job);
            
            // Observers are attached after the job is queued, so only status changes reported from
            // this point are printed.
            for ( OCRJob.Item item : queue.items()){
                item.addObserver(new Observer(){
                    @Override
                    public void update(Observable o, Object arg) {
                        System.out.println("Item status updated for "+item.inputFile()+": "+item.status());
                        // Only COMPLETE and FAILED print an extra line; any other status shows
                        // just the generic update line above.
                        switch ( item.status() ) {
                            case COMPLETE :
                                System.out.println(item.inputFile()+" successfully converted. Written to "+item.outputFile());
                                
                                break;
                            case FAILED :
                                System.out.println("Conversion of "+item.inputFile()+" failed: "+item.message());
                                break;
                        }
                    }
                    
                });
            }
            
            
            try {
                // Shutdown followed by awaitTermination blocks for up to one day until queued work
                // ends; any error here is printed and the run still continues to exit.
                queue.shutdown();
                queue.awaitTermination(1, TimeUnit.DAYS);
            } catch (Throwable t){
                t.printStackTrace();
            }
            
            try {
                synchronized(this){
                    // Pauses up to five seconds, or until notified on this controller, before the
                    // final exit with status 0.
                    this.wait(5000);
                }
                
                
            } catch (Throwable t){
                t.printStackTrace();
            }
            System.exit(0);
        } catch (ParseException ex) {
            // A parse error is logged with the help, and the process exits with status 1.
            Logger.getLogger(CLIController.class.getName()).log(Level.SEVERE, null, ex);
            printHelp(opts);
            System.exit(1);
        }
    }
    
    /**
     * HelpFormatter writes the usage line and each option's description to standard output.
     */
    private void printHelp(Options opts){
        HelpFormatter help = new HelpFormatter();
        help.printHelp("pdfocrx.exe [options] file1.pdf file2.pdf ...", opts);
        
    }
    
}
