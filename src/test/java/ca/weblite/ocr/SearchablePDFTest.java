/*
 * Runs the real Tesseract command line and the PDF libraries end to end. Static wiring is made
 * once for the class and shared by every test. The tests cover writing a searchable PDF, placing
 * text on a rotated page, reading hOCR words and boxes, factory options, the delegate's error for
 * a missing file, and two main methods, one of them in a separate JVM.
 */
package ca.weblite.ocr;

import ca.weblite.ocr.impl.pdfclown.PDFClownSearchablePDF;
import ca.weblite.pdfocrx.app.win.PDFBoxScoobyViewDelegate;
import ca.weblite.pdfocrx.app.win.ScoobyViewDelegate;
import ca.weblite.util.ScoobyView;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.apache.pdfbox.util.Matrix;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * The engines and developer mains, joined as the program joins them: the CLI Tesseract factory
 * and the PDFBox page renderer of the Windows start.
 */
public class SearchablePDFTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs once before all tests; the factory and delegate it sets are static and stay in place
     * for the whole class.
     */
    @BeforeClass
    public static void wire(){
        TesseractWrapper.setFactory(new TesseractWrapperCLI.Factory());
        ScoobyView.setDelegate(new PDFBoxScoobyViewDelegate());
    }

    @Test
    public void fallbackEngineWritesASearchablePDF() throws Exception {
        File in = TestFiles.pdf(tmp.getRoot(), "scan.pdf", "Mountain orchard apples", "Velvet telescope gazing");
        File out = new File(tmp.getRoot(), "scan.searchable.pdf");
        PDFClownSearchablePDF spdf = new PDFClownSearchablePDF(in, "eng", OCRSettings.InputQuality.High.getDpi());
        spdf.setSegmentationMode(TesseractWrapper.SegmentationMode.AutoPlusOSD);
        int[] done = new int[1];
        // Pages 0 to 1 are both pages of the input. The lambda cannot assign a local variable, so
        // the last completed count goes into a one-element array and must end at 2.
        spdf.runOCR(0, 1, (page, completed) -> done[0] = completed);
        spdf.save(out);
        assertEquals(2, done[0]);
        assertTrue(TestFiles.pageText(out, 1).contains("Mountain orchard apples"));
        assertTrue(TestFiles.pageText(out, 2).contains("Velvet telescope gazing"));
        // Only the page's own image: Tesseract's copy of it is not drawn over it.
        assertEquals(1, TestFiles.imagesDrawn(out, 1));
        assertEquals(1, TestFiles.imagesDrawn(out, 2));
    }

    @Test
    public void fallbackEngineLaysItsTextOverAPageTurnedBy270() throws Exception {
        File in = new File(tmp.getRoot(), "turned.pdf");
        try (PDDocument doc = new PDDocument()){
            // The media box is 792 wide and 612 high; with rotation 270 the page is shown 612 wide
            // and 792 high.
            PDPage page = new PDPage(new PDRectangle(792, 612));
            page.setRotation(270);
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)){
                // Drawn turned, so the page reads upright when it is shown turned by 270.
                cs.saveGraphicsState();
                // This matrix maps a point (x, y) to (y, 612 - x), so the 612-by-792 image fills
                // the 792-by-612 media box: (0,0) goes to (0,612) and (612,792) to (792,0).
                cs.transform(new Matrix(0, -1, 1, 0, 0, 612));
                cs.drawImage(LosslessFactory.createFromImage(doc, TestFiles.page("Amber meadow kites")), 0, 0, 612, 792);
                cs.restoreGraphicsState();
            }
            doc.save(in);
        }
        File out = new File(tmp.getRoot(), "turned.searchable.pdf");
        PDFClownSearchablePDF spdf = new PDFClownSearchablePDF(in, "eng", OCRSettings.InputQuality.High.getDpi());
        spdf.setUseTesseractPDFOutput(false);
        // The single page is index 0, and progress is ignored.
        spdf.runOCR(0, 0, (page, completed) -> {});
        spdf.save(out);
        // Where the page shows the words: 100 and 200 pixels at 150 dpi are 48 and 96 points.
        List<String> words = new ArrayList<>();
        try (PDDocument doc = PDDocument.load(out)){
            // getText drives writeString once per string found, and this override records the text
            // with the position of its first glyph.
            new PDFTextStripper(){
                @Override
                protected void writeString(String text, List<TextPosition> positions){
                    // Dividing by 10 and rounding leaves room for small placement differences: 48
                    // becomes 5 and 96 becomes 10, which gives "Amber 5,10".
                    words.add(text + " " + Math.round(positions.get(0).getX() / 10) + "," + Math.round(positions.get(0).getY() / 10));
                }
            }.getText(doc);
        }
        assertEquals("Amber 5,10", words.get(0));
    }

    @Test
    public void hocrGivesThePageAndItsWordsWithTheirBoxes() throws Exception {
        File img = TestFiles.image(tmp.getRoot(), "words.png", "Harbour lighthouse keeper");
        HOCRDocument doc = TesseractWrapper.getFactory().newTesseractWrapper(img.getPath(), "eng").getHOCRDocument();
        // The matcher is an object whose equals accepts any OCRPage, so findElements returns only
        // page elements.
        List<HOCRDocument.OCRElement> pages = doc.findElements(new Object(){
            @Override
            public boolean equals(Object o){
                return o instanceof HOCRDocument.OCRPage;
            }
        });
        assertEquals(1, pages.size());
        // 1275 by 1650 pixels at 150 dpi is 8.5 by 11 inches.
        assertEquals(new Rectangle(0, 0, 1275, 1650), pages.get(0).getBBox());
        List<HOCRDocument.OCRWord> words = doc.findWordsInShape(pages.get(0).getBBox());
        assertEquals("[Harbour, lighthouse, keeper]", words.toString());
        // The words come back left to right, in reading order.
        assertTrue(words.get(0).getBBox().x < words.get(1).getBBox().x);
        // A 90-by-90 box in the top-left corner holds none of the words.
        assertTrue(doc.findWordsInShape(new Rectangle(0, 0, 90, 90)).isEmpty());
    }

    /**
     * Tesseract found on the search path, an image read twice, and the factory's default options.
     */
    @Test
    public void wrappersFromTheFactory() throws Exception {
        // clearProperty removes TESSERACT_PATH and returns its earlier value, which the finally
        // block puts back.
        String path = System.clearProperty("TESSERACT_PATH");
        try {
            TesseractWrapperCLI.Factory factory = new TesseractWrapperCLI.Factory();
            TesseractWrapper tess = factory.newTesseractWrapper(TestFiles.page("Harbour lighthouse keeper"), "eng");
            assertEquals("Harbour lighthouse keeper", tess.getText());
            assertEquals("Harbour lighthouse keeper", tess.getText());
            // The default option applies to wrappers made after it. With hOCR output turned on,
            // getText returns hOCR markup, whose word elements carry the class ocrx_word.
            factory.setDefaultConfigOption("tessedit_create_hocr", "TRUE");
            String hocr = factory.newTesseractWrapper(TestFiles.page("Harbour"), "eng").getText();
            assertTrue(hocr, hocr.contains("ocrx_word"));
        } finally {
            System.setProperty("TESSERACT_PATH", path);
        }
    }

    @Test
    public void theScoobyViewDelegateReportsAPDFItCannotOpen() throws Exception {
        try {
            // Page index 0 at 150 dpi; the message must name the missing file.
            new ScoobyViewDelegate().exportPageToTiff(new File(tmp.getRoot(), "missing.pdf"), new File(tmp.getRoot(), "page.tif"), 0, 150);
            fail("no IOException");
        } catch (IOException ex){
            assertTrue(ex.getMessage(), ex.getMessage().contains("missing.pdf"));
        }
    }

    @Test
    public void tesseractMainPrintsTheWordsItDraws() throws Exception {
        // System.out is swapped so main's output can be read, and it is restored in finally even
        // if main throws.
        PrintStream stdout = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            TesseractWrapperCLI.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        assertTrue(buf.toString(), buf.toString().contains("Converted: Hello World"));
    }

    @Test
    public void searchablePDFMainWritesItsSearchableCopy() throws Exception {
        File dir = tmp.getRoot();
        // The child JVM works in dir and reads this relative input path. The output checked below
        // is written beside it, with ".searchable.pdf" appended to the name.
        new File(dir, "tests").mkdir();
        TestFiles.pdf(new File(dir, "tests"), "pdf_reference_1-7-pp1-300.pdf", "one", "two", "three", "four", "five", "Sixth page here");
        // The stub path is relative to the test's working folder; the copy must be executable for
        // the child process to run it.
        Files.copy(Paths.get("stubs/macos/ScoobyView"), new File(dir, "ScoobyView").toPath());
        new File(dir, "ScoobyView").setExecutable(true);
        // The child uses the same Java installation and class path and gets TESSERACT_PATH as a
        // system property. inheritIO sends its output to the test log.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-DTESSERACT_PATH=/usr/bin/tesseract", SearchablePDF.class.getName())
                .directory(dir).inheritIO().start();
        // waitFor returns false if the child has not finished within five minutes, and the child
        // must then exit with status 0.
        assertTrue(p.waitFor(5, TimeUnit.MINUTES));
        assertEquals(0, p.exitValue());
        File out = new File(dir, "tests/pdf_reference_1-7-pp1-300.pdf.searchable.pdf");
        assertTrue(TestFiles.pageText(out, 6).contains("Sixth page here"));
    }
}
