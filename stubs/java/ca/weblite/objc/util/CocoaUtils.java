/*
 * Stand-in for the Objective-C bridge's CocoaUtils (ca.weblite.objc.util): with no macOS host
 * there is no autorelease pool to make, so a pool is nil and draining nil does nothing.
 */
package ca.weblite.objc.util;

import com.sun.jna.Pointer;

public class CocoaUtils {

    /**
     * Answers the new pool: nil here.
     */
    public static Pointer createAutoreleasePool(){
        return null;
    }

    public static void drainAutoreleasePool(Pointer pool){
    }
}
