/*
 * Drives the application window's controller end to end through SwingDriver, answering each dialog
 * by its title. Each test builds an Application whose feature gate records refusals in refused
 * before showing the upgrade prompt, and whose getProperty reads the test's settings first so the
 * rating and registration URLs point at local servers. The controller is started with invokeLater
 * and then fed files, folders, clipboard contents or queued jobs, and the test checks the job
 * form, the queue and the window's tiles. Class setup installs the command-line OCR engine and
 * clears the stored first-run flag. After each test every window is disposed and the global
 * application instance is cleared.
 */
package ca.weblite.pdfocrx.controllers.swing;

import ca.weblite.ocr.OCRJob;
import ca.weblite.ocr.OCRSettings;
import ca.weblite.ocr.TestFiles;
import ca.weblite.ocr.TesseractWrapper;
import ca.weblite.ocr.TesseractWrapperCLI;
import ca.weblite.ocr.ui.swing.OCRApplicationFrame;
import ca.weblite.ocr.ui.swing.OCRJobForm;
import ca.weblite.ocr.ui.swing.OCRJobQueueBrowser.OCRJobTile;
import ca.weblite.pdfocrx.app.AppSettings;
import ca.weblite.pdfocrx.app.Application;
import ca.weblite.pdfocrx.app.win.PDFBoxScoobyViewDelegate;
import ca.weblite.util.ScoobyView;
import com.sun.net.httpserver.HttpServer;
import java.awt.*;
import java.awt.datatransfer.*;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;
import javax.imageio.ImageIO;
import javax.swing.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import static org.junit.Assert.*;
import static ca.weblite.pdfocrx.controllers.swing.SwingDriver.*;

/**
 * The window start: files, folders and pasted input reach the queue through the job form, the
 * feature gates refuse, tiles follow their items, a finished item's rating is sent, and the
 * first-run question posts the form.
 */
public class ApplicationFrameControllerTest {

    /**
     * Each test gets a fresh root, removed afterwards, for its images, PDFs and output folders.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Filled in the order the gates are hit, so a test can check both which features were refused
     * and their sequence.
     */
    private final List<Application.Feature> refused = new ArrayList<>();
    /** Settings that take the place of the bundle's. */
    private final Properties settings = new Properties();

    /**
     * Runs once before every test in the class, so the engine, the viewer delegate and the
     * first-run flag are in place before any controller is built.
     */
    @BeforeClass
    public static void engine(){
        TesseractWrapper.setFactory(new TesseractWrapperCLI.Factory());
        ScoobyView.setDelegate(new PDFBoxScoobyViewDelegate());
        // Stored in the user preferences node, so it outlasts the run; the registration test sets
        // it back to true for itself.
        Preferences.userNodeForPackage(OCRApplicationFrame.class).putBoolean("firstRun", false);
    }

    @After
    public void closeWindows() throws Exception {
        // Runs on the event thread and covers every window, including dialogs left open by a
        // failed assertion. This keeps a later dialog() lookup by title from matching a leftover
        // window.
        edt(() -> { for ( Window w : Window.getWindows() ) w.dispose(); });
        // The rating test installs its app as the global instance, so it is cleared here before
        // the next test.
        Application.setInstance(null);
    }

    /**
     * Disabled features are switched off before the controller exists, so its first calls already
     * meet the gates.
     */
    private Application app(Application.Feature... disabled){
        Application app = new Application(){
            @Override
            protected boolean alertFeatureDisallowed(Feature feature){
                // Recorded before the prompt is shown, so the order in refused does not depend on
                // when the prompt is answered.
                refused.add(feature);
                return new EnterpriseEditionUpgradePrompt().promptUpgrade(feature);
            }

            @Override
            public String getProperty(String name){
                // The test's settings win. super.getProperty is still called every time, because
                // it supplies the default argument.
                return settings.getProperty(name, super.getProperty(name));
            }
        };
        for ( Application.Feature f : disabled ) app.disableFeature(f);
        app.setTessDataPath("/usr/share/tesseract-ocr/5/tessdata");
        // Whatever defaults another test stored (suffixes, modes) give way to the plain ones.
        app.setOCRSettings(new OCRSettings());
        // PROMPT makes every drop open the job form. autoOpen false keeps finished files from
        // being opened.
        app.setAppSettings(new AppSettings().promptMode(AppSettings.PromptMode.PROMPT).autoOpen(false));
        return app;
    }

    private ApplicationFrameController start(Application app) throws Exception {
        ApplicationFrameController ctrl = new ApplicationFrameController(app);
        // Queued rather than run at once, so start returns before the window exists; callers rely
        // on dialog() waiting for what appears.
        EventQueue.invokeLater(ctrl);
        return ctrl;
    }

    /** The job the job form opened with, after the form is shown. */
    private static OCRJob jobForm() throws Exception {
        // dialog() polls for up to two minutes. The first OCRJobForm inside it carries the job
        // that was handed to the form.
        return find(dialog("OCR Conversion Settings"), OCRJobForm.class).get(0).job();
    }

    private static Set<File> inputs(OCRJob job){
        Set<File> out = new HashSet<>();
        // Collected into a set, so the tests compare inputs without regard to order.
        for ( OCRJob.Item i : job.getInputFiles() ) out.add(i.inputFile());
        return out;
    }

    private static void cancelJobForm() throws Exception {
        click(dialog("OCR Conversion Settings"), "Cancel");
    }

    @Test
    public void severalFilesAreConvertedThroughTheJobForm() throws Exception {
        Application app = app();
        ApplicationFrameController ctrl = start(app);
        File[] files = { TestFiles.image(tmp.getRoot(), "a.png", "Hello window"), TestFiles.pdf(tmp.getRoot(), "b.pdf", "Quiet river stones") };
        File out = tmp.newFolder("out");
        // As the start with file arguments does: the queue is shut once the files are handed on.
        EventQueue.invokeLater(() -> { ctrl.createJobForFiles(files); ctrl.shutdown(); });
        // Waits for the form the queued call opens. The shutdown in the same event has not been
        // reached at this point.
        OCRJob job = jobForm();
        assertEquals(new HashSet<>(Arrays.asList(files)), inputs(job));
        // Set on the event thread while the form is open, so Convert queues the job with this
        // folder and text mode. saveInSameDir is false so the results land in out.
        edt(() -> {
            job.outputFolder(out);
            job.ocrSettings().outputMode(OCRSettings.OutputMode.TEXT).language("eng").saveInSameDir(false);
        });
        click(dialog("OCR Conversion Settings"), "Convert");
        // True only when every queued item has finished after the shutdown, within two minutes.
        assertTrue(ctrl.awaitTermination(2, TimeUnit.MINUTES));
        assertTrue(app.getJobQueue().items().size() == 2
                && app.getJobQueue().items().stream().allMatch(i -> i.status() == OCRJob.Status.COMPLETE));
        // Each output takes its input's base name with a .txt extension: a.png gives a.txt, and
        // b.pdf gives b.txt.
        assertTrue(Files.readString(new File(out, "a.txt").toPath()).contains("Hello window"));
        assertTrue(Files.readString(new File(out, "b.txt").toPath()).contains("Quiet river stones"));
    }

    @Test
    public void aFolderBringsItsFiles() throws Exception {
        Application app = app();
        ApplicationFrameController ctrl = start(app);
        File scans = tmp.newFolder("scans");
        File a = TestFiles.image(scans, "a.png", "One"), b = TestFiles.image(scans, "b.png", "Two");
        // Only the folder is passed. The form must list the two images inside it.
        EventQueue.invokeLater(() -> ctrl.createJobForFiles(new File[]{ scans }));
        assertEquals(new HashSet<>(Arrays.asList(a, b)), inputs(jobForm()));
        cancelJobForm();
        // Cancelling the form queues nothing.
        assertTrue(app.getJobQueue().items().isEmpty());
    }

    @Test
    public void disabledFeaturesAreRefused() throws Exception {
        Application app = app(Application.Feature.BATCH_CONVERT, Application.Feature.MULTIPAGE);
        ApplicationFrameController ctrl = start(app);
        File a = TestFiles.image(tmp.getRoot(), "a.png", "One"), b = TestFiles.image(tmp.getRoot(), "b.png", "Two");
        File twoPages = TestFiles.pdf(tmp.getRoot(), "two.pdf", "One", "Two");

        // Two files at once meet the BATCH_CONVERT gate.
        EventQueue.invokeLater(() -> ctrl.createJobForFiles(new File[]{ a, b }));
        JDialog prompt = dialog("Enterprise Edition Feature");
        // The prompt's labels must name the refused feature's localized description.
        assertTrue(find(prompt, JLabel.class).stream().anyMatch(l -> l.getText().contains(Application.Feature.BATCH_CONVERT.localizedDescription())));
        click(prompt, "Not Now");

        // One file that has two pages meets the MULTIPAGE gate instead.
        EventQueue.invokeLater(() -> ctrl.createJobForFiles(new File[]{ twoPages }));
        click(dialog("Enterprise Edition Feature"), "Not Now");
        // A job form would run at once after the prompt, and be showing by now.
        edt(() -> {});
        edt(() -> {});
        for ( Window w : Window.getWindows() ){
            assertFalse(w instanceof JDialog && w.isShowing() && "OCR Conversion Settings".equals(((JDialog)w).getTitle()));
        }
        // Exactly these two refusals, in this order; the later folder and single-page calls must
        // add none.
        assertEquals(Arrays.asList(Application.Feature.BATCH_CONVERT, Application.Feature.MULTIPAGE), refused);
        assertTrue(app.getJobQueue().items().isEmpty());

        // A folder is skipped, and then there is nothing to convert.
        edt(() -> ctrl.createJobForFiles(new File[]{ tmp.getRoot() }));
        assertTrue(app.getJobQueue().items().isEmpty());

        // A single page is let through, limited to its first page.
        EventQueue.invokeLater(() -> ctrl.createJobForFiles(new File[]{ a }));
        OCRJob job = jobForm();
        // Pages are zero-based. A single page under MULTIPAGE is limited to page 0 through page 0.
        assertEquals(0, job.startPage());
        assertEquals(0, job.endPage());
        cancelJobForm();
    }

    @Test
    public void pasteTakesFilesThenAnImage() throws Exception {
        Application app = app();
        ApplicationFrameController ctrl = start(app);
        List<File> files = Arrays.asList(TestFiles.image(tmp.getRoot(), "a.png", "One"), TestFiles.image(tmp.getRoot(), "b.png", "Two"));
        // The system clipboard is shared with the desktop, and each paste below overwrites it.
        java.awt.datatransfer.Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
        JMenuBar bar = ctrl.getApplicationFrame().getJMenuBar();
        // Presses Paste in every menu's popup. press matches menu items even when they are not
        // showing, so the menus need not be opened.
        Runnable paste = () -> {
            for ( int i = 0; i < bar.getMenuCount(); i++ ) press(bar.getMenu(i).getPopupMenu(), "Paste");
        };

        // A file list on the clipboard becomes a job of those files.
        cb.setContents(transferable(DataFlavor.javaFileListFlavor, files), null);
        EventQueue.invokeLater(paste);
        assertEquals(new HashSet<>(files), inputs(jobForm()));
        cancelJobForm();

        // An image on the clipboard becomes one input file. It is read back at the page's size,
        // 1275 by 1650 pixels.
        cb.setContents(transferable(DataFlavor.imageFlavor, TestFiles.page("Pasted")), null);
        EventQueue.invokeLater(paste);
        List<OCRJob.Item> items = jobForm().getInputFiles();
        assertEquals(1, items.size());
        BufferedImage pasted = ImageIO.read(items.get(0).inputFile());
        assertEquals(1275, pasted.getWidth());
        assertEquals(1650, pasted.getHeight());
        cancelJobForm();
    }

    /**
     * Offers one flavor. getTransferData returns the data whatever flavor is asked for.
     */
    private static Transferable transferable(DataFlavor flavor, Object data){
        return new Transferable(){
            public DataFlavor[] getTransferDataFlavors(){ return new DataFlavor[]{ flavor }; }
            public boolean isDataFlavorSupported(DataFlavor f){ return flavor.equals(f); }
            public Object getTransferData(DataFlavor f){ return data; }
        };
    }

    @Test
    public void tilesFollowTheirItemsToCompleteAndCancelled() throws Exception {
        Application app = app();
        ApplicationFrameController ctrl = start(app);
        // Holds the first item's run until the second item has been cancelled.
        CountDownLatch release = new CountDownLatch(1);
        // The first item waits for the test, so the second is still pending when it is cancelled.
        OCRJob job = new OCRJob(){
            @Override
            public Item newItem(File file){
                return new Item(file){
                    @Override
                    public void run(){
                        // An interrupt only ends the wait; the item still runs after it.
                        try { release.await(); } catch (InterruptedException ex) {}
                        super.run();
                    }
                };
            }
        };
        job.outputFolder(tmp.newFolder("out"));
        // add returns the job, so the two items are added in order: done first, then dropped.
        job.add(TestFiles.image(tmp.getRoot(), "done.png", "Finished")).add(TestFiles.image(tmp.getRoot(), "dropped.png", "Dropped"));
        // Tiles appear only after the queue's observers are notified; both calls run on the event
        // thread.
        edt(() -> { app.getJobQueue().add(job); app.getJobQueue().notifyObservers(); });

        // Tiles are built asynchronously, so the test polls until both exist.
        await("tiles", () -> find(ctrl.getApplicationFrame(), OCRJobTile.class).size() == 2);
        OCRJobTile[] tiles = find(ctrl.getApplicationFrame(), OCRJobTile.class).toArray(new OCRJobTile[0]);
        // The tiles follow the items' order, so the second tile belongs to the item that is about
        // to be cancelled.
        assertSame(job.getInputFiles().get(1), tiles[1].item());
        click(tiles[1], "Cancel");
        // Released only after the cancel, so the first item completes and the second never starts.
        release.countDown();
        await("tiles to show the outcome", () -> shows(tiles[0], OCRJob.Status.COMPLETE.name()) && shows(tiles[0], "Open")
                && shows(tiles[1], OCRJob.Status.CANCELLED.name()) && !shows(tiles[1], "Cancel"));
        assertEquals(OCRJob.Status.CANCELLED, tiles[1].item().status());
        // A cancelled item leaves no output file behind.
        assertFalse(tiles[1].item().outputFile().exists());
    }

    /**
     * Matches exact text on labels and buttons, counting only those currently showing, so a hidden
     * Cancel button does not count.
     */
    private static boolean shows(Container c, String text){
        for ( JLabel l : find(c, JLabel.class) ) if ( l.isShowing() && text.equals(l.getText()) ) return true;
        for ( AbstractButton b : find(c, AbstractButton.class) ) if ( b.isShowing() && text.equals(b.getText()) ) return true;
        return false;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void aFinishedItemIsRatedAndTheRatingSentWithItsFiles() throws Exception {
        File received = tmp.newFolder("received");
        // Port 0 lets the receiver pick a free port. Its error output is discarded so that the
        // stream cannot fill up and stall it.
        Process receiver = new ProcessBuilder("python3", "stubs/servers/post_receiver.py", received.getPath(), "--port", "0")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try {
            // readLine blocks until the receiver prints its first line, which is taken as the
            // port.
            String port = new BufferedReader(new InputStreamReader(receiver.getInputStream())).readLine();
            // Read through the getProperty override, ahead of the bundle's value.
            settings.setProperty("RATING_URL", "http://127.0.0.1:" + port + "/rate");
            Application app = app();
            // Installed as the global instance, which closeWindows clears afterwards.
            Application.setInstance(app);
            ApplicationFrameController ctrl = start(app);
            OCRJob job = new OCRJob();
            job.outputFolder(tmp.newFolder("out"));
            job.add(TestFiles.image(tmp.getRoot(), "a.png", "Rated words"));
            edt(() -> { app.getJobQueue().add(job); app.getJobQueue().notifyObservers(); });
            await("the Rate button", () -> shows(ctrl.getApplicationFrame(), "Rate..."));
            click(ctrl.getApplicationFrame(), "Rate...");
            JDialog rate = dialog("Rate this Conversion");

            // Neither a rating nor a comment: refused, and nothing is sent.
            EventQueue.invokeLater(() -> press(rate, "Submit"));
            // The refusal appears as a separate message dialog while the rating dialog stays open.
            JDialog refusal = dialog("Message");
            assertTrue(shows(refusal, "Please enter a comment or a rating between 1 and 5, and then press submit"));
            click(refusal, "OK");
            assertTrue(rate.isShowing());
            // The receiver has stored nothing.
            assertEquals(0, received.list().length);

            edt(() -> {
                // The star button is found by its tooltip; "4 of 5" sends the rating 4.
                find(rate, JButton.class, b -> "4 of 5".equals(b.getToolTipText())).doClick();
                find(rate, JTextArea.class).get(0).setText("Clear and quick");
                find(rate, JTextField.class).get(0).setText("user@example.org");
            });
            // Opts in to sending the input and output files along with the rating.
            click(rate, "Send the input and output files with my rating");
            click(rate, "Submit");
            assertTrue(shows(dialog("Message"), "Thank you for your feedback."));
            OCRJob.Item item = job.getInputFiles().get(0);
            // The first submission the receiver stores goes under 0001, with one file per form
            // field in fields/ and the uploads in files/.
            File sent = new File(received, "0001");
            // The os field joins name, architecture and version with spaces. The registration
            // details below use a different order and no separators.
            String[][] fields = {{"rating", "4"}, {"comments", "Clear and quick"}, {"email", "user@example.org"},
                {"os", System.getProperty("os.name") + " " + System.getProperty("os.arch") + " " + System.getProperty("os.version")},
                {"version", app.getVersionNumber()}, {"settings", job.ocrSettings().toString()}};
            for ( String[] field : fields ){
                assertEquals(field[0], field[1], read(new File(sent, "fields/" + field[0])));
            }
            // The input must arrive byte for byte; the output is compared as UTF-8 text.
            assertArrayEquals(Files.readAllBytes(item.inputFile().toPath()), Files.readAllBytes(new File(sent, "files/a.png").toPath()));
            assertEquals(read(item.outputFile()), read(new File(sent, "files/a.txt")));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the receiver running.
            receiver.destroy();
        }
    }

    @Test
    public void firstRunRegistrationIsPostedOnce() throws Exception {
        // Port 0 picks a free port; a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler runs on the server's thread while the test reads the list, hence the
        // synchronized list.
        List<String> got = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch posted = new CountDownLatch(1);
        server.createContext("/register", ex -> {
            // Method, content type and body are kept as one line, so a single assertion checks all
            // three.
            got.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 response with no body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
            // Counted down only after the exchange is closed, so got already holds the request
            // when await returns.
            posted.countDown();
        });
        server.start();
        try {
            settings.setProperty("REGISTRATION_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/register");
            Preferences prefs = Preferences.userNodeForPackage(OCRApplicationFrame.class);
            // Set to true so that starting the controller asks the first-run question.
            prefs.putBoolean("firstRun", true);
            start(app());
            click(dialog("Help Us Improve"), "Yes");
            assertTrue(posted.await(30, TimeUnit.SECONDS));
            String details = System.getProperty("os.name") + System.getProperty("os.version") + System.getProperty("os.arch");
            // details is os.name, os.version and os.arch joined with no separator, URL-encoded as
            // the only form field.
            assertEquals("POST application/x-www-form-urlencoded; charset=UTF-8 details="
                    + URLEncoder.encode(details, StandardCharsets.UTF_8), got.get(0));
            // The flag is cleared asynchronously, so the test polls until it is false.
            await("first run cleared", () -> !prefs.getBoolean("firstRun", true));
        } finally {
            // Stops with no delay, in finally, whatever the outcome.
            server.stop(0);
        }
    }
}
