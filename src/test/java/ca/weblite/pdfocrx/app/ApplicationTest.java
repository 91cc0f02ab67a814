/*
 * Checks that settings saved through one Application come back in a new one: an OCRJob whose
 * OCRSettings change many values, plus an output folder, is saved through getJobDefaults, and
 * AppSettings are set through setAppSettings. A new PlatformUtil is installed before the second
 * Application is built, and the loaded values are compared with what was saved.
 */
package ca.weblite.pdfocrx.app;

import ca.weblite.ocr.OCRJob;
import ca.weblite.ocr.OCRSettings;
import ca.weblite.util.PlatformUtil;

import java.io.File;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The settings a start saves come back in the next start (the build runs tests in a throwaway
 * preferences root).
 */
public class ApplicationTest {

    @Test
    public void settingsComeBackInANewStart(){
        OCRSettings s = new OCRSettings()
                .language("deu").outputMode(OCRSettings.OutputMode.SEARCHABLE_PDF)
                .overwriteOriginal(true).overwriteTarget(true)
                .searchablePDFSuffix(".ocr.pdf").textSuffix(".text")
                .inputQuality(OCRSettings.InputQuality.Low).autoDetectOrientation(false);
        s.setRepairOutput(false);
        s.setHardWrap(false);
        s.setOutputImageQuality(0.95f);
        s.saveInSameDir(true);
        OCRJob job = new OCRJob().ocrSettings(s).outputFolder(new File("/tmp/ocr-out"));
        new Application().getJobDefaults().saveDefaults(job);
        new Application().setAppSettings(new AppSettings().promptMode(AppSettings.PromptMode.NO_PROMPT).autoOpen(false));

        PlatformUtil.instance(new PlatformUtil());
        Application next = new Application();
        OCRJob loaded = new OCRJob();
        next.getJobDefaults().loadDefaults(loaded);
        // Comparing toString output checks every field that toString prints in one assertion, e.g.
        // the deu language and the 0.95 image quality.
        assertEquals(s.toString(), loaded.ocrSettings().toString());
        assertEquals(new File("/tmp/ocr-out"), loaded.outputFolder());
        assertEquals(AppSettings.PromptMode.NO_PROMPT, next.getAppSettings().promptMode());
        assertFalse(next.getAppSettings().autoOpen());
    }
}
