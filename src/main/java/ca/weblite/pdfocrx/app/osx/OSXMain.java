/*
 * Starts the macOS desktop app. run shows a Swing splash window, then creates Cocoa autorelease
 * pools on the calling thread and on the event thread. It builds the shared Application from the
 * edition and disabled features a subclass supplies. Next it finds the tessdata directory and
 * tesseract binary and installs a TesseractWrapper factory that runs that binary with
 * TESSDATA_PREFIX set. Whether the ApplicationSupportDirectory system property exists picks the
 * path layout: either Contents/ with output sent to a log file, or the working directory. Last, it
 * hands args to CLIController or wires the Desktop handlers and starts the main frame controller.
 */
package ca.weblite.pdfocrx.app.osx;

import ca.weblite.jna.Environment;
import ca.weblite.objc.util.CocoaUtils;
import ca.weblite.ocr.TesseractWrapper;
import ca.weblite.ocr.TesseractWrapperCLI;
import ca.weblite.pdfocrx.app.Application;
import ca.weblite.pdfocrx.controllers.swing.AboutFrameController;
import ca.weblite.pdfocrx.controllers.swing.ApplicationFrameController;
import ca.weblite.pdfocrx.controllers.swing.CLIController;
import ca.weblite.pdfocrx.controllers.swing.EnterpriseEditionUpgradePrompt;
import ca.weblite.pdfocrx.controllers.swing.OCRPreferencesFormController;
import ca.weblite.util.PlatformUtil;
import ca.weblite.util.ScoobyView;
import ca.weblite.util.Version;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.SplashScreen;
import java.awt.Toolkit;
import java.awt.desktop.AboutEvent;
import java.awt.desktop.OpenFilesEvent;
import java.awt.desktop.PreferencesEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Subclasses choose the edition, the disabled features and the splash image. Set isCLI and call
 * setArgs before run, because run reads both.
 */
public abstract class OSXMain implements Runnable   {
    
    /**
     * Private and never reassigned here, so the tesseract4 branches are always taken: the
     * tesseract4 binary, with the prefix pointing at tessdata itself rather than its parent.
     */
    private boolean USE_TESSERACT_4 = true; 
    
    /**
     * When true, run skips the splash window and runs CLIController with args instead of opening
     * the main frame.
     */
    boolean isCLI;
    private String[] args;

    
    
    
    protected abstract Set<Application.Feature> getDisabledFeatures();
    
    protected abstract Application.Edition getEdition();
    
    
    public void setArgs(String[] args){
        this.args = args;
    }

    /**
     * The launcher's native splash, if any; it is set only by showNativeSplashScreen.
     */
    private SplashScreen splash;
    /**
     * Stays null in CLI mode, which makes setSplashMessage and hideSplashScreen do nothing.
     */
    private JFrame frameSplash;
    private JLabel splashMessage;

    /**
     * Erases a 200x40 area at (120,140) of the launcher splash image and draws a loading message
     * at baseline y=150. It returns early when no splash was configured or no graphics can be
     * created.
     */
    private void showNativeSplashScreen() {

        splash = SplashScreen.getSplashScreen();
        if (splash == null) {
            System.out.println("Splash screen is null");
            return;
        }
        Graphics2D g = splash.createGraphics();
        if (g == null) {
            System.out.println("Could not create splash graphics");
            return;
        }
        // With the Clear composite, fillRect erases the pixels to transparent instead of painting
        // them; setPaintMode then restores normal drawing for the text.
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(120, 140, 200, 40);
        g.setPaintMode();
        g.setColor(Color.BLACK);
        g.drawString("Loading OCR Support...", 120, 150);

        splash.update();

    }

    /**
     * Can be called from any thread; off the event thread it re-posts itself, because Swing
     * components must be changed there. If the splash frame doesn't exist yet, because
     * showSplashScreen is only queued by run, the message is dropped.
     */
    private void setSplashMessage(String message) {

        if (frameSplash == null) {
            return;
        }
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(() -> setSplashMessage(message));
        } else {
            splashMessage.setText(message);
            // The splash message is in a panel with a border layout between a label
            // and some white-space.  We need to revalidate the parent (panel) in order
            // to re-center the text.
            splashMessage.getParent().revalidate();
        }
    }
    
    /**
     * Class.getResource resolves this name relative to OSXMain's package; subclasses override it
     * to pick their own image.
     */
    protected String getSplashImageName(){
        return "splash-ce.png";
    }

    /**
     * Builds an undecorated frame sized to the splash image, with the message label across the
     * bottom, and centers it on the screen.
     */
    private void showSplashScreen() {
        if (isCLI) {
            return;
        }
        frameSplash = new JFrame();
        ImageIcon icn = new ImageIcon(OSXMain.class.getResource(this.getSplashImageName()));

        JPanel content = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                g.drawImage(icn.getImage(), 0, 0, frameSplash);
            }

            @Override
            public Dimension getPreferredSize() {
                return new Dimension(icn.getIconWidth(), icn.getIconHeight());
            }
        };
        content.setLayout(new BorderLayout());
        JLabel message = new JLabel("");
        splashMessage = message;
        message.setForeground(Color.white);
        message.setHorizontalAlignment(JLabel.CENTER);
        message.setVerticalAlignment(JLabel.CENTER);
        // The label is one third of the image height. For example, a 600x300 image gives a 600x100
        // strip where the white text is centered.
        message.setPreferredSize(new Dimension(icn.getIconWidth(), icn.getIconHeight() / 3));
        content.add(message, BorderLayout.SOUTH);
        frameSplash.setUndecorated(true);
        frameSplash.getContentPane().setLayout(new BorderLayout());
        frameSplash.getContentPane().add(content);
        frameSplash.pack();
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();

        // Centering example: a 1440x900 screen and a 600x300 frame give the location (720-300,
        // 450-150) = (420, 300).
        frameSplash.setLocation(dim.width / 2 - frameSplash.getSize().width / 2, dim.height / 2 - frameSplash.getSize().height / 2);
        frameSplash.setVisible(true);
    }

    private void hideSplashScreen() {
        if (frameSplash != null) {
            frameSplash.setVisible(false);
        }
    }

    private void hideNativeSplashScreen() {

        if (splash != null) {
            splash.close();
        }
    }

   
    /**
     * Runs on the calling thread. The slow tessdata setup happens here, not on the event thread,
     * so the splash can repaint and show its messages meanwhile.
     */
    @Override
    public void run() {
        // Queued and not waited for, so frameSplash may still be null during the first steps
        // below.
        EventQueue.invokeLater(() -> showSplashScreen());

        // Falls back to "10.0.0" when the os.version property is missing.
        Version osVersion = new Version(System.getProperty("os.version", "10.0.0"));
        Version minVersion = new Version("10.7.3");

        if (osVersion.compareTo(minVersion) < 0) {
        } 
        
        // Creates one pool on the current thread, and a second on the event thread through
        // invokeAndWait so it exists before run continues. Failures are only logged, and startup
        // goes on.
        CocoaUtils.createAutoreleasePool();
        if (!EventQueue.isDispatchThread()) {
            try {
                EventQueue.invokeAndWait(new Runnable() {
                    public void run() {
                        CocoaUtils.createAutoreleasePool();
                    }
                });
            } catch (InterruptedException ex) {
                Logger.getLogger(OSXMain.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InvocationTargetException ex) {
                Logger.getLogger(OSXMain.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        try {
            OSXPlatformUtil platform = new OSXPlatformUtil();

            // The override hands the decision to EnterpriseEditionUpgradePrompt and returns its
            // result.
            Application app = new Application() {
                @Override
                protected boolean alertFeatureDisallowed(Application.Feature feature) {
                    return new EnterpriseEditionUpgradePrompt().promptUpgrade(feature);
                }

            };
            // Features are disabled and the edition set before setInstance, so the instance is
            // fully configured when it is published.
            for (Application.Feature feature : this.getDisabledFeatures()) {
                app.disableFeature(feature);
            }
            app.setEdition(getEdition());
            Application.setInstance(app);

            final boolean sandboxenabled = "true".equals(System.getProperty("SandboxEnabled", "false"));

            for (String s : System.getProperties().stringPropertyNames()) {
            }

            ScoobyView.setDelegate(new OSXScoobyViewDelegate());

            // The presence of this property selects the Contents/ layout. The log directory itself
            // comes from LibraryDirectory.
            if (System.getProperties().containsKey("ApplicationSupportDirectory")) {
                PrintStream ps = null;
                File logFile = new File(System.getProperty("LibraryDirectory") + "/Logs", "pdfocrx.log");
                app.setLogFile(logFile);
                // Keeps one previous run: the existing log is renamed to pdfocrx.lastrun.log, and
                // its path is put in the LastLogFile property.
                if (logFile.exists()) {
                    File oldLog = new File(logFile.getParentFile(), "pdfocrx.lastrun.log");
                    logFile.renameTo(oldLog);
                    System.setProperty("LastLogFile", oldLog.getAbsolutePath());
                    logFile = new File(System.getProperty("LibraryDirectory") + "/Logs", "pdfocrx.log");
                }
                try {
                    logFile.createNewFile();
                } catch (IOException ex) {
                    ex.printStackTrace(System.err);
                }

                try {
                    // FileOutputStream truncates the new log. From here on both standard streams
                    // go to the file, including the environment dump below. If opening fails,
                    // output stays on the original streams.
                    ps = new PrintStream(new FileOutputStream(logFile));
                    System.setErr(ps);
                    System.setOut(ps);

                } catch (Exception ex) {
                    Logger.getLogger(OSXMain.class.getName()).log(Level.SEVERE, null, ex);
                } 

                File currDir = new File(".");
                System.out.println("Current directory is " + currDir.getAbsolutePath());
                System.out.println("User dir is " + System.getProperty("user.dir"));
                
                // The two messages bracket setupTessData, so the splash shows progress while it
                // runs.
                setSplashMessage("Loading OCR Components...");
                platform.setupTessData();
                setSplashMessage("OCR Components Loaded");

                // Relative paths here and below resolve against the process working directory.
                ScoobyView.setPath(new File("Contents/MacOS/ScoobyView").getAbsolutePath());
                File applicationSupport = platform.getApplicationSupportDirectory();
                File dataDir = new File(applicationSupport, "tessdata").getAbsoluteFile();
                
                // Sets TESSDATA_PREFIX in the native environment with overwrite=1. The same value
                // is also passed to each tesseract process through tessEnv.
                Environment.POSIX env = new Environment.POSIX();
                // With USE_TESSERACT_4 the prefix is the tessdata directory itself, not its parent.
                env.setenv("TESSDATA_PREFIX", (USE_TESSERACT_4 ? dataDir.getAbsolutePath() : dataDir.getParent()), 1);
                
                System.setProperty("TessDataPath", dataDir.getAbsolutePath());
                app.setTessDataPath(dataDir.getAbsolutePath());
                for (Map.Entry<String, String> e : System.getenv().entrySet()) {

                    System.out.println("ENV[" + e.getKey() + "]=" + e.getValue());
                }
                
                // Both candidates are made absolute against the working directory, so the factory
                // closures below capture a fixed path.
                File tessBinary = USE_TESSERACT_4
                        ? new File("./Contents/Resources/tesseract4/bin/tesseract").getAbsoluteFile()
                        : new File("./Contents/MacOS/tesseract").getAbsoluteFile();
                // A missing binary forces the JNI type, which sends control to the else branch and
                // ends the process with exit status 1.
                if (!tessBinary.exists()){
                    System.out.println("The tesseract binary cannot be found. "+tessBinary+". Using JNI");
                    System.setProperty("TesseractWrapperType", "JNI");
                }
                // The property defaults to CLI, so this branch runs unless the property was set to
                // another value or the binary is missing.
                if ("CLI".equals(System.getProperty("TesseractWrapperType", "CLI"))) {
                    System.out.println("Using Tesseract in CLI mode");
                    // For example, with dataDir /X/tessdata this gives
                    // "TESSDATA_PREFIX=/X/tessdata" on tesseract4, or "TESSDATA_PREFIX=/X" on the
                    // older layout.
                    final String[] tessEnv = new String[]{
                        "TESSDATA_PREFIX=" + (USE_TESSERACT_4 ? dataDir.getAbsolutePath() : dataDir.getParent())
                    };
                    System.out.println("TessEnv: " + Arrays.toString(tessEnv));
                    // Both overloads take the wrapper built by the superclass factory and point it
                    // at this binary and environment. The cast needs that factory to return a
                    // TesseractWrapperCLI.
                    TesseractWrapper.setFactory(new TesseractWrapperCLI.Factory() {
                        @Override
                        public TesseractWrapper newTesseractWrapper(Image inputImage, String lang) {
                            TesseractWrapperCLI out = (TesseractWrapperCLI) super.newTesseractWrapper(inputImage, lang);
                            out.setTesseractCMD(tessBinary.getAbsolutePath());
                            out.setTesseractENV(tessEnv);
                            return out;
                        }

                        @Override
                        public TesseractWrapper newTesseractWrapper(String inputImagePath, String lang) {
                            TesseractWrapperCLI out = (TesseractWrapperCLI) super.newTesseractWrapper(inputImagePath, lang);
                            out.setTesseractCMD(tessBinary.getAbsolutePath());
                            out.setTesseractENV(tessEnv);
                            return out;
                        }
                    });
                } else {
                    System.out.println("Using Tesseract in JNI mode");
                    // Any value other than CLI ends the process here with status 1.
                    System.err.println("JNI mode no longer supported");
                    System.exit(1);
                }

            } else {

                // Working-directory layout: ScoobyView, the tessdata directory and the binary all
                // resolve against the current directory.
                ScoobyView.setPath(new File("ScoobyView").getAbsolutePath());
                
                // For tesserac4, we'll change tessData to tesseract4/tessdata
                File dataDir = USE_TESSERACT_4 ? new File("tesseract4/tessdata").getAbsoluteFile() : new File("tessdata").getAbsoluteFile();
                // Prints the parent of the data directory, not the directory itself.
                System.out.println("Data dir: " + dataDir.getParent());
                Environment.POSIX env = new Environment.POSIX();
                
                env.setenv("TESSDATA_PREFIX", (USE_TESSERACT_4 ? dataDir.getAbsolutePath() : dataDir.getParent()), 1);
                app.setTessDataPath(dataDir.getAbsolutePath());
                // For Tesseract 4.  We'll switch the binary to tesseract4/bin/tesseract
                
                File tessBinary = USE_TESSERACT_4 ? new File("tesseract4/bin/tesseract") : new File("tessbinlibs-snowleopard/tesseract");
                // As in the other branch, a missing binary leads to the JNI path and exit status
                // 1.
                if (!tessBinary.exists()){
                    // Fall back to JNI
                    System.setProperty("TesseractWrapperType", "JNI");
                }
                if ("CLI".equals(System.getProperty("TesseractWrapperType", "CLI"))) {
                    System.out.println("Using CLI Tesseract");

                    final String[] tessEnv = new String[]{
                        "TESSDATA_PREFIX=" + (USE_TESSERACT_4 ? dataDir.getAbsolutePath() : dataDir.getParent())
                    };
                    System.out.println("Tesseract Env is "+Arrays.toString(tessEnv));
                    TesseractWrapper.setFactory(new TesseractWrapperCLI.Factory() {
                        @Override
                        public TesseractWrapper newTesseractWrapper(Image inputImage, String lang) {
                            TesseractWrapperCLI out = (TesseractWrapperCLI) super.newTesseractWrapper(inputImage, lang);
                            out.setTesseractCMD(tessBinary.getAbsolutePath());
                            out.setTesseractENV(tessEnv);
                            return out;
                        }

                        @Override
                        public TesseractWrapper newTesseractWrapper(String inputImagePath, String lang) {
                            TesseractWrapperCLI out = (TesseractWrapperCLI) super.newTesseractWrapper(inputImagePath, lang);
                            out.setTesseractCMD(tessBinary.getAbsolutePath());
                            out.setTesseractENV(tessEnv);
                            return out;
                        }
                    });
                } else {
                    System.out.println("Using JNI Tesseract");
                    System.err.println("JNI tesseract no longer supported");
                    System.exit(1);

                }

            }
            
            // Registered after tesseract setup, before either the CLI or the GUI path runs.
            PlatformUtil.instance(platform);

            // The CLI path returns here; no splash was shown, because showSplashScreen returns
            // early in CLI mode.
            if (this.isCLI) {
                CLIController cli = new CLIController(this.args);
                cli.run();
                return;

            }

            ApplicationFrameController ctrl = new ApplicationFrameController(app);
            
            // Files opened from the system arrive as a list; they are turned into an array and
            // passed to the controller on the event thread.
            Desktop.getDesktop().setOpenFileHandler((OpenFilesEvent ofe) -> {
                EventQueue.invokeLater(() -> {
                    ctrl.createJobForFiles(ofe.getFiles().toArray(new File[0]));
                });
            });

          
            // The in-app About and Preferences items are hidden because the application-menu
            // handlers registered next take over these actions.
            ctrl.hideAboutMenuItem();
            Desktop.getDesktop().setAboutHandler((AboutEvent ae) -> {
                EventQueue.invokeLater(new AboutFrameController(app));
            });
            ctrl.hidePreferencesMenuItem();
            Desktop.getDesktop().setPreferencesHandler((PreferencesEvent pe) -> {
                EventQueue.invokeLater(
                        new OCRPreferencesFormController(app, ctrl.getApplicationFrame())
                );
            });
            // The event queue runs tasks in order, so the splash is hidden before ctrl starts the
            // main frame.
            EventQueue.invokeLater(() -> hideSplashScreen());
            
                    
            EventQueue.invokeLater(ctrl);
           

        } catch (IOException ex) {
            // On an IOException during setup, the splash is hidden and the error logged. No main
            // frame is started.
            EventQueue.invokeLater(() -> hideSplashScreen());
            Logger.getLogger(OSXMain.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
