package ca.weblite.jna;

import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * Changes the native environment of this process, which Java itself cannot do, so that child
 * processes (such as tesseract) inherit the change.
 */
public class Environment {

    public static class POSIX {

        interface LibC extends Library {
            int setenv(String name, String value, int overwrite);
        }

        private static LibC libc;

        /**
         * Calls libc's setenv. Returns 0 on success.
         */
        public int setenv(String name, String value, int overwrite){
            if ( libc == null ){
                libc = Native.load("c", LibC.class);
            }
            return libc.setenv(name, value, overwrite);
        }
    }
}
