package ca.weblite.ocr.lang;

import ca.weblite.util.FileUtil;
import ca.weblite.util.ProgressListener;
import ca.weblite.util.XmlUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class communicates with a remote repository of language packs.
 */
public class LanguageRepository {
    
    /**
     * Controls which language packs to fetch from the server.
     * If greater than 0, it is passed to the server as the tess_version parameter.
     */
    public static int TESSERACT_VERSION = 4;

    
    /**
     * A local language manager.  This will be used for installing the language packs.
     */
    private LanguageManager languageManager;
    
    /**
     * The base url for the repository.
     * It should end in "/" most likely
     */
    private String baseUrl;
    
    /**
     * List of language packs retrieved from remote source.
     */
    private List<LanguagePack> languagePacks;
    
    
    
    
    /**
     * Returns the local language manager.
     * @return The language manager.
     * @see LanguageManager
     */
    public LanguageManager languageManager(){
        return languageManager;
    }
    
    /**
     * Sets the local language manager.
     * @param mgr The language manager that this repository will use to install the language packs.
     * @return Reference to this repository for method chaining.
     * @see LanguageManager
     */
    public LanguageRepository languageManager(LanguageManager mgr){
        this.languageManager = mgr;
        return this;
    }
    
    /**
     * Gets the base url to the remote repository.
     * @return Url of remote repository.
     */
    public String baseUrl(){
        return baseUrl;
    }
    
    /**
     * Sets the base url for the remote repository.  This must match the base url configured
     * on the server.
     * @param baseUrl The base url.  This should end in "/"
     * @return Reference to this repository for method chaining.
     */
    public LanguageRepository baseUrl(String baseUrl){
        this.baseUrl = baseUrl;
        return this;
    }
    
    /**
     * Returns the list of all of the remote language packs.  The first time this is run,
     * it will be empty and will be populated by calling refreshLanguagePacks() method.
     * @return List of all language packs available on server.
     * 
     * @see #refreshLanguagePacks() 
     * 
     */
    public List<LanguagePack> languagePacks(){
        if ( languagePacks == null ){
            languagePacks = new ArrayList<LanguagePack>();
        }
        return languagePacks;
    }
    
    /**
     * Retrieves a filtered list of all available language packs matching the 
     * given query.
     * 
     * @param filter The search query.  The query will be checked against 
     * the code as well as the label to see if it is matched.
     * @return List of all available language packs matching the given filter.
     * @see #languagePacks() 
     * 
     */
    public List<LanguagePack> languagePacks(String filter){
        List<LanguagePack> out = new ArrayList<LanguagePack>();
        for ( LanguagePack p : languagePacks() ){
            if (
                    p.label().toLowerCase().contains(filter.toLowerCase())
                    || p.code().contains(filter)
                    ){
                out.add(p);
            }
        }
        return out;
    }
    
    /**
     * Refreshes the list of available language packs from the server.
     * Each retrieved pack is also added to the local language manager.
     * 
     * @throws IOException if server unreachable
     * @throws SAXException if an error parsing XML occurs.  Probably 
     * unlikely.
     * 
     * @see #languagePacks() 
     * @see #languagePacks(java.lang.String) 
     * @see LanguageManager
     * @see LanguageManager#addLanguagePack(ca.weblite.ocr.lang.LanguagePack) 
     * 
     */
    public void refreshLanguagePacks()
            throws IOException, SAXException
    {
        URL url;
        if ( TESSERACT_VERSION > 0 ) {
            url = new URL(baseUrl + "languagePacks?tess_version="+TESSERACT_VERSION);
        } else {
            url = new URL(baseUrl + "languagePacks");
        }
        
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setUseCaches(false);
        
        System.out.println("Trying to refresh language packs from "+url);
        InputStream is = null;
        try {
        	is = conn.getInputStream();
            Document doc = XmlUtil.loadDocument(is);
        	NodeList languagePacks = doc.getElementsByTagName("languagepack");
        	languagePacks().clear();
        	int len = languagePacks.getLength();
        	for ( int i=0; i<len; i++ ){
        		Element curr = (Element)languagePacks.item(i);
        		String code = curr.getAttribute("code");
        		LanguagePack languagePack = languageManager().findLanguagePack(code);
        		if ( languagePack == null ){
	        		languagePack = new LanguagePack().code(code);
        		}
        		
        		languagePack.url(curr.getAttribute("href"))
        			.label(curr.getAttribute("label"))
        			.bytes(Long.parseLong(curr.getAttribute("size")));
        		
        		languagePacks().add(languagePack);
                       
                    languageManager().addLanguagePack(languagePack);
        		        		
                }

        } finally {
            try {
                is.close();
            } catch (Exception ex){}
        }
                
    }
    
    /**
     * Downloads the given language pack and installs it using the local language 
     * manager.
     * 
     * @param languagePack The language pack to be downloaded and installed.
     * @param l An optional progress listener to monitor the rate of download.
     * @throws IOException if there is an error retrieving language pack or installing it
     * @see #languageManager() 
     * 
     */
    public void downloadAndInstallLanguagePack(LanguagePack languagePack, ProgressListener l) 
            throws IOException
    {
        
        if ( languagePack.url() == null || languagePack.url().isEmpty() ) {
            throw new IOException("The URL for this language pack is not set.");
        }
        System.out.println("Opening connection to "+languagePack.url());
        URL url = new URL(languagePack.url());
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setInstanceFollowRedirects(true);
        InputStream is = null;
        File temp = null;
        try {

            is = conn.getInputStream();


            System.out.println("languagePack.url = " + languagePack.url());
            if (languagePack.url().trim().endsWith(".traineddata")) {
                temp = File.createTempFile(languagePack.code() + ".", ".traineddata");
                FileUtil.writeFile(is, temp, l);

                is.close();
                if (languagePack.url().endsWith("/scripts/" + languagePack.code() + ".traineddata")) {
                    languageManager().installScriptTraineddata(languagePack, temp);
                } else {
                    languageManager().installTraineddata(languagePack, temp);
                }
            } else {
                temp = File.createTempFile(languagePack.code() + ".", ".tar.gz");
                FileUtil.writeFile(is, temp, l);

                is.close();
                languageManager().installTraineddataGzip(languagePack, temp);
            }


        } finally {
            if ( temp != null ){
                try {
                    temp.delete();
                } catch ( Exception e){
                }
            }
            try {
                is.close();
            } catch ( Exception e){

            }
        }
         
        
    }
   
    
}
