package ca.weblite.ocr.lang;

import ca.weblite.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

/**
 * Manages the languages in a tessdata folder: which are installed, and installing new ones.
 * Languages in tessdata/script/ get the code "script/NAME", which is how Tesseract names them.
 * Observers are notified after every refresh.
 */
public class LanguageManager extends Observable {

    private static final String SCRIPT_DIR = "script";

    /**
     * Not languages: orientation and script detection data.
     */
    private static final List<String> NOT_LANGUAGES = Arrays.asList("osd");

    private String tessDataPath;
    private final Map<String,LanguagePack> languagePacks = new LinkedHashMap<String,LanguagePack>();
    private final List<LanguagePack> installed = new ArrayList<LanguagePack>();

    public LanguageManager tessDataPath(String path){
        this.tessDataPath = path;
        return this;
    }

    /**
     * Rescans the tessdata folder for installed languages, then notifies observers.
     */
    public synchronized void refreshInstalled(){
        installed.clear();
        File tessdata = new File(tessDataPath);
        addInstalled(tessdata, "");
        addInstalled(new File(tessdata, SCRIPT_DIR), SCRIPT_DIR + "/");
        setChanged();
        notifyObservers();
    }

    private void addInstalled(File dir, String prefix){
        File[] files = dir.listFiles();
        if ( files == null ){
            return;
        }
        Arrays.sort(files);
        for ( File f : files ){
            String name = f.getName();
            if ( !f.isFile() || !name.endsWith(".traineddata") ){
                continue;
            }
            String code = prefix + name.substring(0, name.length() - ".traineddata".length());
            if ( NOT_LANGUAGES.contains(code) ){
                continue;
            }
            LanguagePack pack = findLanguagePack(code);
            if ( pack == null ){
                pack = new LanguagePack().code(code);
                languagePacks.put(code, pack);
            }
            installed.add(pack);
        }
    }

    /**
     * The installed languages, as of the last refresh.
     */
    public synchronized List<LanguagePack> installed(){
        return new ArrayList<LanguagePack>(installed);
    }

    /**
     * Whether the pack's file is in the tessdata folder (or, for a script, in tessdata/script).
     */
    public boolean isInstalled(LanguagePack pack){
        File tessdata = new File(tessDataPath);
        return new File(tessdata, pack.code() + ".traineddata").exists()
                || new File(new File(tessdata, SCRIPT_DIR), pack.code() + ".traineddata").exists();
    }

    /**
     * A known pack (installed or added) with the given code, or null.
     */
    public synchronized LanguagePack findLanguagePack(String code){
        return languagePacks.get(code);
    }

    /**
     * Makes the pack known to this manager, replacing a known pack of the same code.
     */
    public synchronized void addLanguagePack(LanguagePack pack){
        languagePacks.put(pack.code(), pack);
    }

    /**
     * Copies a downloaded traineddata file into the tessdata folder as CODE.traineddata.
     */
    public void installTraineddata(LanguagePack pack, File traineddata) throws IOException {
        install(traineddata, new File(tessDataPath), pack.code());
    }

    /**
     * Copies a downloaded script traineddata file into tessdata/script as CODE.traineddata.
     */
    public void installScriptTraineddata(LanguagePack pack, File traineddata) throws IOException {
        install(traineddata, new File(tessDataPath, SCRIPT_DIR), pack.code());
    }

    private void install(File traineddata, File dir, String code) throws IOException {
        if ( !dir.exists() && !dir.mkdirs() ){
            throw new IOException("Failed to create folder "+dir);
        }
        FileUtil.copyFile(traineddata, new File(dir, code + ".traineddata"));
        refreshInstalled();
    }

    /**
     * Extracts every .traineddata file of a downloaded tar.gz into the tessdata folder (by its
     * file name, whatever folder it has in the archive).
     */
    public void installTraineddataGzip(LanguagePack pack, File tarGz) throws IOException {
        File dir = new File(tessDataPath);
        if ( !dir.exists() && !dir.mkdirs() ){
            throw new IOException("Failed to create folder "+dir);
        }
        int count = 0;
        try (InputStream fis = new FileInputStream(tarGz);
                TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(fis))){
            TarArchiveEntry entry;
            while ( (entry = tar.getNextEntry()) != null ){
                String name = new File(entry.getName()).getName();
                if ( entry.isFile() && name.endsWith(".traineddata") ){
                    FileUtil.writeFile(tar, new File(dir, name), null);
                    count++;
                }
            }
        }
        if ( count == 0 ){
            throw new IOException("The archive for "+pack.code()+" holds no traineddata file");
        }
        refreshInstalled();
    }
}
