/*
 * Stand-in for Quaqua's ch.randelshofer.quaqua.osx.OSXFile (the Finder's icon for a file): the
 * icon Swing's file system view gives for the file, at the size asked.
 */
package ch.randelshofer.quaqua.osx;

import java.io.File;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

public class OSXFile {

    public static Icon getIcon(File file, int size){
        return FileSystemView.getFileSystemView().getSystemIcon(file, size, size);
    }
}
