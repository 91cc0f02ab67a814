package ca.weblite.util;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * File helpers. The dialogs and reveal hand on to the current PlatformUtil.
 */
public class FileUtil {

    /**
     * Judged by the name: a file ending in ".pdf", in any case.
     */
    public static boolean isPDF(File f){
        return f.getName().toLowerCase().endsWith(".pdf");
    }

    /**
     * Copies src over dest, replacing dest if it exists.
     */
    public static void copyFile(File src, File dest) throws IOException {
        Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Copies the files of src into dest, creating dest. Sub-folders are copied too while depth is
     * above 0, each level down with one less: depth 0 copies the files of src alone.
     */
    public static void copyFolder(File src, File dest, int depth) throws IOException {
        if ( !dest.exists() && !dest.mkdirs() ){
            throw new IOException("Failed to create folder "+dest);
        }
        File[] children = src.listFiles();
        if ( children == null ){
            throw new IOException("Cannot read folder "+src);
        }
        for ( File child : children ){
            if ( child.isDirectory() ){
                if ( depth > 0 ){
                    copyFolder(child, new File(dest, child.getName()), depth-1);
                }
            } else {
                copyFile(child, new File(dest, child.getName()));
            }
        }
    }

    /**
     * Deletes the folder with everything in it.
     */
    public static void deleteDirectory(File dir) throws IOException {
        File[] children = dir.listFiles();
        if ( children != null ){
            for ( File child : children ){
                if ( child.isDirectory() && !Files.isSymbolicLink(child.toPath()) ){
                    deleteDirectory(child);
                } else if ( !child.delete() ){
                    throw new IOException("Failed to delete "+child);
                }
            }
        }
        if ( dir.exists() && !dir.delete() ){
            throw new IOException("Failed to delete "+dir);
        }
    }

    /**
     * Writes the stream to the file, telling the listener (if any) the bytes written so far after
     * each block. The stream is not closed.
     */
    public static void writeFile(InputStream is, File dest, ProgressListener l) throws IOException {
        try (OutputStream os = new FileOutputStream(dest)){
            byte[] buf = new byte[8192];
            long written = 0;
            int len;
            while ( (len = is.read(buf)) != -1 ){
                os.write(buf, 0, len);
                written += len;
                if ( l != null ){
                    l.update(written);
                }
            }
        }
    }

    /**
     * The canonical path where it can be had, else the absolute one.
     */
    public static String getAbsolutePath(File f){
        try {
            return f.getCanonicalPath();
        } catch (IOException ex){
            return f.getAbsolutePath();
        }
    }

    public static File[] showOpenFilesDialog(Component parent, String title, File currentDirectory, List<String> allowedTypes){
        return PlatformUtil.instance().openFilesDialog(parent, title, currentDirectory, allowedTypes);
    }

    public static File showOpenDirectoryDialog(Component parent, String title, File currentDirectory, File currentlySelected){
        return PlatformUtil.instance().openDirectoryDialog(parent, title, currentDirectory, currentlySelected);
    }

    public static void revealFile(File f){
        PlatformUtil.instance().revealFile(f);
    }
}
