package ca.weblite.pdfocrx.app;

import ca.weblite.ocr.OCRJob;
import ca.weblite.ocr.OCRJobQueue;
import ca.weblite.ocr.OCRSettings;
import ca.weblite.ocr.lang.LanguageManager;
import ca.weblite.ocr.lang.LanguageRepository;
import ca.weblite.ocr.prefs.JobDefaults;
import ca.weblite.util.PlatformUtil;

import java.io.File;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * A class to encapsulate the global settings of the application.
 */
public class Application {
    private static ResourceBundle R = ResourceBundle.getBundle(Application.class.getCanonicalName());
    
    public static enum Edition {
        COMMUNITY,
        ENTERPRISE;
        public String localizedDescription(){
            String key = "EDITION_"+name()+"_DESCRIPTION";
            if ( R.containsKey(key)){
                return R.getString(key);
            } else {
                return name();
            }
            
        }
    }
    
    public static enum Feature {
        MULTIPAGE,
        NOPROMPT,
        BATCH_CONVERT;
        public String localizedDescription(){
            String key = "FEATURE_"+name()+"_DESCRIPTION";
            if ( R.containsKey(key)){
                return R.getString(key);
            } else {
                return name();
            }
        }
    }
    
    private static Application instance = null;
    
    /**
     * Gets the shared instance of the application, creating it
     * if it has not been set yet.
     * @return The application instance.
     */
    public static Application getInstance(){
        if ( instance == null ){
            instance = new Application();
        }
        return instance;
    }
    
    public static void setInstance(Application app){
        instance = app;
    }
    
    private Edition edition = Edition.COMMUNITY;
    private String versionNumber = null;
    private OCRSettings ocrSettings;
    private AppSettings appSettings;
    private File outputFolder;
    private boolean outputFolderLoaded = false;
    private LanguageManager languageManager ;
    private LanguageRepository languageRepository;
    private OCRJobQueue jobQueue;
    private String languageRepositoryBaseUrl = "https://app-host.example/pdfocrx/languageRepository/";
    private String tessDataPath = "tessdata";
    private Set<Feature> features = new HashSet<Feature>();
    private String upgradeUrl;
    private String userGuideUrl;
    private File logFile;
    private File extensionsDir;
    
    /**
     * Finds the first java.ext.dirs entry whose path mentions both "pdf" and "ocr".
     * @return The extensions directory, or null if none matches.
     */
    public File getExtensionsDir(){
        if ( extensionsDir == null ){
            String extDirs = System.getProperty("java.ext.dirs", null);
            if ( extDirs == null ){
                return null;
            }
            String[] dirs = extDirs.split(File.pathSeparator);
            File embeddedJRE = null;
            for ( String dir : dirs ){
                if ( dir.toLowerCase().indexOf("pdf") >= 0 &&
                        dir.toLowerCase().indexOf("ocr") >= 0){
                    embeddedJRE = new File(dir);
                    break;
                }
            }
            extensionsDir = embeddedJRE;
        }
        return extensionsDir;
    }
    
    
    
    private JobDefaults defaults = new JobDefaults(){

        @Override
        public void loadDefaults(OCRJob job) {
            job.ocrSettings(getOCRSettings());
            job.outputFolder(getOutputFolder());
        }

        @Override
        public void saveDefaults(OCRJob job) {
            setOCRSettings(job.ocrSettings());
            setOutputFolder(job.outputFolder());
           
        }
        
    };
    
    public Application(){
        languageRepositoryBaseUrl = System.getProperty("LanguageRepositoryBaseURL", languageRepositoryBaseUrl);
        tessDataPath = System.getProperty("TessDataPath", tessDataPath);
        this.features.add(Feature.MULTIPAGE);
        this.features.add(Feature.NOPROMPT);
        this.features.add(Feature.BATCH_CONVERT);
        
    }
    
    /**
     * Sets the edition of this application (Community or Enterprise).
     * @param edition The edition to set.
     */
    public void setEdition(Edition edition){
        this.edition = edition;
    }
    
    /**
     * Gets the edition of the software.
     * @return The edition.
     */
    public Edition getEdition(){
        return this.edition;
    }
    
    /**
     * Sets the version number to display in About screen.
     * @param versionNumber The version number.
     */
    public void setVersionNumber(String versionNumber){
        this.versionNumber = versionNumber;
    }
    
    /**
     * Gets the version number of the software, as it should appear
     * in the interface.
     * @return The version number.
     */
    public String getVersionNumber(){
        if ( this.versionNumber == null ){
            this.versionNumber = Application.R.getString("APP_VERSION_NUMBER");
        }
        return this.versionNumber;
    }
    
    /**
     * Sets the global output folder to use by default for OCR jobs.
     * @param outputFolder The output folder.
     * The value will be stored in the native bookmarks area,
     * and re-loaded when getOutputFolder() is called.
     * @see PlatformUtil#addBookmark(java.lang.String, java.io.File) 
     */
    public void setOutputFolder(File outputFolder){
        this.outputFolder = outputFolder;
        PlatformUtil.instance().addBookmark(OUTPUT_FOLDER, outputFolder);
        
    }
    
    private static final String OUTPUT_FOLDER = "OUTPUT_FOLDER";
    /**
     * Gets the global output folder to use by default for OCR jobs.
     * @return The output folder.
     * The value will be stored in the native bookmarks area,
     * and re-saved when setOutputFolder() is called.
     * @see PlatformUtil#getBookmarks() 
     */
    public File getOutputFolder(){
        if ( !this.outputFolderLoaded ){
            this.outputFolderLoaded = true;
            this.outputFolder = PlatformUtil.instance().getBookmarks().get(OUTPUT_FOLDER);
        }
        return this.outputFolder;
    }
    
    private static final String OCR_SETTINGS = "OCR_SETTINGS";
    /**
     * Gets the default OCR settings to be used when an OCR job is run.
     * The settings will be cached in a native preferences area, and 
     * reloaded each time the program is started.
     * @return A copy of the default OCR settings.
     * @see #setOCRSettings(ca.weblite.ocr.OCRSettings) 
     */
    public OCRSettings getOCRSettings(){
        if ( this.ocrSettings == null ){
            this.ocrSettings = new OCRSettings();
            Preferences prefs = Preferences.userNodeForPackage(Application.class).node(OCR_SETTINGS);

            this.ocrSettings.language(
                    prefs.get("language", "eng")
            );

            this.ocrSettings.outputMode(
                    OCRSettings.OutputMode.valueOf(prefs.get("outputMode", OCRSettings.OutputMode.TEXT.name()))
            );

            this.ocrSettings.overwriteOriginal(
                    prefs.getBoolean("overwriteOriginal", false)
            );

            this.ocrSettings.overwriteTarget(
                    prefs.getBoolean("overwriteTarget", false)
            );

            this.ocrSettings.searchablePDFSuffix(
                    prefs.get("searchablePDFSuffix", ".searchable.pdf")
            );

            this.ocrSettings.textSuffix(
                    prefs.get("textSuffix", ".txt")
            );

            this.ocrSettings.setRepairOutput(
                    prefs.getBoolean("repairOutput", true)
            );
            
            this.ocrSettings.setOutputImageQuality(
                prefs.getFloat("outputImageQuality", 0.7f)
            );
            
            this.ocrSettings.setHardWrap(
                prefs.getBoolean("hardWrap", true)
            );
            
            this.ocrSettings.inputQuality(
                    OCRSettings.InputQuality.valueOf(prefs.get("inputQuality", OCRSettings.InputQuality.High.name()))
            );
            
            this.ocrSettings.autoDetectOrientation(
                prefs.getBoolean("autoDetectOrientation", true)
            );
            
            this.ocrSettings.saveInSameDir(
                prefs.getBoolean("saveInSameDir", false)
            );
            
            
        }
        
        OCRSettings out = new OCRSettings();
        out.importSettings(this.ocrSettings);
        return out;
    }
    
    /**
     * Sets the default OCR settings.  
     * @param settings The settings to store as defaults.
     * @see #getOCRSettings() 
     * 
     */
    public void setOCRSettings(OCRSettings settings){
        getOCRSettings();
        this.ocrSettings.importSettings(settings);
        Preferences prefs = Preferences.userNodeForPackage(Application.class).node(OCR_SETTINGS);

        prefs.put("language", this.ocrSettings.language());
        prefs.put("outputMode", this.ocrSettings.outputMode().name());
        prefs.putBoolean("overwriteOriginal", this.ocrSettings.overwriteOriginal());
        prefs.putBoolean("overwriteTarget", this.ocrSettings.overwriteTarget());
        prefs.put("searchablePDFSuffix", this.ocrSettings.searchablePDFSuffix());
        prefs.put("textSuffix", this.ocrSettings.textSuffix());
        prefs.putBoolean("repairOutput", this.ocrSettings.isRepairOutput());
        prefs.putFloat("outputImageQuality", this.ocrSettings.getOutputImageQuality());
        prefs.putBoolean("hardWrap", this.ocrSettings.isHardWrap());
        prefs.put("inputQuality", this.ocrSettings.inputQuality().name());
        prefs.putBoolean("autoDetectOrientation", this.ocrSettings.autoDetectOrientation());
        prefs.putBoolean("saveInSameDir", this.ocrSettings.saveInSameDir());
        flush(prefs);
    }
    
    /**
     * Writes the preferences out now: the Windows start's exit hook halts the VM before the
     * preferences' own exit hook could.
     */
    private static void flush(Preferences prefs){
        try {
            prefs.flush();
        } catch (BackingStoreException ex){
            ex.printStackTrace(System.err);
        }
    }
    
    
    private static final String APP_SETTINGS = "APP_SETTINGS";
    /**
     * Gets the application settings.  These are stored in preferences 
     * so that they are persisted across instances of the application.
     * @return The application settings.
     * @see #setAppSettings(ca.weblite.pdfocrx.app.AppSettings) 
     */
    public AppSettings getAppSettings(){
        if ( this.appSettings == null ){
            this.appSettings = new AppSettings();
            Preferences prefs = Preferences.userNodeForPackage(Application.class).node(APP_SETTINGS);
            this.appSettings.promptMode(AppSettings.PromptMode.valueOf(prefs.get("promptMode", AppSettings.PromptMode.PROMPT.name())));
            this.appSettings.autoOpen(prefs.getBoolean("autoOpen",true));
            
        }
        
        return this.appSettings;
    }
    
    /**
     * Sets the application settings.
     * @param settings The settings to store.
     * @see #getAppSettings() 
     * 
     */
    public void setAppSettings(AppSettings settings){
        getAppSettings();
        this.appSettings.importSettings(settings);
        
        Preferences prefs = Preferences.userNodeForPackage(Application.class).node(APP_SETTINGS);
            
        prefs.put("promptMode", this.appSettings.promptMode().name());    
        prefs.putBoolean("autoOpen", this.appSettings.autoOpen());
        flush(prefs);
    }
    
    /**
     * Gets the default language manager for the application. This language
     * manager will have its tessdata path set from the value stored
     * by the setTessDataPath() method.
     * @return The Language Manager
     * @see #setTessDataPath(java.lang.String) 
     */
    public LanguageManager getLanguageManager(){
        if ( this.languageManager == null ){
            this.languageManager = new LanguageManager()
                    .tessDataPath(new File(this.tessDataPath).getAbsolutePath());
        }
        return this.languageManager;
    }
    
    /**
     * Sets the language manager for the whole application.
     * @param l The language manager.
     * @see #getLanguageManager() 
     */
    public void setLanguageManager(LanguageManager l){
        this.languageManager = l;
    }
    
    /**
     * Sets the path to the tessdata directory.
     * @param path Path to tessdata directory.  This will be used to 
     * construct the default language manager.
     * @see #getTessDataPath() 
     */
    public void setTessDataPath(String path){
        this.tessDataPath = path;
    }
    
    /**
     * Gets the path to the tessdata directory, which is 
     * "tessdata" by default or whatever was set by the 
     * "TessDataPath" system property or the setTessDataPath() method.
     * @return The path
     * @see #setTessDataPath(java.lang.String) 
     */
    public String getTessDataPath(){
        return this.tessDataPath;
    }
    
    /**
     * Gets the language repository to use for the application.
     * @return The language repository.
     * The base url for the language repository will be what was set
     * by the LanguageRepositoryBaseURL system property, or the setLanguageRepositoryBaseUrl()
     * method.
     * 
     * @see #setLanguageRepositoryBaseUrl(java.lang.String) 
     */
    public LanguageRepository getLanguageRepository(){
        if ( this.languageRepository == null ){
            this.languageRepository = new LanguageRepository()
                    .languageManager(getLanguageManager())
                    .baseUrl(this.languageRepositoryBaseUrl);
        }
        return this.languageRepository;
    }
    
    /**
     * Sets the active language repository to use for the application.
     * @param lp The language repository.
     * 
     */
    public void setLanguageRepository(LanguageRepository lp){
        this.languageRepository = lp;
    }
    
    /**
     * Sets the base url to use for the language repository.
     * You may start the application with this set by setting
     * the LanguageRepositoryBaseURL system property.
     * @param url The url
     * @see #getLanguageRepositoryBaseUrl() 
     */
    public void setLanguageRepositoryBaseUrl(String url){
        this.languageRepositoryBaseUrl = url;
    }
    
    /**
     * Gets the base url of the language repository.
     * @return The base url.
     * @see #setLanguageRepositoryBaseUrl(java.lang.String) 
     */
    public String getLanguageRepositoryBaseUrl(){
        return this.languageRepositoryBaseUrl;
    }
    
    /**
     * Gets the OCR job queue for the application.
     * @return The OCR job queue.
     * @see #setOCRJobQueue(ca.weblite.ocr.OCRJobQueue) 
     */
    public OCRJobQueue getJobQueue(){
        if ( this.jobQueue == null ){
            this.jobQueue = new OCRJobQueue();
        }
        return this.jobQueue;
    }

    
    /**
     * Sets the OCR job queue for the application.
     * @param queue The OCR job queue.
     * @see #getJobQueue() 
     */
    public void setOCRJobQueue(OCRJobQueue queue){
        this.jobQueue = queue;
    }

    public JobDefaults getJobDefaults() {
        return this.defaults;
    }
    
    public void enableFeature(Feature feature){
        this.features.add(feature);
    }
    
    public void disableFeature(Feature feature){
        this.features.remove(feature);
    }
    
    public boolean isFeatureEnabled(Feature feature){
        return this.features.contains(feature);
    }
    
    public boolean tryFeature(Feature feature){
        if ( !isFeatureEnabled(feature) ){
            return alertFeatureDisallowed(feature);
        }
        return true;
    }
    
    protected boolean alertFeatureDisallowed(Feature feature){
        return false;
    }

    /**
     * Gets a property from the application's resource bundle.
     * This is used in the interface creation to support 
     * internationalization.
     * @param name The property key.
     * @return The property value.
     * @see java.util.ResourceBundle
     */
    public String getProperty(String name) {
        return R.getString(name);
    }
    
    public String getUpgradeUrl(){
        if ( this.upgradeUrl == null ){
            this.upgradeUrl = System.getProperty("UPGRADE_URL", "https://app-host.example/pdfocrx");
        }
        return this.upgradeUrl;
    }
    
    public void setUpgradeUrl(String url){
        this.upgradeUrl = url;
    }
    
    public String getUserGuideUrl(){
        if ( this.userGuideUrl == null ){
            this.userGuideUrl = System.getProperty("USER_GUIDE_URL", "https://app-host.example/pdfocrx/manual");
        }
        return this.userGuideUrl;
    }
    
    public void setUserGuideUrl(String url){
        this.userGuideUrl = url;
    }

    public void setLogFile(File file) {
        this.logFile = file;
    }
    
    public File getLogFile(){
        return this.logFile;
    }

}
