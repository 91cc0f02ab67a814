/*
 * macOS implementation of PlatformUtil that reaches Cocoa through an Objective-C bridge:
 * Client.getInstance() sends messages to Cocoa classes, and the returned Proxy objects receive
 * further messages and explicit releases. Open dialogs run inside foxtrot Worker.post tasks, each
 * wrapped in its own autorelease pool, and hand results back through one-element arrays. Bundled
 * Tesseract language data is copied once into the per-user application support folder, with a
 * version.txt marker that controls recopying. Bookmarks are kept in a Preferences node only when
 * the SandboxEnabled property is "true"; otherwise the superclass handles them.
 */
package ca.weblite.pdfocrx.app.osx;

import ca.weblite.cocoa.io.Bookmark;
import ca.weblite.cocoa.ui.NativeFileDialog;
import ca.weblite.objc.Client;
import ca.weblite.objc.Proxy;
import ca.weblite.objc.util.CocoaUtils;
import ca.weblite.ocr.TesseractWrapper;
import ca.weblite.util.FileUtil;
import ca.weblite.util.PlatformUtil;
import ca.weblite.util.StreamGobbler;

import ch.randelshofer.quaqua.osx.OSXFile;

import com.sun.jna.Pointer;

import foxtrot.Task;
import foxtrot.Worker;

import java.awt.FileDialog;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.Icon;

public class OSXPlatformUtil extends PlatformUtil {
    
    
    /**
     * Delegates to quaqua's OSXFile for the native icon at the requested pixel size.
     */
    public Icon getIcon(File file, int size){
        return OSXFile.getIcon(file, size);
    }
    
    /**
     * Builds an NSURL from the absolute path (isDirectory passed as 0, meaning not a directory)
     * and wraps it in a one-element NSArray. The shared NSWorkspace then shows that item selected
     * in a file viewer.
     */
    public void revealFile(File f){
        Proxy workspace = Client.getInstance().sendProxy("NSWorkspace", "sharedWorkspace");
        String path = "file://"+FileUtil.getAbsolutePath(f);
        Proxy nsUrl = Client.getInstance().sendProxy("NSURL", "fileURLWithPath:isDirectory:", FileUtil.getAbsolutePath(f), 0);
        Proxy nsArray = Client.getInstance().sendProxy("NSArray", "arrayWithObject:", nsUrl);
        
        workspace.send("activateFileViewerSelectingURLs:",nsArray);
        // Releases the array and URL proxies only after the workspace message has returned.
        nsArray.send("release");
        nsUrl.send("release");
    }

    /**
     * Despite the array return type, at most one file is returned: the result is a one-element
     * array holding the chosen file, or null on cancel.
     */
    public File[] openFilesDialog(Object parent, String title, File currentDirectory, List<String> allowedTypes) {
        
        // A one-element array lets the anonymous task hand its result back. Element 0 stays null
        // when the dialog is cancelled, and null is then returned.
        File[] out = new File[1];
        
        
        
        try {
            // Worker.post returns only after run() completes, so out[0] has been written by the
            // time it is read below.
            Worker.post(new Task() {
                
                @Override
                public Object run() throws Exception {
                    
                    // Cocoa objects autoreleased while the dialog is open are freed when this pool
                    // is drained after the selection has been copied into out[0].
                    Pointer pool = CocoaUtils.createAutoreleasePool();
                    NativeFileDialog dlg = new NativeFileDialog(title, FileDialog.LOAD);
                    dlg.setCanChooseDirectories(false);
                    dlg.setCanChooseFiles(true);
                    // When currentDirectory is null, the dialog opens in its default location.
                    if ( currentDirectory != null ){
                        dlg.setDirectory(FileUtil.getAbsolutePath(currentDirectory));
                    }
                    
                    dlg.setCanCreateDirectories(false);
                    
                    
                    dlg.setVisible(true);
                    // The chosen path is copied into a Java File before the pool is drained;
                    // dlg.getFile() returns null when the user cancels.
                    out[0] = dlg.getFile() == null ? null : new File(dlg.getFile());
                    System.out.println(out[0]);
                    CocoaUtils.drainAutoreleasePool(pool);
                    return null;
                }
            });
        } catch ( Exception ex){
            // Checked exceptions from the task or from Worker.post reach callers as an unchecked
            // RuntimeException.
            throw new RuntimeException(ex);
        }
        
        // A cancelled dialog yields null rather than an array containing null.
        return out[0] == null ? null : out;
        
    }

    /**
     * Same pattern as openFilesDialog, but restricted to directories and allowing new folders to
     * be created; returns the chosen directory or null on cancel.
     */
    public File openDirectoryDialog(Object parent, String title, File currentDirectory, File currentlySelected) {
        
        File[] out = new File[1];
        
        
        
        try {
            Worker.post(new Task() {
                
                @Override
                public Object run() throws Exception {
                    Pointer pool = CocoaUtils.createAutoreleasePool();
                    
                    
                    NativeFileDialog dlg = new NativeFileDialog(title, FileDialog.LOAD);
                    dlg.setCanChooseDirectories(true);
                    dlg.setCanChooseFiles(false);
                    if ( currentDirectory != null){
                        dlg.setDirectory(FileUtil.getAbsolutePath(currentDirectory));
                    }
                    
                    dlg.setCanCreateDirectories(true);
                    
                    
                    dlg.setVisible(true);
                    out[0] = dlg.getFile() == null ? null : new File(dlg.getFile());
                    System.out.println(out[0]);
                    CocoaUtils.drainAutoreleasePool(pool);
                    return null;
                }
            });
        } catch ( Exception ex){
            throw new RuntimeException(ex);
        }
        
        return out[0];
        
        
    }
    
    
    
    /*
     * Checks the clipboard for an image using the native Cocoa pasteboard
     * and writes its TIFF representation to a temporary file.
     */
    public File pasteImageAsTempFile(ImageObserver observer){

        Client c = Client.getInstance();
        // Asks the general pasteboard whether it can produce NSImage objects, with an empty
        // options dictionary, before reading anything.
        Proxy pasteBoard = c.sendProxy("NSPasteboard", "generalPasteboard");
        Pointer nsImageClass = c.sendPointer("NSImage", "class");
        Proxy classArray = c.sendProxy("NSArray","arrayWithObject:", nsImageClass);
        Proxy options = c.sendProxy("NSDictionary", "dictionary");
        boolean ok = pasteBoard.sendBoolean("canReadObjectForClasses:options:", classArray.getPeer(), options.getPeer());
        if ( ok ){
            Proxy objectsToPaste = pasteBoard.sendProxy("readObjectsForClasses:options:", classArray.getPeer(), options.getPeer());
            // Only the first image read from the pasteboard is converted.
            Proxy image = objectsToPaste.sendProxy("objectAtIndex:", 0);
            
            Proxy tiffData = image.sendProxy("TIFFRepresentation");
            image.send("release");
            options.send("release");
            classArray.send("release");
            
            try {
                // The temp file is created first so writeToFile has a path. The atomically flag is
                // 0, so the data is written directly to it.
                File tmp = File.createTempFile("pdfocrx-tmp", ".tif");
                boolean result = tiffData.sendBoolean("writeToFile:atomically:", tmp.getAbsolutePath(), 0);
                tiffData.send("release");
                // On a failed write the temp file is deleted, so a non-null return always points
                // to data that was written.
                if ( result){
                    return tmp;
                } else {
                    System.out.println("Failed to write data atomically");
                    tmp.delete();
                    return null;
                }
            } catch (IOException ex){
                throw new RuntimeException(ex);
            }
        }
        // Reached when the pasteboard cannot supply an NSImage; the caller gets null.
        System.out.println("Can't read data for classes");
        return null;
        
    }
    
    
    
    public File[] getSystemFonts(){
        // Lists the entries of /Library/Fonts. File.listFiles returns null if that path is missing
        // or is not a directory.
        File sysFontDir = new File("/Library/Fonts");
        return sysFontDir.listFiles();
       
    }
    
    /**
     * Maps a Tesseract-style language code to candidate font files, checking the codes in order.
     * For example, "rus" matches none of the earlier codes and then hits the isCyrillic branch. An
     * unmatched code, including null, gets the Latin defaults. Only files that exist are returned,
     * so the result is an empty array, never null, when none are installed.
     */
    public File[] getPreferredFontsForLanguage(String lang){
        
        List<File> out = new ArrayList<File>();
        if ( "chi_sim".equals(lang)){
            out.add(new File("/Library/Fonts/Hei.ttf"));
            out.add(new File("/Library/Fonts/Kai.ttf"));
        } else if ( "chi_tra".equals(lang)){
            out.add(new File("/Library/Fonts/Apple LiGothic Medium.ttf"));
            out.add(new File("/Library/Fonts/Apple LiSung Light.ttf"));
            out.add(new File("/Library/Fonts/BiauKai.ttf"));
        } else if ( "kor".equals(lang)){
            out.add(new File("/Library/Fonts/AppleMyungjo.ttf"));
            out.add(new File("/Library/Fonts/Gungseouche.ttf"));
            out.add(new File("/Library/Fonts/HeadlineA.ttf"));
            out.add(new File("/Library/Fonts/PCmyoungjo.ttf"));
            out.add(new File("/Library/Fonts/Pilgiche.ttf"));
            
        } else if ( "jpn".equals(lang) ){
            out.add(new File("/Library/Fonts/Hiragino Sans GB W3.otf"));
            out.add(new File("/Library/Fonts/Hiragino Sans GB W6.otf"));
            out.add(new File("/Library/Fonts/Osaka.ttf"));
            out.add(new File("/Library/Fonts/OsakaMono.ttf"));
        } else if ( "ara".equals(lang)){
            out.add(new File("/Library/Fonts/AlBayan.ttf"));
            out.add(new File("/Library/Fonts/Baghdad.ttf"));
            out.add(new File("/Library/Fonts/Nadeem.ttf"));
            
        } else if ( "tha".equals(lang)){
            out.add(new File("/Library/Fonts/Krungthep.ttf"));
            out.add(new File("/Library/Fonts/Sathu.ttf"));
            out.add(new File("/Library/Fonts/Silom.ttf"));
            out.add(new File("/Library/Fonts/Ayuthaya.ttf"));
        } else if ( this.isCyrillic(lang)){
            out.add(new File("/Library/Fonts/CharcoalCY.dfont"));
            out.add(new File("/Library/Fonts/GenevaCY.dfont"));
            out.add(new File("/Library/Fonts/HelveticaCY.dfont"));
            
        } else if ( "heb".equals(lang)){
            out.add(new File("/Library/Fonts/NewPeninimMT.ttf"));
            out.add(new File("/Library/Fonts/Raanana.ttf"));
            
        } else {
            out.add(new File("/Library/Fonts/Arial.ttf"));
            out.add(new File("/Library/Fonts/Helvetica.ttf"));
            out.add(new File("/Library/Fonts/Arial Unicode.ttf"));
            out.add(new File("/System/Library/Fonts/LucidaGrande.ttc"));
            
        }   
        
        List<File> existing = new ArrayList<File>();
        for ( File f : out){
            if (f.exists()) existing.add(f);
        }
        if ( existing.isEmpty() ){
            return new File[0];
        }
        return existing.toArray(new File[]{});
        
    }
    
    /**
     * Exact, case-sensitive match against the three codes. A null lang returns false because
     * String.equals(null) is false.
     */
    private boolean isCyrillic(String lang){
        String[] langs = new String[]{"ukr", "srp", "rus"};
        for ( int i=0; i<langs.length; i++){
            if ( langs[i].equals(lang)){
                return true;
            }
        }
        return false;
    }
    
    /**
     * Set to true only when setupTessData copied a fresh tessdata folder during this instance's
     * lifetime.
     */
    private boolean tessDataSetup;
    
    /**
     * Hook run right after a fresh copy. It is empty here and package-private, so only
     * same-package subclasses can override it.
     */
    void onTessDataSetup(){}
    
    private String readToString(File f) throws IOException {
        try (FileInputStream fis = new FileInputStream(f)){
            // The buffer is sized from the file length, and the bytes are decoded as UTF-8.
            byte[] buf = new byte[(int)f.length()];
            fis.read(buf);
            return new String(buf, "UTF-8");
        }
    }
    
    /**
     * The source path is resolved against the working directory. mkdir creates only the final
     * folder, so its parent must already exist.
     */
    void setupTessData() throws IOException {
        File supportDir = getApplicationSupportDirectory();
        if ( !supportDir.exists() ){
            boolean result = supportDir.mkdir();
            if ( !result	 ){
                throw new RuntimeException("Failed to create application support directory: "+supportDir);
            }
        }
       
       
        File source = new File("Contents/Resources/tesseract4/tessdata").getAbsoluteFile();
        File dest = new File(supportDir, "tessdata");
        
        File versionF = new File(dest, "version.txt");
        // A missing or unparseable version.txt leaves the version at 0.0. For example, a file
        // containing "4" gives 4.0, which is below 5, so an existing copy is deleted and recopied,
        // while "5" gives 5.0 and leaves the copy alone.
        double version = 0.0;
        if ( versionF.exists()){
            try {
                version = Double.parseDouble(readToString(versionF));
            } catch (Throwable t){
                t.printStackTrace();
            }
        }
        
        if ( version < 5 && dest.exists() ){
            FileUtil.deleteDirectory(dest);
        }
        
        if ( !dest.exists() ){
            FileUtil.copyFolder(source, dest, 2);
            // version.txt is written only after the copy succeeds. A copy that fails before this
            // point leaves no marker, so the next run sees 0.0 and copies again.
            try (FileOutputStream fos = new FileOutputStream(versionF)){
                fos.write(String.valueOf(5).getBytes("UTF-8"));
            }
            tessDataSetup = true;
            onTessDataSetup();
        }
       
        
    }
    
    File getApplicationSupportDirectory(){
        // When ApplicationSupportDirectory is unset or names a path that does not exist,
        // ~/Library/Application Support is used instead. The application name becomes a subfolder,
        // with a fixed default when app.name is unset.
        File appSupport = new File(System.getProperty("ApplicationSupportDirectory", ""));
        
        
        String name = getApplicationName();
        if ( name == null ) name = "PDF OCR X Builder";
        if ( !appSupport.exists()) {
            File home = new File(System.getProperty("user.home"));
            File lib = new File(home, "Library");
            appSupport = new File(lib, "Application Support");
        }
        
        return new File(appSupport, name);
    }
    
    /**
     * Turns underscores into spaces, so "PDF_OCR_X" becomes "PDF OCR X". Returns null when
     * app.name is not set.
     */
    String getApplicationName(){
        String p = System.getProperty("app.name");
        if ( p == null ) return null;
        return p.replace("_", " ");
    }
    
    @Override
    protected Map<String,File> loadBookmarks() throws IOException {
        // Do not use bookmarks in non-sandboxed environment.
        if (!"true".equals(System.getProperty("SandboxEnabled"))){
            return super.loadBookmarks();
        }
        
        // This is the same node saveBookmark writes to; each key maps to serialized bookmark
        // bytes.
        Preferences prefs = Preferences.userNodeForPackage(OSXPlatformUtil.class).node("bookmarks");
        
        Map<String,File> out = new HashMap<String,File>();
        
        if ( Bookmark.isSupported() ){
            try {
                String[] names = prefs.keys();
                for ( int i=0; i<names.length; i++){
                    byte[] bytes = prefs.getByteArray(names[i], null);
                    // Keys with no byte value are skipped.
                    if ( bytes != null){
                        Bookmark bmk = new Bookmark(bytes);
                        // Access is started before the file is taken, so the returned File can be
                        // used for the rest of the session.
                        bmk.startAccessing();
                        out.put(names[i], bmk.getFile());
                    }
                    
                }
            } catch (BackingStoreException ex){
                // A BackingStoreException is turned into an IOException that carries only the
                // original message.
                throw new IOException("Failed to load bookmarks due to a backing store error: "+ex.getMessage());
            }
        }

        
        return out;
    }
    
    @Override
    protected void saveBookmark(String key, File file) throws IOException {
        // Do not use bookmarks in non-sandboxed environment.
        if (!"true".equals(System.getProperty("SandboxEnabled"))){
            super.saveBookmark(key, file);
            return;
        }
        
        // If bookmarks are unsupported, nothing is stored and no error is raised. loadBookmarks
        // then returns an empty map for this key.
        if ( Bookmark.isSupported()) {
            Preferences prefs = Preferences.userNodeForPackage(OSXPlatformUtil.class).node("bookmarks");
            Bookmark bmk = Bookmark.registerBookmark(file);
            
            prefs.putByteArray(key, bmk.getData());
            
        }
    }
    
    /**
     * Always true on this platform; repairPDF is the implementation used.
     */
    public boolean isRepairPDFSupported(){
        return true;
    }
    
    public void repairPDF(File input, File output) throws IOException {
        // Per the JDK's System.loadLibrary contract, repeat calls for an already loaded library in
        // the same class loader are ignored, so each repair can call this.
        System.loadLibrary("SaveAsPDF");
        Client c = Client.getInstance();
        // A pool is allocated and initialized by hand so that objects autoreleased by the native
        // conversion are freed by the release below.
        Proxy pool = c.sendProxy("NSAutoreleasePool", "alloc");
        pool.send("init");
        System.out.println("Repairing pdf at path "+input.getAbsolutePath());
        // Sends convert:out: to the native SaveAsPDF class with absolute input and output paths.
        c.send("SaveAsPDF", "convert:out:", 
                FileUtil.getAbsolutePath(input), 
                FileUtil.getAbsolutePath(output)
        );
        pool.send("release");
        
    }
    
    public void repairPDFOld(File input, File output) throws IOException {
        
        System.out.println("Repairing PDF");
        // Runs the system print-filter convert tool, reading the input and writing application/pdf
        // to the output path.
        String[] cmd = {
            "/System/Library/Printers/Libraries/convert",
            "-f",
            input.getAbsolutePath(),
            "-o",
            output.getAbsolutePath(),
            "-j",
            "application/pdf",
        };
        Process p = Runtime.getRuntime().exec(cmd);
        
        // Both the error and output pipes go to started StreamGobbler instances before waitFor; a
        // child whose pipes go unread can block once they fill.
        StreamGobbler g1 = new StreamGobbler(p.getErrorStream(), "error");
        StreamGobbler g2 = new StreamGobbler(p.getInputStream(), "output");
        g1.start();
        g2.start();
        
        
        try {
            p.waitFor();
        } catch (InterruptedException ex){
            // An interrupted wait is reported to callers as an IOException.
            throw new IOException("Failed to run convert: "+ex.getMessage());
        }
        
        // The extra log line appears only when TesseractWrapper.test is set.
        if ( TesseractWrapper.test ){
            System.out.println("Ending convert");
        }
        
         
    }
   
}
