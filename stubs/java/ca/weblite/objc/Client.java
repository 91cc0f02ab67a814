/*
 * Stand-in for the Objective-C bridge's Client (ca.weblite.objc): the macOS host is not here, so
 * no Cocoa class answers. As in Objective-C, a message to nil answers nil / NO, and the answers
 * come wrapped in Proxy stand-ins around nil. The one exception is a class whose native library
 * this process has loaded (System.loadLibrary): send hands its message on to that library's C
 * function named after class and selector, e.g. [SaveAsPDF convert:out:] to SaveAsPDF_convert_out.
 */
package ca.weblite.objc;

import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Client {

    private static Client instance;

    public static Client getInstance(){
        if ( instance == null ){
            instance = new Client();
        }
        return instance;
    }

    /**
     * Sends the message to the class. Answers the C function's int result when the class's
     * library is loaded, else null (nil).
     */
    public Object send(String cls, String selector, Object... args){
        String lib = loadedLibrary(cls);
        if ( lib == null ){
            return null;
        }
        String function = cls+"_"+selector.replaceAll(":$", "").replace(':', '_');
        return NativeLibrary.getInstance(lib).getFunction(function).invokeInt(args);
    }

    /**
     * Answers a Proxy around the object the message returns: nil here.
     */
    public Proxy sendProxy(String cls, String selector, Object... args){
        return new Proxy(sendPointer(cls, selector, args));
    }

    /**
     * Answers the object the message returns: nil here, as no Cocoa class is loaded.
     */
    public Pointer sendPointer(String cls, String selector, Object... args){
        return null;
    }

    /**
     * The path of the class's native library if this process has it mapped, else null.
     */
    private static String loadedLibrary(String cls){
        String suffix = "/"+System.mapLibraryName(cls);
        try {
            for ( String line : Files.readAllLines(Paths.get("/proc/self/maps")) ){
                if ( line.endsWith(suffix) ){
                    return line.substring(line.indexOf('/'));
                }
            }
        } catch (IOException ex){
            throw new RuntimeException(ex);
        }
        return null;
    }
}
