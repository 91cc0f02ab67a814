package ca.weblite.pdfocrx.app.osx;

import ca.weblite.ocr.OCRJob;
import ca.weblite.ocr.OCRSettings;
import ca.weblite.ocr.TestFiles;
import ca.weblite.ocr.TesseractWrapper;
import ca.weblite.ocr.TesseractWrapperCLI;
import ca.weblite.util.FileUtil;
import ca.weblite.util.PlatformUtil;
import ca.weblite.util.ScoobyView;

import java.awt.Image;
import java.io.File;
import java.nio.file.Files;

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
            File pdf = TestFiles.pdf(dir, "scan.pdf", PAGES);

            String text = new String(Files.readAllBytes(convert(pdf, OCRSettings.OutputMode.TEXT).outputFile().toPath()), "UTF-8");
            for ( String words : PAGES ){
                assertTrue(text, text.contains(words));
            }

            File searchable = convert(pdf, OCRSettings.OutputMode.SEARCHABLE_PDF).outputFile();
            for ( int i=0; i<PAGES.length; i++ ){
                assertTrue("page "+(i+1), TestFiles.pageText(searchable, i+1).contains(PAGES[i]));
            }
        } finally {
            ScoobyView.setDelegate(delegate);
            TesseractWrapper.setFactory(factory);
            PlatformUtil.instance(platform);
            FileUtil.deleteDirectory(dir);
        }
    }
}
