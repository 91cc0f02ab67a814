package ca.weblite.ocr.prefs;

import ca.weblite.ocr.OCRJob;

/**
 * Loads the saved default settings into a new job, and saves a job's settings as the defaults.
 */
public interface JobDefaults {

    public void loadDefaults(OCRJob job);

    public void saveDefaults(OCRJob job);
}
