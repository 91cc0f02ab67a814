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
import java.util.prefs.Preferences;

/**
 * Singleton class used to share global application settings.
 */
public class Application {

	/**
	 * Bundle named after this class; getString on a missing key throws MissingResourceException,
	 * while the enums below check containsKey first.
	 */
	private static ResourceBundle R = ResourceBundle.getBundle(Application.class.getCanonicalName());

	/**
	 * Enumeration of edition types.  Currently we support only community and 
	 * enterprise editions.
	 */
	public static enum Edition {
		COMMUNITY, 
		ENTERPRISE;
		
		/**
		 * Looks up e.g. "EDITION_ENTERPRISE_DESCRIPTION" and falls back to the bare constant name
		 * when the bundle has no such key.
		 */
		public String localizedDescription() {
			String key = "EDITION_"+name()+"_DESCRIPTION";
			if ( R.containsKey(key)){
				return R.getString(key);
			} else {
				return name();
			}
		}
	};
	
	/**
	 * Different features that may be enabled or disabled.
	 */
	public static enum Feature {
		MULTIPAGE,
		NOPROMPT,
		BATCH_CONVERT;
		
		/**
		 * Same lookup as Edition, e.g. "FEATURE_BATCH_CONVERT_DESCRIPTION", falling back to the
		 * constant name.
		 */
		public String localizedDescription() {
			String key = "FEATURE_"+name()+"_DESCRIPTION";
			if ( R.containsKey(key)){
				return R.getString(key);
			} else {
				return name();
			}
		}
	};
	
	/**
	 * Singleton instance
	 */
	private static Application instance = null;
	
	/**
	 * Getter for singleton instance
	 */
	public static Application getInstance() {
		// Created on first call; setInstance can replace it with a subclass or null.
		if ( instance == null ){
			instance = new Application();
		}
		return instance;
	}
	
	/**
	 * Setter for singleton instance.
	 */
	public static void setInstance(Application app) {
		instance = app;
	}
	
	/**
	 * current edition.
	 */
	private Edition edition = Edition.COMMUNITY;
	
	/**
	 * Version number of the application.
	 */
	private String versionNumber=null;
	private final static String OUTPUT_FOLDER="OUTPUT_FOLDER";
	private final static String OCR_SETTINGS = "OCR_SETTINGS";
	private final static String APP_SETTINGS = "APP_SETTINGS";
	
	/**
	 * Default OCR settings
	 */
	private OCRSettings ocrSettings;
	
	private AppSettings appSettings;
	
	/**
	 * The current output folder.
	 */
	private File outputFolder;
	private boolean outputFolderLoaded=false;
	
	/**
	 * Instance of language manager.
	 */
	private LanguageManager languageManager;
	
	/**
	 * Instance of language repository.
	 */
	private LanguageRepository languageRepository;
	
	/**
	 * Job queue for current jobs.
	 */
	private OCRJobQueue jobQueue;
	
	/**
	 * Base URL of the language repository where we will get 
	 * tessdata files for additional languages from.
	 */
	private String languageRepositoryBaseUrl = "http://ocr-app.example/pdfocrx/languageRepository/";
	
	/**
	 * Where to look for tessdata.
	 */
	private String tessDataPath = "tessdata";
	
	/**
	 * Set of features that are currently enabled.
	 */
	private Set<Feature> features = new HashSet<Feature>();
	
	/**
	 * The upgrade URL.
	 */
	private String upgradeUrl;
	
	/**
	 * The user guide URL
	 */
	private String userGuideUrl;
	
	private File logFile;
	
	private File extensionsDir;
	
	public File getExtensionsDir(){
		// Only a non-null result is cached, so when nothing matches the search repeats on every
		// call.
		if ( extensionsDir == null ){
			String extDirs = System.getProperty("java.ext.dirs", null);
			if (extDirs == null){
				return null;
			}
			
			String[] dirs = extDirs.split(File.pathSeparator);
			
			// Pick the first extensions directory that looks like it belongs to the embedded runtime
			File embeddedJRE = null;
			for ( String dir : dirs ){
				// Case-insensitive match needing both "pdf" and "ocr" in the same path entry; the
				// first match wins.
				if (dir.toLowerCase().indexOf("pdf")>=0 && dir.toLowerCase().indexOf("ocr") >= 0 ){
					embeddedJRE = new File(dir);
					break;
				}
			}
			extensionsDir = embeddedJRE;
		}
		return extensionsDir;
	}
	
	
	/**
	 * Sets the edition of the application.
	 */
	public void setEdition(Edition edition){
		this.edition = edition;
	}
	
	/**
	 * Gets the edition of the application / product.
	 */
	public Edition getEdition(){
		return edition;
	}
	
	/**
	 * Sets the version number of this application.
	 */
	public void setVersionNumber(String versionNumber){
		this.versionNumber = versionNumber;
	}
	
	public String getVersionNumber(){
		if ( versionNumber == null ){
			versionNumber = R.getString("APP_VERSION_NUMBER");
		}
		return versionNumber;
	}
	
	
	/**
	 * Sets the current output folder.
	 */
	public void setOutputFolder(File outputFolder){
		this.outputFolder = outputFolder;
		// Also persists the folder as a bookmark so getOutputFolder can restore it in a later
		// session.
		PlatformUtil.instance().addBookmark(OUTPUT_FOLDER, outputFolder);
	}
	
	/**
	 * Getter for current output folder.
	 */
	public File getOutputFolder(){
		// The flag rather than a null check guards the load, so a missing bookmark is looked up
		// only once and null is then returned.
		if ( !outputFolderLoaded ){
			outputFolderLoaded=true;
			outputFolder = (File)(PlatformUtil.instance().getBookmarks().get(OUTPUT_FOLDER));
		}
		
		return outputFolder;
	}
	
	
	/**
	 * Getter for app OCR settings.
	 */
	public OCRSettings getOCRSettings(){
		if (ocrSettings == null){
			ocrSettings = new OCRSettings();
			Preferences prefs = Preferences.userNodeForPackage(Application.class).node(OCR_SETTINGS);
			
			ocrSettings.language(prefs.get("language", "eng"));
			// valueOf throws IllegalArgumentException if the stored name is not a current
			// OutputMode constant; the same holds for inputQuality below.
			ocrSettings.outputMode(OCRSettings.OutputMode.valueOf(prefs.get("outputMode", OCRSettings.OutputMode.TEXT.name())));
			ocrSettings.overwriteOriginal(prefs.getBoolean("overwriteOriginal", false));
			ocrSettings.overwriteTarget(prefs.getBoolean("overwriteTarget", false));
			ocrSettings.searchablePDFSuffix( prefs.get("searchablePDFSuffix", ".searchable.pdf")); 
			ocrSettings.textSuffix( prefs.get("textSuffix", ".txt"));
			ocrSettings.setRepairOutput( prefs.getBoolean("repairOutput",true));
			ocrSettings.setOutputImageQuality(prefs.getFloat("outputImageQuality", 0.7f));
			ocrSettings.setHardWrap(prefs.getBoolean("hardWrap", true));
			ocrSettings.inputQuality( OCRSettings.InputQuality.valueOf( prefs.get("inputQuality", OCRSettings.InputQuality.High.name())));
			ocrSettings.autoDetectOrientation( prefs.getBoolean("autoDetectOrientation", true ));
			ocrSettings.saveInSameDir(prefs.getBoolean("saveInSameDir", false));
		}
		// Hands out a copy so callers can edit it without touching the cached defaults; changes
		// stick only through setOCRSettings.
		OCRSettings out = new OCRSettings();
		out.importSettings(ocrSettings);
		return out;
	}
	
	
	/**
	 * Sets the app OCR settings.
	 */
	public void setOCRSettings(OCRSettings settings){
		// Loads the cache first, since importSettings below needs a non-null ocrSettings.
		getOCRSettings(); // make sure settings exist
		ocrSettings.importSettings(settings);
		Preferences prefs = Preferences.userNodeForPackage(Application.class).node(OCR_SETTINGS);
		
		prefs.put("language", ocrSettings.language());
		prefs.put("outputMode", ocrSettings.outputMode().name());
		prefs.putBoolean("overwriteOriginal", ocrSettings.overwriteOriginal());
		prefs.putBoolean("overwriteTarget", ocrSettings.overwriteTarget());
		prefs.put("searchablePDFSuffix", ocrSettings.searchablePDFSuffix());
		prefs.put("textSuffix", ocrSettings.textSuffix());
		prefs.putBoolean("repairOutput", ocrSettings.isRepairOutput());
		prefs.putBoolean("hardWrap", ocrSettings.isHardWrap());
		prefs.put("inputQuality", ocrSettings.inputQuality().name());
		prefs.putBoolean("autoDetectOrientation", ocrSettings.autoDetectOrientation());
		prefs.putBoolean("saveInSameDir", ocrSettings.saveInSameDir());
		
		
	}
	
	
	/**
	 * Unlike getOCRSettings this returns the cached object itself, so edits to it take effect at
	 * once but are persisted only by setAppSettings.
	 */
	public AppSettings getAppSettings(){
		if ( appSettings == null ){
			appSettings = new AppSettings();
			Preferences prefs = Preferences.userNodeForPackage(Application.class).node(APP_SETTINGS);
			// valueOf throws IllegalArgumentException if the stored name is not a PromptMode
			// constant.
			appSettings.promptMode(AppSettings.PromptMode.valueOf(prefs.get("promptMode", AppSettings.PromptMode.PROMPT.name())));
			appSettings.autoOpen( prefs.getBoolean("autoOpen", true));
			
		}
		return appSettings;
	}
	
	public void setAppSettings(AppSettings settings){
		getAppSettings(); // make sure settings exist
		appSettings.importSettings(settings);
		Preferences prefs = Preferences.userNodeForPackage(Application.class).node(APP_SETTINGS);
		prefs.put("promptMode", appSettings.promptMode().name());
		prefs.putBoolean("autoOpen", appSettings.autoOpen());
	}
	
	/**
	 * Getter for language manager.  If one was not previously set it 
	 * will be created.
	 */
	public LanguageManager getLanguageManager(){
		if (languageManager == null){
			// The path is made absolute against the working directory when the manager is created;
			// a later setTessDataPath does not change an existing manager.
			languageManager = new LanguageManager().tessDataPath(new File(tessDataPath).getAbsolutePath());
		}
		return languageManager;
	}
	
	/**
	 * Sets the language manager for this app.
	 */
	public void setLanguageManager(LanguageManager l){
		languageManager = l;
	}
	
	/**
	 * Sets the data path for this local app.
	 */
	public void setTessDataPath(String path){
		tessDataPath = path;
	}
	
	/**
	 * Gets the path of tessdata.
	 */
	public String getTessDataPath(){
		return tessDataPath;
	}
	
	/**
	 * Getter for language repository.  If one hasn't been 
	 * set yet, then it will be created.
	 */
	public LanguageRepository getLanguageRepository(){
		if ( languageRepository == null ){
			// Passes the languageManager field as it stands, so getLanguageManager or
			// setLanguageManager must run first for the repository to receive one.
			languageRepository = new LanguageRepository()
					.languageManager(languageManager)
					.baseUrl(languageRepositoryBaseUrl);
		}
		return languageRepository;
	}
	
	/**
	 * Setter for language repository.
	 */
	public void setLanguageRepository(LanguageRepository lp){
		languageRepository = lp;
	}
	
	/**
	 * Sets the base URL of the language repository.
	 * This will be overridden if you call {@link #setLanguageRepository(ca.weblite.ocr.lang.LanguageRepository) }
	 */
	public void setLanguageRepositoryBaseUrl(String url){
		// Read only when getLanguageRepository first creates the repository; later changes do not
		// reach an existing one.
		languageRepositoryBaseUrl = url;
	}
	
	/**
	 * Getter for language repository base URL.
	 */
	public String getLanguageRepositoryBaseUrl(){
		return languageRepositoryBaseUrl;
	}
	
	public OCRJobQueue getJobQueue(){
		if ( jobQueue == null ){
			jobQueue = new OCRJobQueue();
		}
		return jobQueue;
	}
	
	public void setOCRJobQueue(OCRJobQueue queue){
		this.jobQueue = queue;
	}
	
	/**
	 * loadDefaults gives the job a copy of the saved settings; saveDefaults persists the job's
	 * settings and stores its output folder as a bookmark.
	 */
	private JobDefaults defaults = new JobDefaults() {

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
	
	public JobDefaults getJobDefaults(){
		return defaults;
	}
	
	public Application(){
		// System properties, when set, override the built-in defaults.
		languageRepositoryBaseUrl = System.getProperty("LanguageRepositoryBaseURL", languageRepositoryBaseUrl);
		tessDataPath = System.getProperty("TessDataPath", tessDataPath);
		// Every feature starts enabled; callers restrict an edition with disableFeature.
		features.add(Feature.MULTIPAGE);
		features.add(Feature.NOPROMPT);
		features.add(Feature.BATCH_CONVERT);
	}
	
	public void enableFeature(Feature feature){
		features.add(feature);
	}
	
	public void disableFeature(Feature feature){
		features.remove(feature);
	}
	
	public boolean isFeatureEnabled(Feature feature){
		return features.contains(feature);
	}
	
	/**
	 * Checks the feature to see if it is enabled.  If not, then 
	 * alertFeatureDisallowed() will be called, which allows the UI to 
	 * intercept the user action and perform whatever action it wishes
	 * to it (e.g. to advertise the upgrade to enterprise).
	 */
	public boolean tryFeature(Feature feature){
		// A disabled feature is still allowed when alertFeatureDisallowed returns true; the base
		// class always refuses.
		if ( !isFeatureEnabled(feature) ){
			return this.alertFeatureDisallowed(feature);
		}
		return true;
	}
	
	protected boolean alertFeatureDisallowed(Feature feature){
		return false;
	}
	
	public String getProperty(String name){
		// Throws MissingResourceException when the key is absent from the bundle.
		return R.getString(name);
		
	}
	
	public String getUpgradeUrl(){
		if ( upgradeUrl == null ){
			// Resolved once; a value given to setUpgradeUrl takes precedence over the system
			// property.
			upgradeUrl = System.getProperty("UPGRADE_URL", "http://ocr-app.example/pdfocrx");
		}
		return upgradeUrl;
	}
	
	public void setUpgradeUrl(String url){
		this.upgradeUrl = url;
	}
	
	public String getUserGuideUrl(){
		if ( userGuideUrl == null ){
			userGuideUrl = System.getProperty("USER_GUIDE_URL", "http://ocr-app.example/pdfocrx/manual");
		}
		return userGuideUrl;
	}
	
	public void setUserGuideUrl(String url){
		this.userGuideUrl = url;
	}
	
	public void setLogFile(File file){
		this.logFile = file;
	}
	
	public File getLogFile(){
		return this.logFile;
	}
}
