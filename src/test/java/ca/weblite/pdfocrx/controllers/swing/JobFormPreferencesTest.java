/*
 * Tests the job form, the no-prompt shortcut and the preferences dialog against a real Application
 * whose folder dialog is replaced by Dialogs. Every folder request adds to asked and returns
 * chosen, which is null until a test sets it. setUp makes a tessdata folder holding empty eng and
 * fra files and a five-page blank PDF, then resets the stored OCR settings, output folder and app
 * settings. restart builds a fresh Application to check what the earlier one persisted. The
 * helpers select combo items by their shown text and set spinners on the event thread, returning
 * the value the spinner settled on so its limits can be asserted.
 */
package ca.weblite.pdfocrx.controllers.swing;

import ca.weblite.ocr.OCRJob;
import ca.weblite.ocr.OCRSettings;
import ca.weblite.ocr.ui.swing.OCRJobForm;
import ca.weblite.pdfocrx.app.AppSettings;
import ca.weblite.pdfocrx.app.Application;
import ca.weblite.util.PlatformUtil;
import java.awt.*;
import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import javax.swing.*;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import static org.junit.Assert.*;
import static ca.weblite.pdfocrx.controllers.swing.SwingDriver.*;

/**
 * The job form's defaults, output folder and page rules, the no-prompt path and the preferences
 * dialog, driven through their controllers. Folder dialogs answer with {@code chosen}.
 */
public class JobFormPreferencesTest {

    private static final String JOB = "OCR Conversion Settings", PREFS = "PDF OCR X Preferences";
    private static final String NO_PROMPT = "Convert at once with the default settings (no prompt)";
    private static final String AUTO_OPEN = "Open the converted file (auto-open)";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * chosen is the answer every folder dialog gives; while it is null, no folder is chosen.
     */
    private File chosen, pdf, tessdata;
    private int asked;
    private Application app;

    private class Dialogs extends PlatformUtil {
        @Override
        public File openDirectoryDialog(Object parent, String title, File dir, File selected){
            // Dialogs is an inner class, so each instance installed by restart adds to the same
            // counter.
            asked++;
            return chosen;
        }
    }

    @Before
    public void setUp() throws Exception {
        tessdata = tmp.newFolder("tessdata");
        // Empty files named for eng and fra are enough for both languages to be listed once the
        // installed set is refreshed.
        new File(tessdata, "eng.traineddata").createNewFile();
        new File(tessdata, "fra.traineddata").createNewFile();
        pdf = tmp.newFile("five.pdf");
        try (PDDocument doc = new PDDocument()){
            // Five blank pages give the page spinners an upper limit of 5.
            for ( int i = 0; i < 5; i++ ) doc.addPage(new PDPage());
            doc.save(pdf);
        }
        // Stored settings from earlier runs are reset, so each test starts from the plain
        // defaults.
        app = restart();
        app.setOCRSettings(new OCRSettings());
        app.setOutputFolder(null);
        app.setAppSettings(new AppSettings().autoOpen(false));
    }

    @After
    public void tearDown() throws Exception {
        edt(() -> { for ( Window w : Window.getWindows() ) w.dispose(); });
        // Clears the platform override installed by restart.
        PlatformUtil.instance(null);
    }

    /** A new platform and application, reading what the last one stored. */
    private Application restart(){
        // The dialog override is installed before the Application is built.
        PlatformUtil.instance(new Dialogs());
        Application a = new Application();
        a.setTessDataPath(tessdata.getPath());
        // Rescans the tessdata folder so the new languages are offered.
        a.getLanguageManager().refreshInstalled();
        return a;
    }

    private static Object item(JComboBox c, String text){
        for ( int i = 0; i < c.getItemCount(); i++ ){
            // Compared by String.valueOf, because the items may be enums or other objects rather
            // than strings.
            if ( String.valueOf(c.getItemAt(i)).equals(text) ) return c.getItemAt(i);
        }
        return null;
    }

    /** The combo box offering this item. */
    private static JComboBox combo(Container c, String text){
        // The first combo box holding that item, or null when none holds it.
        return find(c, JComboBox.class, cb -> item(cb, text) != null);
    }

    private static void choose(Container c, String text) throws Exception {
        JComboBox cb = combo(c, text);
        // invokeAndWait ensures the selection's listeners have run before the test goes on.
        EventQueue.invokeAndWait(() -> cb.setSelectedItem(item(cb, text)));
    }

    /** Sets the start (0) or end (1) spinner and returns what it shows then. */
    private static Object spin(Container c, int which, int value) throws Exception {
        // Relies on the start spinner coming before the end spinner in component order.
        List<JSpinner> s = find(c, JSpinner.class); // start, then end
        // Returns what the spinner holds after setValue, so a clamped value can be asserted.
        return edt(() -> { s.get(which).setValue(value); return s.get(which).getValue(); });
    }

    private static void assertSettings(OCRSettings s, OCRSettings.OutputMode mode, String lang, OCRSettings.InputQuality q){
        assertEquals(mode, s.outputMode());
        assertEquals(lang, s.language());
        assertEquals(q, s.inputQuality());
    }

    @Test
    public void convertQueuesTheChoicesAndTheNextJobStartsFromThem() throws Exception {
        // Built on the event thread but never started; the job form is opened by the queued call
        // below.
        ApplicationFrameController frame = edt(() -> new ApplicationFrameController(app));
        EventQueue.invokeLater(() -> frame.createJobForFiles(new File[]{ pdf }));
        Window w = dialog(JOB);
        click(w, "Searchable PDF");
        choose(w, "fra");
        choose(w, "Low");
        choose(w, "RANGE");
        // The spinners are one-based, so 2 and 4 give the description "pp.2-4" checked below.
        spin(w, 0, 2);
        spin(w, 1, 4);
        // No folder: it is asked for, and nothing is queued while none is chosen.
        click(w, "Convert");
        // With no folder chosen, Convert asks for one once and, given null, queues nothing.
        assertEquals(1, asked);
        assertTrue(app.getJobQueue().items().isEmpty());
        chosen = tmp.newFolder("out");
        click(w, "Convert");
        List<OCRJob.Item> items = app.getJobQueue().items();
        assertEquals(1, items.size());
        assertSettings(items.get(0).job().ocrSettings(), OCRSettings.OutputMode.SEARCHABLE_PDF, "fra", OCRSettings.InputQuality.Low);
        assertEquals(chosen, items.get(0).job().outputFolder());
        assertEquals("5 pages (pp.2-4)", items.get(0).pagesDescription());

        EventQueue.invokeLater(() -> frame.createJobForFiles(new File[]{ pdf }));
        w = dialog(JOB);
        assertTrue(find(w, AbstractButton.class, b -> "Searchable PDF".equals(b.getText())).isSelected());
        assertEquals("fra", String.valueOf(combo(w, "fra").getSelectedItem()));
        assertEquals("Low", combo(w, "Low").getSelectedItem());
        // The form shows the saved folder by its name, out.
        assertNotNull(find(w, JLabel.class, l -> "out".equals(l.getText())));
        click(w, "Cancel");
        // Cancelling the second form leaves the queue at its one item.
        assertEquals(1, app.getJobQueue().items().size());

        OCRJob next = new OCRJob();
        Application again = restart();
        // A fresh Application loads the stored defaults into a new job: the last Convert's mode,
        // language, quality and folder.
        again.getJobDefaults().loadDefaults(next);
        assertSettings(next.ocrSettings(), OCRSettings.OutputMode.SEARCHABLE_PDF, "fra", OCRSettings.InputQuality.Low);
        assertEquals(chosen, next.outputFolder());
    }

    /** The item's pages as the form shows them, one-based. */
    private static String pages(OCRJob.Item i){
        // Converts the item's zero-based pages to the one-based form the spinners use; startPage 1
        // gives "2".
        return (i.startPage()+1)+"-"+(i.endPage()+1);
    }

    @Test
    public void pageRangesOfTheFormAreTheItemsPages() throws Exception {
        OCRJob job = new OCRJob();
        job.add(pdf);
        OCRJob.Item item = job.getInputFiles().get(0);
        // Zero-based 1 to 3 shows as pages 2-4.
        job.pageRange(1, 3);
        OCRJobForm form = edt(() -> new OCRJobForm(job, app.getLanguageManager()));
        assertEquals("2-4", pages(item));
        choose(form, "SINGLE");
        // SINGLE keeps one page; 0 is raised to 1, and 9 is lowered to the page count, 5.
        assertEquals(1, spin(form, 0, 0));
        assertEquals("1-1", pages(item));
        assertEquals(5, spin(form, 0, 9));
        assertEquals("5-5", pages(item));

        choose(form, "RANGE");
        // Switching to RANGE spans every page, 1-5.
        assertEquals("1-5", pages(item));
        spin(form, 0, 2);
        // With start at 2, an end of 1 is raised to 2; an end of 9 is lowered to 5.
        assertEquals(2, spin(form, 1, 1));
        assertEquals("2-2", pages(item));
        assertEquals(5, spin(form, 1, 9));
        assertEquals("2-5", pages(item));
        spin(form, 1, 3);
        // With end at 3, start 4 is accepted, and then an end of 0 is raised to the start, giving
        // 4-4.
        assertEquals(4, spin(form, 0, 4));
        assertEquals(4, spin(form, 1, 0));
        assertEquals("4-4", pages(item));

        choose(form, "ALL");
        // ALL covers every page again.
        assertEquals("1-5", pages(item));
    }

    @Test
    public void noPromptQueuesAtOnceWithTheSavedDefaults() throws Exception {
        app.setAppSettings(new AppSettings().promptMode(AppSettings.PromptMode.NO_PROMPT));
        app.setOCRSettings(new OCRSettings().outputMode(OCRSettings.OutputMode.SEARCHABLE_PDF).language("fra"));
        ApplicationFrameController frame = edt(() -> new ApplicationFrameController(app));
        // Runs the drop and counts the queue on the event thread, returning that count.
        Callable<Integer> drop = () -> { frame.createJobForFiles(new File[]{ pdf }); return app.getJobQueue().items().size(); };
        assertEquals(0, (int)edt(drop));
        // With no saved folder, even no-prompt asks for one, and queues nothing when the answer is
        // null.
        assertEquals(1, asked);
        chosen = tmp.newFolder("out");
        assertEquals(1, (int)edt(drop));
        assertEquals(2, asked);
        OCRJob job = app.getJobQueue().items().get(0).job();
        // Quality is the default High, since only mode and language were saved.
        assertSettings(job.ocrSettings(), OCRSettings.OutputMode.SEARCHABLE_PDF, "fra", OCRSettings.InputQuality.High);
        assertEquals(chosen, job.outputFolder());
        // The chosen folder is persisted, so a restarted Application reads it back.
        assertEquals(chosen, restart().getOutputFolder());
        // The saved folder is used without asking.
        assertEquals(2, (int)edt(drop));
        assertEquals(2, asked);
        app.disableFeature(Application.Feature.NOPROMPT);
        // With NOPROMPT disabled, the drop does not queue at once, so the count stays 2.
        assertEquals(2, (int)edt(drop));
    }

    @Test
    public void preferencesSaveKeepsThemAndCancelDropsThem() throws Exception {
        // Queued on the event thread with a null parent, so dialog() finds the preferences window
        // by its title.
        EventQueue.invokeLater(new OCRPreferencesFormController(app, null));
        Window w = dialog(PREFS);
        click(w, NO_PROMPT);
        click(w, AUTO_OPEN);
        // Cancel discards both toggles, leaving PROMPT mode and autoOpen false.
        click(w, "Cancel");
        assertEquals(AppSettings.PromptMode.PROMPT, app.getAppSettings().promptMode());
        assertFalse(app.getAppSettings().autoOpen());

        EventQueue.invokeLater(new OCRPreferencesFormController(app, null));
        w = dialog(PREFS);
        click(w, NO_PROMPT);
        click(w, AUTO_OPEN);
        // Opens the job form for editing the defaults, whose Save stores them instead of queuing a
        // job.
        click(w, "Adjust Settings...");
        Window job = dialog(JOB);
        click(job, "Searchable PDF");
        choose(job, "fra");
        choose(job, "Low");
        click(job, "Save");
        click(w, "Save");
        // A restarted Application reads back what the two Saves stored.
        Application again = restart();
        assertEquals(AppSettings.PromptMode.NO_PROMPT, again.getAppSettings().promptMode());
        assertTrue(again.getAppSettings().autoOpen());
        assertSettings(again.getOCRSettings(), OCRSettings.OutputMode.SEARCHABLE_PDF, "fra", OCRSettings.InputQuality.Low);

        // Without NOPROMPT, choosing it brings the upgrade prompt and prompt mode stays.
        again.disableFeature(Application.Feature.NOPROMPT);
        EventQueue.invokeLater(new OCRPreferencesFormController(again, null));
        w = dialog(PREFS);
        click(w, NO_PROMPT);
        // The upgrade prompt is refused, so the mode stays at PROMPT even after Save.
        click(dialog("Enterprise Edition Feature"), "Not Now");
        click(w, "Save");
        assertEquals(AppSettings.PromptMode.PROMPT, again.getAppSettings().promptMode());
    }
}
