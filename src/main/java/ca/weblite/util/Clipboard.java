package ca.weblite.util;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Reads files and images from the system clipboard.
 */
public class Clipboard {

    /**
     * The files copied to the clipboard, or null when it holds none.
     */
    public static File[] pasteFiles(){
        Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
        if ( t == null || !t.isDataFlavorSupported(DataFlavor.javaFileListFlavor) ){
            return null;
        }
        try {
            List<?> files = (List<?>)t.getTransferData(DataFlavor.javaFileListFlavor);
            return files.toArray(new File[0]);
        } catch (UnsupportedFlavorException | IOException ex){
            throw new RuntimeException(ex);
        }
    }

    /**
     * The clipboard's image written to a temporary file, or null when it holds no image.
     */
    public static File pasteImageAsTempFile(ImageObserver observer){
        return PlatformUtil.instance().pasteImageAsTempFile(observer);
    }
}
