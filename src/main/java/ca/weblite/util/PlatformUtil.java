package ca.weblite.util;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Platform services: file dialogs, reveal, paste, bookmarks and PDF repair. This base class does
 * them with Swing and Preferences; a platform start sets its own subclass with instance(p).
 */
public class PlatformUtil {

    private static PlatformUtil instance;

    /**
     * The current platform; a plain PlatformUtil until one is set.
     */
    public static PlatformUtil instance(){
        if ( instance == null ){
            instance = new PlatformUtil();
        }
        return instance;
    }

    public static void instance(PlatformUtil p){
        instance = p;
    }

    private Map<String,File> bookmarks;

    /**
     * Stores the file under the key, in memory and in the persistent store. A null file removes
     * the key.
     */
    public void addBookmark(String key, File file){
        getBookmarks().put(key, file);
        try {
            saveBookmark(key, file);
        } catch (IOException ex){
            ex.printStackTrace(System.err);
        }
    }

    /**
     * The bookmarks, loaded from the persistent store on the first call.
     */
    public Map<String,File> getBookmarks(){
        if ( bookmarks == null ){
            try {
                bookmarks = loadBookmarks();
            } catch (IOException ex){
                ex.printStackTrace(System.err);
                bookmarks = new HashMap<String,File>();
            }
        }
        return bookmarks;
    }

    private Preferences bookmarksNode(){
        return Preferences.userNodeForPackage(PlatformUtil.class).node("bookmarks");
    }

    protected Map<String,File> loadBookmarks() throws IOException {
        Map<String,File> out = new HashMap<String,File>();
        Preferences prefs = bookmarksNode();
        try {
            for ( String key : prefs.keys() ){
                out.put(key, new File(prefs.get(key, null)));
            }
        } catch (BackingStoreException ex){
            throw new IOException("Failed to load bookmarks: "+ex.getMessage(), ex);
        }
        return out;
    }

    protected void saveBookmark(String key, File file) throws IOException {
        Preferences prefs = bookmarksNode();
        if ( file == null ){
            prefs.remove(key);
        } else {
            prefs.put(key, file.getAbsolutePath());
        }
        try {
            prefs.flush();
        } catch (BackingStoreException ex){
            throw new IOException("Failed to save bookmark: "+ex.getMessage(), ex);
        }
    }

    public boolean isRepairPDFSupported(){
        return false;
    }

    /**
     * Writes a repaired copy of the input to a new temporary file and returns it.
     */
    public File repairPDF(File input) throws IOException {
        File output = File.createTempFile("repaired-", ".pdf");
        output.delete();
        repairPDF(input, output);
        return output;
    }

    public void repairPDF(File input, File output) throws IOException {
        throw new IOException("PDF repair is not supported on this platform");
    }

    /**
     * Asks for one or more files. Returns null when the dialog is cancelled.
     */
    public File[] openFilesDialog(Object parent, String title, File currentDirectory, List<String> allowedTypes){
        JFileChooser chooser = new JFileChooser(currentDirectory);
        chooser.setDialogTitle(title);
        chooser.setMultiSelectionEnabled(true);
        if ( allowedTypes != null && !allowedTypes.isEmpty() ){
            chooser.setFileFilter(new FileNameExtensionFilter(String.join(", ", allowedTypes), allowedTypes.toArray(new String[0])));
        }
        if ( chooser.showOpenDialog(parent instanceof Component ? (Component)parent : null) != JFileChooser.APPROVE_OPTION ){
            return null;
        }
        return chooser.getSelectedFiles();
    }

    /**
     * Asks for a folder. Returns null when the dialog is cancelled.
     */
    public File openDirectoryDialog(Object parent, String title, File currentDirectory, File currentlySelected){
        JFileChooser chooser = new JFileChooser(currentDirectory);
        chooser.setDialogTitle(title);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if ( currentlySelected != null ){
            chooser.setSelectedFile(currentlySelected);
        }
        if ( chooser.showOpenDialog(parent instanceof Component ? (Component)parent : null) != JFileChooser.APPROVE_OPTION ){
            return null;
        }
        return chooser.getSelectedFile();
    }

    /**
     * Shows the file in the desktop's file browser, or opens its folder where the desktop can
     * only open.
     */
    public void revealFile(File f){
        if ( !Desktop.isDesktopSupported() ){
            System.out.println("No desktop to reveal "+f);
            return;
        }
        Desktop desktop = Desktop.getDesktop();
        try {
            if ( desktop.isSupported(Desktop.Action.BROWSE_FILE_DIR) ){
                desktop.browseFileDirectory(f);
            } else if ( desktop.isSupported(Desktop.Action.OPEN) ){
                desktop.open(f.getParentFile());
            } else {
                System.out.println("The desktop cannot reveal "+f);
            }
        } catch (IOException ex){
            ex.printStackTrace(System.err);
        }
    }

    /**
     * Writes the image on the system clipboard to a temporary PNG file. Returns null when the
     * clipboard holds no image.
     */
    public File pasteImageAsTempFile(ImageObserver observer){
        try {
            Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
            if ( t == null || !t.isDataFlavorSupported(DataFlavor.imageFlavor) ){
                return null;
            }
            Image img = (Image)t.getTransferData(DataFlavor.imageFlavor);
            BufferedImage buf = new BufferedImage(img.getWidth(observer), img.getHeight(observer), BufferedImage.TYPE_INT_RGB);
            Graphics g = buf.getGraphics();
            try {
                g.drawImage(img, 0, 0, observer);
            } finally {
                g.dispose();
            }
            File tmp = File.createTempFile("pdfocrx-tmp", ".png");
            ImageIO.write(buf, "png", tmp);
            return tmp;
        } catch (UnsupportedFlavorException | IOException ex){
            throw new RuntimeException(ex);
        }
    }
}
