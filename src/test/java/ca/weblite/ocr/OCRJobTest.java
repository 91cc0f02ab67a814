/*
 * Tests OCRJob by checking the output file names it picks under changing OCRSettings, the page
 * ranges it applies across items, and the status and text of items run through an executor that
 * works on the calling thread. Within a test, settings are changed step by step on one job, so
 * each assertion depends on every setting made before it.
 */
package ca.weblite.ocr;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * OCRJob's rules for output names, page ranges and the text it writes.
 */
public class OCRJobTest {

    /**
     * Gives each test a new empty folder and deletes it afterwards, so files made by one test
     * never affect another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void outputNames() throws Exception {
        File in = tmp.newFolder("in");
        File outDir = tmp.newFolder("out");
        File scan = new File(in, "scan.pdf");
        scan.createNewFile();
        OCRJob job = new OCRJob().outputFolder(outDir);
        job.add(scan);

        assertEquals(new File(outDir, "scan.txt"), job.outputFile(scan));
        job.ocrSettings().outputMode(OCRSettings.OutputMode.SEARCHABLE_PDF);
        assertEquals(new File(outDir, "scan.searchable.pdf"), job.outputFile(scan));

        // With the base name and "-2" both taken, the numbering moves past them to "-3".
        new File(outDir, "scan.searchable.pdf").createNewFile();
        new File(outDir, "scan-2.searchable.pdf").createNewFile();
        assertEquals(new File(outDir, "scan-3.searchable.pdf"), job.outputFile(scan));
        // Allowing overwrites lets the existing base name be used again.
        job.ocrSettings().overwriteTarget(true);
        assertEquals(new File(outDir, "scan.searchable.pdf"), job.outputFile(scan));

        // Saving beside the input takes precedence over the outputFolder set at the start.
        job.ocrSettings().saveInSameDir(true);
        assertEquals(new File(in, "scan.searchable.pdf"), job.outputFile(scan));
        // In searchable-PDF mode the original itself is the target, but once the mode is back to
        // TEXT the output is a separate ".txt" file beside it.
        job.ocrSettings().overwriteOriginal(true);
        assertEquals(scan, job.outputFile(scan));
        job.ocrSettings().outputMode(OCRSettings.OutputMode.TEXT);
        assertEquals(new File(in, "scan.txt"), job.outputFile(scan));

        // A leading dot stays part of the base name: ".scan" becomes ".scan.txt", not ".txt".
        File dotted = new File(in, ".scan");
        assertEquals(new File(in, ".scan.txt"), job.outputFile(dotted));
        File forced = new File(outDir, "chosen.txt");
        // An output file given with the input overrides every naming rule above.
        job.add(dotted, forced);
        assertEquals(forced, job.outputFile(dotted));
    }

    @Test
    public void pageRangesOfOneDocumentAndOfSeveral() throws Exception {
        File pdf = TestFiles.pdf(tmp.getRoot(), "five.pdf", "1", "2", "3", "4", "5");
        OCRJob job = new OCRJob();
        job.add(pdf);
        OCRJob.Item item = job.getInputFiles().get(0);

        assertEquals("5 pages", item.pagesDescription());
        assertEquals(4, item.endPage());
        // Page indexes start at 0, so the range 1 to 3 is shown as pages 2 to 4.
        job.pageRange(1, 3);
        assertEquals("5 pages (pp.2-4)", item.pagesDescription());
        job.pageRange(4, 4);
        assertEquals(4, item.startPage());
        assertTrue(item.pagesDescription().endsWith("(pg. 5)"));
        // A start of 7 is past the last index, 4, so the start falls back to 0 while the end of 2
        // is kept.
        job.pageRange(7, 2);
        assertEquals(0, item.startPage());
        assertEquals(2, item.endPage());
        // With the end below the start, endPage comes out as 3, the start given.
        job.pageRange(3, 1);
        assertEquals(3, item.endPage());

        File png = TestFiles.image(tmp.getRoot(), "one.png", "x");
        // Adding a second file brings the first item back to its full range, 0 to 4, and an image
        // counts as one page.
        job.add(png);
        assertEquals(0, item.startPage());
        assertEquals(4, item.endPage());
        assertEquals(1, job.getInputFiles().get(1).numPages());
    }

    /**
     * Runs each task at once, on the caller's thread, as an idle worker may before submit returns.
     */
    private static class AtOnce extends AbstractExecutorService {
        /**
         * Only execute does work, and AbstractExecutorService.submit routes tasks through it. The
         * shutdown methods never stop anything.
         */
        public void execute(Runnable task){ task.run(); }
        public void shutdown(){}
        public List<Runnable> shutdownNow(){ return null; }
        public boolean isShutdown(){ return false; }
        public boolean isTerminated(){ return false; }
        public boolean awaitTermination(long timeout, TimeUnit unit){ return true; }
    }

    @Test
    public void anOverwrittenTextOutputHoldsOnlyTheNewText() throws Exception {
        // Uses the command-line Tesseract, so this test needs a tesseract executable.
        TesseractWrapper.setFactory(new TesseractWrapperCLI.Factory());
        File png = TestFiles.image(tmp.getRoot(), "scan.png", "Harbour lighthouse keeper");
        File txt = new File(tmp.getRoot(), "scan.txt");
        // The earlier text proves that the run replaces the file's contents rather than adding to
        // them.
        Files.writeString(txt.toPath(), "Earlier words");
        OCRJob job = new OCRJob();
        // Together these two settings make scan.txt itself the target, rather than a numbered name
        // beside it.
        job.ocrSettings().overwriteTarget(true).saveInSameDir(true);
        job.add(png);
        OCRJob.Item item = job.getInputFiles().get(0).submit(new AtOnce());
        assertEquals(OCRJob.Status.COMPLETE, item.status());
        assertEquals("Harbour lighthouse keeper", Files.readString(txt.toPath()).trim());
    }

    @Test
    public void anItemRunAtOnceKeepsItsOwnResult() throws Exception {
        OCRJob job = new OCRJob();
        // The file does not exist, and the status read straight after submit must already show the
        // failure from the run inside submit.
        job.add(new File(tmp.getRoot(), "missing.pdf"));
        OCRJob.Item item = job.getInputFiles().get(0).submit(new AtOnce());
        assertEquals(OCRJob.Status.FAILED, item.status());
    }
}
