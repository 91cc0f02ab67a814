package ca.weblite.pdfocrx.controllers.swing;

import ca.weblite.ocr.OCRJob;
import ca.weblite.ocr.OCRSettings;
import ca.weblite.ocr.TesseractWrapper;
import ca.weblite.ocr.TesseractWrapperCLI;
import ca.weblite.ocr.ui.swing.OCRApplicationFrame;
import ca.weblite.ocr.ui.swing.OCRJobForm;
import ca.weblite.ocr.ui.swing.OCRJobQueueBrowser.OCRJobTile;
import ca.weblite.pdfocrx.app.AppSettings;
import ca.weblite.pdfocrx.app.Application;
import ca.weblite.pdfocrx.app.win.PDFBoxScoobyViewDelegate;
import ca.weblite.util.HTTPForm;
import ca.weblite.util.ScoobyView;
import com.sun.net.httpserver.HttpServer;
import java.awt.*;
import java.awt.datatransfer.*;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;
import javax.imageio.ImageIO;
import javax.swing.*;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import static org.junit.Assert.*;

/**
 * The window start: files, folders and pasted input reach the queue through the job form, the
 * feature gates refuse, tiles follow their items, and the first-run question posts the form.
 */
public class ApplicationFrameControllerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<Application.Feature> refused = new ArrayList<>();
    private String registrationUrl;

    @BeforeClass
    public static void engine(){
        TesseractWrapper.setFactory(new TesseractWrapperCLI.Factory());
        ScoobyView.setDelegate(new PDFBoxScoobyViewDelegate());
        Preferences.userNodeForPackage(OCRApplicationFrame.class).putBoolean("firstRun", false);
    }

    @After
    public void closeWindows() throws Exception {
        edt(() -> { for ( Window w : Window.getWindows() ) w.dispose(); });
    }

    private Application app(Application.Feature... disabled){
        Application app = new Application(){
            @Override
            protected boolean alertFeatureDisallowed(Feature feature){
                refused.add(feature);
                return new EnterpriseEditionUpgradePrompt().promptUpgrade(feature);
            }

            @Override
            public String getProperty(String name){
                return "REGISTRATION_URL".equals(name) && registrationUrl != null ? registrationUrl : super.getProperty(name);
            }
        };
        for ( Application.Feature f : disabled ) app.disableFeature(f);
        app.setTessDataPath("/usr/share/tesseract-ocr/5/tessdata");
        app.setAppSettings(new AppSettings().promptMode(AppSettings.PromptMode.PROMPT).autoOpen(false));
        return app;
    }

    private ApplicationFrameController start(Application app) throws Exception {
        ApplicationFrameController ctrl = new ApplicationFrameController(app);
        EventQueue.invokeLater(ctrl);
        return ctrl;
    }

    private File image(String name, String text) throws IOException {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        ImageIO.write(picture(text), "png", f);
        return f;
    }

    private static BufferedImage picture(String text){
        BufferedImage img = new BufferedImage(900, 220, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 900, 220);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 56));
        g.drawString(text, 40, 130);
        g.dispose();
        return img;
    }

    /** A PDF of one page per text, each page showing its text as a picture. */
    private File pdf(String name, String... texts) throws IOException {
        File f = tmp.newFile(name);
        try (PDDocument doc = new PDDocument()){
            for ( String text : texts ){
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)){
                    cs.drawImage(LosslessFactory.createFromImage(doc, picture(text)), 36, 500, 540, 132);
                }
            }
            doc.save(f);
        }
        return f;
    }

    private static void edt(Runnable r) throws Exception {
        EventQueue.invokeAndWait(r);
    }

    /** Waits until the condition, checked on the event thread, holds. */
    private static void await(String what, BooleanSupplier cond) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        boolean[] met = new boolean[1];
        while ( true ){
            edt(() -> met[0] = cond.getAsBoolean());
            if ( met[0] ) return;
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    private static <T extends Component> List<T> find(Container c, Class<T> type){
        List<T> out = new ArrayList<>();
        for ( Component child : c.getComponents() ){
            if ( type.isInstance(child) ) out.add(type.cast(child));
            if ( child instanceof Container ) out.addAll(find((Container)child, type));
        }
        return out;
    }

    private static JDialog dialog(String title) throws Exception {
        JDialog[] found = new JDialog[1];
        await("dialog " + title, () -> {
            for ( Window w : Window.getWindows() ){
                if ( w instanceof JDialog && w.isShowing() && title.equals(((JDialog)w).getTitle()) ) found[0] = (JDialog)w;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void click(Container c, String text) throws Exception {
        edt(() -> assertTrue("No button " + text, press(c, text)));
    }

    /** Clicks the showing button, or the menu item, of that text. */
    private static boolean press(Container c, String text){
        for ( AbstractButton b : find(c, AbstractButton.class) ){
            if ( text.equals(b.getText()) && (b.isShowing() || b instanceof JMenuItem) ){ b.doClick(); return true; }
        }
        return false;
    }

    /** The job the job form opened with, after the form is shown. */
    private static OCRJob jobForm() throws Exception {
        return find(dialog("OCR Conversion Settings"), OCRJobForm.class).get(0).job();
    }

    private static Set<File> inputs(OCRJob job){
        Set<File> out = new HashSet<>();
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
        File[] files = { image("a.png", "Hello window"), pdf("b.pdf", "Quiet river stones") };
        File out = tmp.newFolder("out");
        // As the start with file arguments does: the queue is shut once the files are handed on.
        EventQueue.invokeLater(() -> { ctrl.createJobForFiles(files); ctrl.shutdown(); });
        OCRJob job = jobForm();
        assertEquals(new HashSet<>(Arrays.asList(files)), inputs(job));
        edt(() -> {
            job.outputFolder(out);
            job.ocrSettings().outputMode(OCRSettings.OutputMode.TEXT).language("eng").saveInSameDir(false);
        });
        click(dialog("OCR Conversion Settings"), "Convert");
        assertTrue(ctrl.awaitTermination(2, TimeUnit.MINUTES));
        assertTrue(app.getJobQueue().items().size() == 2
                && app.getJobQueue().items().stream().allMatch(i -> i.status() == OCRJob.Status.COMPLETE));
        assertTrue(Files.readString(new File(out, "a.txt").toPath()).contains("Hello window"));
        assertTrue(Files.readString(new File(out, "b.txt").toPath()).contains("Quiet river stones"));
    }

    @Test
    public void aFolderBringsItsFiles() throws Exception {
        Application app = app();
        ApplicationFrameController ctrl = start(app);
        File a = image("scans/a.png", "One"), b = image("scans/b.png", "Two");
        EventQueue.invokeLater(() -> ctrl.createJobForFiles(new File[]{ a.getParentFile() }));
        assertEquals(new HashSet<>(Arrays.asList(a, b)), inputs(jobForm()));
        cancelJobForm();
        assertTrue(app.getJobQueue().items().isEmpty());
    }

    @Test
    public void disabledFeaturesAreRefused() throws Exception {
        Application app = app(Application.Feature.BATCH_CONVERT, Application.Feature.MULTIPAGE);
        ApplicationFrameController ctrl = start(app);
        File a = image("a.png", "One"), b = image("b.png", "Two"), twoPages = pdf("two.pdf", "One", "Two");

        EventQueue.invokeLater(() -> ctrl.createJobForFiles(new File[]{ a, b }));
        JDialog prompt = dialog("Enterprise Edition Feature");
        assertTrue(find(prompt, JLabel.class).stream().anyMatch(l -> l.getText().contains(Application.Feature.BATCH_CONVERT.localizedDescription())));
        click(prompt, "Not Now");

        EventQueue.invokeLater(() -> ctrl.createJobForFiles(new File[]{ twoPages }));
        click(dialog("Enterprise Edition Feature"), "Not Now");
        // A job form would be posted by now, and showing at the second turn of the event thread.
        edt(() -> {});
        edt(() -> {});
        for ( Window w : Window.getWindows() ){
            assertFalse(w instanceof JDialog && w.isShowing() && "OCR Conversion Settings".equals(((JDialog)w).getTitle()));
        }
        assertEquals(Arrays.asList(Application.Feature.BATCH_CONVERT, Application.Feature.MULTIPAGE), refused);
        assertTrue(app.getJobQueue().items().isEmpty());

        // A single page is let through, limited to its first page.
        EventQueue.invokeLater(() -> ctrl.createJobForFiles(new File[]{ a }));
        OCRJob job = jobForm();
        assertEquals(0, job.startPage());
        assertEquals(0, job.endPage());
        cancelJobForm();
    }

    @Test
    public void pasteTakesFilesThenAnImage() throws Exception {
        Application app = app();
        ApplicationFrameController ctrl = start(app);
        List<File> files = Arrays.asList(image("a.png", "One"), image("b.png", "Two"));
        java.awt.datatransfer.Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
        JMenuBar bar = ctrl.getApplicationFrame().getJMenuBar();
        Runnable paste = () -> {
            for ( int i = 0; i < bar.getMenuCount(); i++ ) press(bar.getMenu(i).getPopupMenu(), "Paste");
        };

        cb.setContents(transferable(DataFlavor.javaFileListFlavor, files), null);
        EventQueue.invokeLater(paste);
        assertEquals(new HashSet<>(files), inputs(jobForm()));
        cancelJobForm();

        cb.setContents(transferable(DataFlavor.imageFlavor, picture("Pasted")), null);
        EventQueue.invokeLater(paste);
        List<OCRJob.Item> items = jobForm().getInputFiles();
        assertEquals(1, items.size());
        BufferedImage pasted = ImageIO.read(items.get(0).inputFile());
        assertEquals(900, pasted.getWidth());
        assertEquals(220, pasted.getHeight());
        cancelJobForm();
    }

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
        CountDownLatch release = new CountDownLatch(1);
        // The first item waits for the test, so the second is still pending when it is cancelled.
        OCRJob job = new OCRJob(){
            @Override
            public Item newItem(File file){
                return new Item(file){
                    @Override
                    public void run(){
                        try { release.await(); } catch (InterruptedException ex) {}
                        super.run();
                    }
                };
            }
        };
        job.outputFolder(tmp.newFolder("out"));
        job.add(image("done.png", "Finished")).add(image("dropped.png", "Dropped"));
        edt(() -> { app.getJobQueue().add(job); app.getJobQueue().notifyObservers(); });

        await("tiles", () -> find(ctrl.getApplicationFrame(), OCRJobTile.class).size() == 2);
        OCRJobTile[] tiles = find(ctrl.getApplicationFrame(), OCRJobTile.class).toArray(new OCRJobTile[0]);
        assertSame(job.getInputFiles().get(1), tiles[1].item());
        click(tiles[1], "Cancel");
        release.countDown();
        await("tiles to show the outcome", () -> shows(tiles[0], OCRJob.Status.COMPLETE.name()) && shows(tiles[0], "Open")
                && shows(tiles[1], OCRJob.Status.CANCELLED.name()) && !shows(tiles[1], "Cancel"));
        assertEquals(OCRJob.Status.CANCELLED, tiles[1].item().status());
        assertFalse(tiles[1].item().outputFile().exists());
    }

    private static boolean shows(Container c, String text){
        for ( JLabel l : find(c, JLabel.class) ) if ( l.isShowing() && text.equals(l.getText()) ) return true;
        for ( AbstractButton b : find(c, AbstractButton.class) ) if ( b.isShowing() && text.equals(b.getText()) ) return true;
        return false;
    }

    @Test
    public void firstRunRegistrationIsPostedOnce() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> got = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch posted = new CountDownLatch(1);
        server.createContext("/register", ex -> {
            got.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(200, -1);
            ex.close();
            posted.countDown();
        });
        server.createContext("/broken", ex -> { ex.sendResponseHeaders(500, -1); ex.close(); });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            registrationUrl = base + "/register";
            Preferences prefs = Preferences.userNodeForPackage(OCRApplicationFrame.class);
            prefs.putBoolean("firstRun", true);
            start(app());
            click(dialog("Help Us Improve"), "Yes");
            assertTrue(posted.await(30, TimeUnit.SECONDS));
            String details = System.getProperty("os.name") + System.getProperty("os.version") + System.getProperty("os.arch");
            assertEquals("POST application/x-www-form-urlencoded; charset=UTF-8 details="
                    + URLEncoder.encode(details, StandardCharsets.UTF_8), got.get(0));
            await("first run cleared", () -> !prefs.getBoolean("firstRun", true));

            HTTPForm broken = new HTTPForm(base + "/broken");
            broken.addParam("details", "x");
            try {
                broken.submit();
                fail("A 500 answer must fail");
            } catch (IOException expected){
            }
        } finally {
            server.stop(0);
        }
    }
}
