/*
 * Stand-in for the Cocoa wrapper ca.weblite.cocoa.io.Bookmark (a macOS security-scoped bookmark
 * that lets a sandboxed app reach a file again on a later run): Linux has no sandbox, so the
 * bookmark's data is the file's absolute path and accessing it needs no grant.
 */
package ca.weblite.cocoa.io;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class Bookmark {

    private final byte[] data;

    public Bookmark(byte[] data){
        this.data = data;
    }

    public static boolean isSupported(){
        return true;
    }

    /**
     * A bookmark for the file, whose data can be stored and handed back to the constructor.
     */
    public static Bookmark registerBookmark(File file){
        return new Bookmark(file.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Starts access to the bookmarked file; there is no sandbox scope to open here.
     */
    public void startAccessing(){
    }

    public File getFile(){
        return new File(new String(data, StandardCharsets.UTF_8));
    }

    public byte[] getData(){
        return data;
    }
}
