/*
 * Tests OSXPlatformUtil's tessdata copy and its folder bookmarks against real files and
 * preferences, switching system properties only for the length of a test and restoring them in
 * finally blocks.
 */
package ca.weblite.pdfocrx.app.osx;

import ca.weblite.util.FileUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import static org.junit.Assert.*;
import org.junit.Test;

public class OSXPlatformUtilTest {

    private static void write(File f, String s) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The bundle's tessdata (Contents/Resources/tesseract4/tessdata under the working folder) is
     * copied into the application support folder once, marked with version.txt 5, and copied
     * again when version.txt says less than 5 or is missing.
     */
    @Test
    public void setupTessDataCopiesOnceAndAgainBelowVersion5() throws Exception {
        // setupTessData reads the bundle's data from Contents under the working folder; the test
        // refuses to run if Contents exists, because its cleanup deletes that folder.
        File contents = new File("Contents").getAbsoluteFile();
        assertFalse("a Contents folder is in the way in "+contents.getParent(), contents.exists());
        File support = Files.createTempDirectory("appsupport").toFile();
        // ApplicationSupportDirectory sends the copy to a temporary folder instead of the user's
        // Library.
        System.setProperty("ApplicationSupportDirectory", support.getPath());
        try {
            File source = new File(contents, "Resources/tesseract4/tessdata");
            write(new File(source, "eng.traineddata"), "first");
            write(new File(source, "configs/hocr"), "hocr");
            OSXPlatformUtil platform = new OSXPlatformUtil();
            File dest = new File(support, "PDF OCR X Builder/tessdata");

            platform.setupTessData();
            assertEquals("first", read(new File(dest, "eng.traineddata")));
            assertEquals("hocr", read(new File(dest, "configs/hocr")));
            assertEquals("5", read(new File(dest, "version.txt")));

            // Version 5: kept as it is.
            write(new File(source, "eng.traineddata"), "second");
            // With version.txt at 5 nothing is copied, so the changed source is not seen.
            platform.setupTessData();
            assertEquals("first", read(new File(dest, "eng.traineddata")));

            // Version 4: deleted and copied afresh.
            write(new File(dest, "version.txt"), "4");
            // A file found only in the destination shows the folder is deleted before the new
            // copy, not merged with it.
            write(new File(dest, "stale.traineddata"), "stale");
            platform.setupTessData();
            assertEquals("second", read(new File(dest, "eng.traineddata")));
            assertFalse(new File(dest, "stale.traineddata").exists());
            assertEquals("5", read(new File(dest, "version.txt")));

            // No version.txt: copied afresh too.
            new File(dest, "version.txt").delete();
            write(new File(source, "eng.traineddata"), "third");
            platform.setupTessData();
            assertEquals("third", read(new File(dest, "eng.traineddata")));
            assertEquals("5", read(new File(dest, "version.txt")));

            // Without the property: the user's Library/Application Support.
            System.clearProperty("ApplicationSupportDirectory");
            String home = System.getProperty("user.home");
            // With the property cleared the destination comes from user.home, so user.home is
            // pointed at the temp folder, with Library/Application Support made beforehand, and
            // restored even if the call throws.
            System.setProperty("user.home", support.getPath());
            new File(support, "Library/Application Support").mkdirs();
            try {
                platform.setupTessData();
            } finally {
                System.setProperty("user.home", home);
            }
            assertEquals("third", read(new File(support, "Library/Application Support/PDF OCR X Builder/tessdata/eng.traineddata")));
        } finally {
            System.clearProperty("ApplicationSupportDirectory");
            FileUtil.deleteDirectory(contents);
            FileUtil.deleteDirectory(support);
        }
    }

    /**
     * Sandboxed, a bookmark saved by one run comes back to the next through its bookmark data,
     * and the plain store does not hold it; unsandboxed, the plain store is used.
     */
    @Test
    public void sandboxedBookmarksComeBackAfterASave() throws Exception {
        // The key is removed first so a bookmark left by an earlier run cannot make the lookups
        // pass.
        String key = "osx-test-folder";
        Preferences.userNodeForPackage(OSXPlatformUtil.class).node("bookmarks").remove(key);
        File folder = Files.createTempDirectory("out").toFile();
        System.setProperty("SandboxEnabled", "true");
        try {
            new OSXPlatformUtil().addBookmark(key, folder);
            // Each lookup uses a new OSXPlatformUtil, so the folder must come from stored
            // preferences, not from the object that saved it.
            assertEquals(folder.getAbsoluteFile(), new OSXPlatformUtil().getBookmarks().get(key));
            System.setProperty("SandboxEnabled", "false");
            // Unsandboxed, the plain store is read and has nothing for the key, showing the
            // sandboxed save did not write there.
            assertNull(new OSXPlatformUtil().getBookmarks().get(key));
        } finally {
            System.clearProperty("SandboxEnabled");
            Preferences.userNodeForPackage(OSXPlatformUtil.class).node("bookmarks").remove(key);
            folder.delete();
        }
    }
}
