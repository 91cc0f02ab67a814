package ca.weblite.pdfocrx.app.osx;

/**
 * The macOS start's command-line branch, to be run as a process: OSXMainEE with isCLI set and the
 * arguments handed on.
 */
public class OSXMainCLI {

    public static void main(String[] args){
        OSXMainEE main = new OSXMainEE();
        main.isCLI = true;
        main.setArgs(args);
        main.run();
    }
}
