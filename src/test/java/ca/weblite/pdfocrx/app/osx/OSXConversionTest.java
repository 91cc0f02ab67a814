/*
 * Converts a two-page scanned PDF by running OSXMainCLI as a separate process through
 * WinMainCLITest.start, once to text and once to a searchable PDF. The run folder holds copies of
 * the ScoobyView and tesseract scripts from stubs/macos at the paths the macOS start uses, and a
 * tessdata link to the system Tesseract 5 data. Outputs land beside the input as scan.txt and
 * scan.searchable.pdf; the text must contain every page's words, and each PDF page's text its own
 * words.
 */
package ca.weblite.pdfocrx.app.osx;

import ca.weblite.ocr.TestFiles;
import ca.weblite.pdfocrx.app.win.WinMainCLITest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.*;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A scanned PDF converted by the macOS start's command-line branch, run as a process from a folder
 * laid out as the README's macOS start (ScoobyView, tesseract4/bin/tesseract, tesseract4/tessdata),
 * so that OSXMain's own setup wires the ScoobyView and tesseract stand-ins and OSXPlatformUtil.
 */
public class OSXConversionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each string becomes one page image, so the searchable check can match page i to PAGES[i].
     */
    private static final String[] PAGES = {"Harbour lights", "Garden gate"};

    private static void copyExecutable(String from, File to) throws Exception {
        // mkdirs creates tesseract4/bin for the tesseract copy; setExecutable lets the process run
        // the copied script.
        to.getParentFile().mkdirs();
        Files.copy(Paths.get(from), to.toPath());
        to.setExecutable(true);
    }

    @Test
    public void scannedPDFBecomesTextAndSearchablePDF() throws Exception {
        File dir = tmp.newFolder("ocr-mac");
        copyExecutable("stubs/macos/ScoobyView", new File(dir, "ScoobyView"));
        copyExecutable("stubs/macos/tesseract", new File(dir, "tesseract4/bin/tesseract"));
        Files.createSymbolicLink(new File(dir, "tesseract4/tessdata").toPath(), Paths.get("/usr/share/tesseract-ocr/5/tessdata"));
        File pdf = TestFiles.pdf(tmp.getRoot(), "scan.pdf", PAGES);

        WinMainCLITest.Run run = WinMainCLITest.start(dir, OSXMainCLI.class, "-f", "text", pdf.getPath());
        // run.out is the assertion message, so a nonzero exit shows everything the process
        // printed.
        assertEquals(run.out, 0, run.exit);
        String text = new String(Files.readAllBytes(new File(tmp.getRoot(), "scan.txt").toPath()), "UTF-8");
        for ( String words : PAGES ){
            assertTrue(text, text.contains(words));
        }

        run = WinMainCLITest.start(dir, OSXMainCLI.class, "-f", "pdf", pdf.getPath());
        assertEquals(run.out, 0, run.exit);
        File searchable = new File(tmp.getRoot(), "scan.searchable.pdf");
        for ( int i=0; i<PAGES.length; i++ ){
            assertTrue("page "+(i+1), TestFiles.pageText(searchable, i+1).contains(PAGES[i]));
        }
    }
}
