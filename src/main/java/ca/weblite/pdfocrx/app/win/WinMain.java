/*
 * Starts the Windows build as either a GUI or a command-line tool. run sets up logging, platform
 * helpers, Tesseract paths and a shared Application built from the subclass's edition and disabled
 * features. It then either runs CLIController on the calling thread or starts
 * ApplicationFrameController on the event thread. For the GUI, any arguments are opened as one
 * job, after which the process exits. isCLI and args must be set before run is called.
 */
package ca.weblite.pdfocrx.app.win;

import ca.weblite.jna.Environment;
import ca.weblite.ocr.TesseractWrapper;
import ca.weblite.ocr.TesseractWrapperCLI;
import ca.weblite.pdfocrx.app.Application;
import ca.weblite.pdfocrx.controllers.swing.ApplicationFrameController;
import ca.weblite.pdfocrx.controllers.swing.CLIController;
import ca.weblite.pdfocrx.controllers.swing.EnterpriseEditionUpgradePrompt;
import ca.weblite.util.PlatformUtil;
import ca.weblite.util.ScoobyView;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class WinMain implements Runnable {
    
    /**
     * Stays null until setArgs is called; only the GUI path checks for null.
     */
    private String[] args=null;
    
    public void setArgs(String[] args){
        this.args = args;
        
    }
    
    /**
     * When true, the GUI path keeps console output instead of sending it to the log file.
     */
    boolean debug=false;
    
    @Override
    public void run() {
       
        
        // Remains null unless output is redirected; the stream is never closed because it then
        // serves as System.out and System.err.
        PrintStream ps = null;
        
        // The log file sits in the user's home directory and is truncated on every window run.
        File logFile = new File(System.getProperty("user.home"), "pdfocrx.log");
        // createNewFile does nothing if the file exists, and a failure here only prints, since the
        // FileOutputStream below still tries to open the file.
        try {
            logFile.createNewFile();
        } catch (IOException ex) {
            ex.printStackTrace(System.err);
        }

        try
        {
            // Console output is redirected only for the GUI when not debugging, so CLI output
            // still reaches the terminal and the log is opened only then.
            if ( !isCLI && !debug ){
                ps = new PrintStream(new FileOutputStream(logFile));
                // Printed before setOut, so this line reaches the original console and not the
                // log.
                System.out.println("Setting output to log file " + logFile);
                System.setErr(ps);
                System.setOut(ps);
            }
        }
        catch (FileNotFoundException ex)
        {
            ex.printStackTrace(System.err);
        }

        
        
        
        
        // Once shutdown starts, halt(0) stops the JVM at once with status 0, whatever exit code
        // was requested, so it is left out of the CLI, whose exit code tells of errors.
        if ( !isCLI ){
            Runtime.getRuntime().addShutdownHook(new Thread(new Runnable(){

                @Override
                public void run() {
                    Runtime.getRuntime().halt(0);
                }
            
            }));
        }
        
        
        WinPlatformUtil platform = new WinPlatformUtil();
        PlatformUtil.instance(platform);

        File appSupportDir = platform.getApplicationSupportDirectory();
        // Without a support directory, tessdata is looked for under the working directory.
        if ( appSupportDir == null ){
            appSupportDir = new File(".");
        }
        
        try {
            // A failure is logged and startup continues.
            platform.setupTessData();
        } catch (IOException ex) {
            Logger.getLogger(WinMain.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Using a disabled feature shows the upgrade prompt, and its answer is returned.
        Application app = new Application(){

            @Override
            protected boolean alertFeatureDisallowed(Feature feature) {
                return new EnterpriseEditionUpgradePrompt().promptUpgrade(feature);
            }


        };
        
        // Features are disabled and the edition set before setInstance, so the shared instance is
        // complete once it is published.
        for ( Application.Feature feature : getDisabledFeatures() ){
            app.disableFeature(feature);
        }
        
        
        app.setEdition(getEdition());
        
        Application.setInstance(app);

        String jnaPath = System.getProperty("jna.library.path");
        if ( jnaPath != null ){
            // ';' is the Windows path separator, so "C:\libs" becomes "C:\libs;." and the working
            // directory is searched last.
            jnaPath += ";.";
        } else {
            jnaPath = ".";
        }
        System.setProperty("jna.library.path", jnaPath);
        // Set the PDF handler that will be used with ScoobyView
        // to handle pdf->tif conversion
        ScoobyView.setDelegate(new PDFBoxScoobyViewDelegate());


        // The following is a hack to get TESSDATA_PREFIX set on the environment
        // so tesseract can see it.
         File dataDir = new File(appSupportDir, "tessdata").getAbsoluteFile();
         System.out.println("Data dir: "+dataDir.getParent());
         Environment.POSIX env = new Environment.POSIX();
         // TESSDATA_PREFIX gets the parent of tessdata; with support directory C:\App, the data
         // directory is C:\App\tessdata and the prefix is C:\App.
         env.setenv("TESSDATA_PREFIX", dataDir.getParent(), 1);
         System.setProperty("TessDataPath", dataDir.getAbsolutePath());

         app.setTessDataPath(dataDir.getAbsolutePath());

        // Resolved against the working directory as tesseract\tesseract.exe.
        System.setProperty("TESSERACT_PATH",  new File("tesseract"+File.separator+"tesseract.exe").getAbsolutePath());

        TesseractWrapper.setFactory(new TesseractWrapperCLI.Factory());
        

        PlatformUtil.instance( new WinPlatformUtil() );
        
        System.out.println(Arrays.toString(args));
        // The CLI returns here, so the frame controller and file jobs below are never created.
        if (isCLI){
            CLIController cli = new CLIController(args);
            cli.run();
            return;
        }
        
        appController = new ApplicationFrameController(app);
        // EventQueue runs tasks in order, so the controller runs before the file-job task queued
        // after it.
        EventQueue.invokeLater(appController);
        
        if ( args != null && args.length > 0 ){
            EventQueue.invokeLater(new Runnable(){

                @Override
                public void run() {
                    // Each argument is taken as a file path, and all of them go into a single job.
                    File[] files = new File[args.length];
                    for ( int i = 0; i<args.length; i++ ){
                        files[i] = new File(args[i]);
                    }
                    appController.createJobForFiles(files);
                    appController.shutdown();
                    closeOnComplete();
                }
                
            });
        }
        
    }
    
    /**
     * Waits up to a day for the controller to terminate, then about five seconds more, then exits;
     * errors from either wait are printed and ignored, so System.exit(0) is always reached.
     */
    private void closeOnComplete(){
       new Thread(){
           
            @Override
            public void run() {
                
                try {
                    appController.awaitTermination(1l, TimeUnit.DAYS);
                } catch (Throwable t){
                    t.printStackTrace();
                }
                try {
                    synchronized (this){
                        // Waits on the thread object itself as a timed pause.
                        wait(5000);
                    }
                    
                } catch (Throwable t ){
                    t.printStackTrace();
                }
                System.exit(0);
            }
            
        }.start();
      
        
    }
    
    /**
     * Set only on the GUI path; the file-job task and closeOnComplete read it.
     */
    private ApplicationFrameController appController;
    protected abstract Set<Application.Feature> getDisabledFeatures();
    /**
     * Defaults to false, which selects the GUI path.
     */
    boolean isCLI;
     
    protected abstract Application.Edition getEdition();
        
}
