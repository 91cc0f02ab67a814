package ca.weblite.pdfocrx.app.win;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.WString;

/**
 * Windows shell properties of this process, through shell32.
 */
public class WindowProperties {

    interface Shell32 extends Library {
        int SetCurrentProcessExplicitAppUserModelID(WString appID);
    }

    /**
     * Sets the AppUserModelID, which groups the app's windows on the taskbar. Returns the
     * HRESULT, 0 on success.
     */
    public static int setCurrentProcessExplicitAppUserModelID(String appID){
        Shell32 shell32 = Native.load("shell32", Shell32.class);
        return shell32.SetCurrentProcessExplicitAppUserModelID(new WString(appID));
    }
}
