package ca.weblite.pdfocrx.app.win;

import ca.weblite.util.FileUtil;
import ca.weblite.util.PlatformUtil;

import java.io.File;
import java.io.IOException;

/**
 * The Windows platform: the per-user application folder under %APPDATA%, which receives a copy
 * of the install's tessdata.
 */
public class WinPlatformUtil extends PlatformUtil {

    private static final String APPLICATION_NAME = "PDF OCR X";

    /**
     * %APPDATA%\PDF OCR X, or null where APPDATA is not set.
     */
    public File getApplicationSupportDirectory(){
        String appData = System.getenv("APPDATA");
        if ( appData == null ){
            return null;
        }
        return new File(appData, APPLICATION_NAME);
    }

    /**
     * Copies the install's tessdata folder (in the working directory) into the application
     * folder, unless it is there already. Without an application folder the install's tessdata
     * is used where it is.
     */
    public void setupTessData() throws IOException {
        File appSupport = getApplicationSupportDirectory();
        if ( appSupport == null ){
            return;
        }
        File dest = new File(appSupport, "tessdata");
        if ( !dest.exists() ){
            FileUtil.copyFolder(new File("tessdata").getAbsoluteFile(), dest, 2);
        }
    }
}
