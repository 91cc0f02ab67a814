package ca.weblite.pdfocrx.app.osx;

import ca.weblite.ocr.OCRJob;
import ca.weblite.ocr.OCRSettings;
import ca.weblite.ocr.TesseractWrapper;
import ca.weblite.ocr.TesseractWrapperCLI;
import ca.weblite.util.FileUtil;
import ca.weblite.util.PlatformUtil;
import ca.weblite.util.ScoobyView;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.text.PDFTextStripper;

import static org.junit.Assert.*;
import org.junit.Test;

/**
 * A scanned PDF converted through the macOS start's wiring, as OSXMain sets it up from a folder
 * holding ScoobyView and tesseract4: the ScoobyView stand-in (stubs/macos) run by
 * OSXScoobyViewDelegate, the tesseract stand-in run by OSXMain's CLI factory with TESSDATA_PREFIX
 * the tessdata folder itself, and OSXPlatformUtil repairing PDFs through the SaveAsPDF stand-in
 * library (libSaveAsPDF.so on java.library.path).
 */
public class OSXConversionTest {

    private static final String[] PAGES = {"Harbour lights", "Garden gate"};

    private static void wireAsOSXMain(){
        ScoobyView.setDelegate(new OSXScoobyViewDelegate());
        ScoobyView.setPath(new File("stubs/macos/ScoobyView").getAbsolutePath());
        File tessBinary = new File("stubs/macos/tesseract").getAbsoluteFile();
        String[] tessEnv = {"TESSDATA_PREFIX=/usr/share/tesseract-ocr/5/tessdata"};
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
        PlatformUtil.instance(new OSXPlatformUtil());
    }

    /**
     * A PDF whose pages are images of the words, at 150 DPI.
     */
    private static File scannedPDF(File dir) throws Exception {
        File pdf = new File(dir, "scan.pdf");
        try (PDDocument doc = new PDDocument()){
            for ( String words : PAGES ){
                BufferedImage im = new BufferedImage(1275, 1650, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = im.createGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, im.getWidth(), im.getHeight());
                g.setColor(Color.BLACK);
                g.setFont(new Font(Font.SERIF, Font.PLAIN, 80));
                g.drawString(words, 150, 400);
                g.dispose();
                PDPage page = new PDPage(PDRectangle.LETTER);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)){
                    cs.drawImage(LosslessFactory.createFromImage(doc, im), 0, 0, PDRectangle.LETTER.getWidth(), PDRectangle.LETTER.getHeight());
                }
            }
            doc.save(pdf);
        }
        return pdf;
    }

    private static OCRJob.Item convert(File pdf, OCRSettings.OutputMode mode) throws Exception {
        OCRJob job = new OCRJob();
        job.ocrSettings().outputMode(mode);
        job.outputFolder(pdf.getParentFile());
        job.add(pdf);
        job.start((files, pages, total) -> {});
        OCRJob.Item item = job.getInputFiles().get(0);
        assertEquals(item.message(), OCRJob.Status.COMPLETE, item.status());
        return item;
    }

    @Test
    public void scannedPDFBecomesTextAndSearchablePDF() throws Exception {
        ScoobyView delegate = ScoobyView.getDelegate();
        TesseractWrapper.Factory factory = TesseractWrapper.getFactory();
        PlatformUtil platform = PlatformUtil.instance();
        File dir = Files.createTempDirectory("osx-conversion").toFile();
        try {
            wireAsOSXMain();
            File pdf = scannedPDF(dir);

            String text = new String(Files.readAllBytes(convert(pdf, OCRSettings.OutputMode.TEXT).outputFile().toPath()), "UTF-8");
            for ( String words : PAGES ){
                assertTrue(text, text.contains(words));
            }

            File searchable = convert(pdf, OCRSettings.OutputMode.SEARCHABLE_PDF).outputFile();
            try (PDDocument doc = PDDocument.load(searchable)){
                assertEquals(PAGES.length, doc.getNumberOfPages());
                PDFTextStripper stripper = new PDFTextStripper();
                for ( int i=0; i<PAGES.length; i++ ){
                    stripper.setStartPage(i+1);
                    stripper.setEndPage(i+1);
                    String pageText = stripper.getText(doc);
                    assertTrue("page "+(i+1)+": "+pageText, pageText.contains(PAGES[i]));
                }
            }
        } finally {
            ScoobyView.setDelegate(delegate);
            TesseractWrapper.setFactory(factory);
            PlatformUtil.instance(platform);
            FileUtil.deleteDirectory(dir);
        }
    }
}
