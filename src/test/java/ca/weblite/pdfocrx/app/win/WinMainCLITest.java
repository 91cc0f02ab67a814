/*
 * Runs WinMainCLI as a child JVM from a folder laid out like the Windows install and checks its
 * output files, console output and exit codes. layOut runs once for the class: it copies the
 * tesseract.exe script from stubs/windows, links tessdata to the system Tesseract 5 data, and
 * writes a one-page PNG and a two-page scanned PDF that all tests share. start is public and
 * static so OSXConversionTest can run its own main class the same way; cli runs WinMainCLI from
 * this class's folder.
 */
package ca.weblite.pdfocrx.app.win;

import ca.weblite.ocr.TestFiles;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * The command-line start, run as a process from a folder laid out as the Windows install is
 * (tesseract/tesseract.exe, tessdata), as the README runs it.
 */
public class WinMainCLITest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set once by layOut and shared by every test; outputs written beside a and b stay there for
     * later runs.
     */
    static File runDir, a, b;

    @BeforeClass
    public static void layOut() throws IOException {
        runDir = tmp.newFolder("install");
        File tess = new File(runDir, "tesseract/tesseract.exe");
        tess.getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/windows/tesseract.exe"), tess.toPath());
        tess.setExecutable(true);
        Files.createSymbolicLink(new File(runDir, "tessdata").toPath(), Paths.get("/usr/share/tesseract-ocr/5/tessdata"));
        File docs = tmp.newFolder("docs");
        a = TestFiles.image(docs, "a.png", "Harbour lighthouse keeper");
        b = TestFiles.pdf(docs, "b.pdf", "Mountain orchard apples", "Velvet telescope gazing");
    }

    /** What a start printed, and its exit code. */
    public static class Run {
        public int exit;
        public String out;
    }

    static Run cli(String... args) throws Exception {
        return start(runDir, WinMainCLI.class, args);
    }

    /**
     * Runs a start as a process from its folder, with the stand-ins' native libraries, and the
     * folder as its home and preferences.
     */
    public static Run start(File dir, Class<?> main, String... args) throws Exception {
        // The child gets this JVM's java, classpath and native library paths; prefs and user.home
        // point into dir, so saved preferences stay with that folder.
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"),
                "-Djna.library.path=" + System.getProperty("jna.library.path"),
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-Djava.util.prefs.userRoot=" + new File(dir, "prefs"),
                "-Duser.home=" + dir,
                main.getName()));
        cmd.addAll(Arrays.asList(args));
        // stderr is merged into stdout so one read captures everything; readAllBytes drains the
        // pipe until the process closes it, so the child cannot block on a full pipe before
        // waitFor.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        Run r = new Run();
        r.out = new String(p.getInputStream().readAllBytes());
        // waitFor returns false if the process is still running after five minutes, failing the
        // test instead of hanging it.
        assertTrue(p.waitFor(5, TimeUnit.MINUTES));
        r.exit = p.exitValue();
        return r;
    }

    @Test
    public void convertsToTextBesideTheInputsAndCountsOnOnRepeat() throws Exception {
        // missing.png does not exist; it is reported and skipped, and the run still exits 0
        // because a and b convert.
        Run r = cli("-f", "text", a.getPath(), b.getPath(), "missing.png");
        assertEquals(r.out, 0, r.exit);
        assertTrue(r.out.contains("Adding " + a + " to conversion queue"));
        assertTrue(r.out.contains("File missing.png doesn't exist.  Skipping"));
        assertTrue(r.out.contains("Item status updated for " + b + ": COMPLETE"));
        // Text goes beside each input with the extension replaced: a.png gives a.txt, b.pdf gives
        // b.txt.
        String aText = new String(Files.readAllBytes(new File(a.getParentFile(), "a.txt").toPath()));
        String bText = new String(Files.readAllBytes(new File(b.getParentFile(), "b.txt").toPath()));
        assertTrue(aText, aText.contains("Harbour lighthouse keeper"));
        assertTrue(bText, bText.contains("Mountain orchard apples") && bText.contains("Velvet telescope gazing"));

        // a.txt exists from the first run, so the second writes a-2.txt instead of replacing it.
        assertEquals(0, cli("-f", "text", a.getPath()).exit);
        assertTrue(new File(a.getParentFile(), "a-2.txt").exists());
    }

    @Test
    public void convertsToASearchablePDFInTheOutputFolder() throws Exception {
        File outDir = tmp.newFolder("out");
        // With -d the output goes to outDir, named from the input's base name plus
        // .searchable.pdf.
        Run r = cli("-f", "pdf", "-d", outDir.getPath(), b.getPath());
        assertEquals(r.out, 0, r.exit);
        File out = new File(outDir, "b.searchable.pdf");
        assertTrue(TestFiles.pageText(out, 1).contains("Mountain orchard apples"));
        assertTrue(TestFiles.pageText(out, 2).contains("Velvet telescope gazing"));
        // Page 1 must not hold page 2's words, so the text is placed page by page.
        assertFalse(TestFiles.pageText(out, 1).contains("Velvet"));
        try (PDDocument before = PDDocument.load(b); PDDocument after = PDDocument.load(out)){
            assertEquals(before.getNumberOfPages(), after.getNumberOfPages());
            // Page 0 of both files is rendered at scale 0.5, so the added text must leave the page
            // looking the same.
            BufferedImage x = new PDFRenderer(before).renderImage(0, 0.5f);
            BufferedImage y = new PDFRenderer(after).renderImage(0, 0.5f);
            int differ = 0;
            for ( int i=0; i<x.getWidth(); i++ ){
                for ( int j=0; j<x.getHeight(); j++ ){
                    if ( x.getRGB(i, j) != y.getRGB(i, j) ) differ++;
                }
            }
            // Under 1% of pixels may differ: a letter page at 0.5 is about 306 by 396, so the
            // limit is 306*396/100 = 1211 pixels.
            assertTrue("pixels that differ: " + differ, differ < x.getWidth() * x.getHeight() / 100);
        }
    }

    @Test
    public void refusesWhatItCannotConvert() throws Exception {
        // A file that does not exist leaves nothing to convert: exit 1 with the usage text.
        Run none = cli("-f", "text", "missing.png");
        assertEquals(1, none.exit);
        assertTrue(none.out.contains("No files specified for conversion"));
        assertTrue(none.out.contains("usage: pdfocrx.exe"));

        // An output folder that does not exist is refused with exit 1.
        Run noDir = cli("-d", new File(runDir, "nowhere").getPath(), a.getPath());
        assertEquals(1, noDir.exit);
        assertTrue(noDir.out.contains("does not exist"));

        // -h prints the help and exits 0.
        Run help = cli("-h");
        assertEquals(0, help.exit);
        assertTrue(help.out.contains("Output format.  Either text or pdf"));
    }
}
