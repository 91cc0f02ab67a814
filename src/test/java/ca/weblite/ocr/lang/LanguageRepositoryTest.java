/*
 * Tests LanguageRepository by serving a temporary repository folder through the Python script
 * stubs/servers/language_repository.py and installing into a temporary tessdata folder through a
 * LanguageManager. Each test copies the system English traineddata into the repository folder as a
 * plain file, into a scripts subfolder or inside a tar.gz archive, then calls startServer and
 * points the repository at the URL it returns. The @After hook kills the server process that the
 * test started. One test follows the path from refresh to install for each pack; the other checks
 * that a refused connection, a missing href, a deleted file and an archive without traineddata
 * leave tessdata empty.
 */
package ca.weblite.ocr.lang;

import ca.weblite.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * LanguageRepository against the repository stand-in (stubs/servers/language_repository.py).
 */
public class LanguageRepositoryTest {

    /**
     * Every traineddata in these tests is a copy of this file, so after an install a file's size
     * can be compared with ENG.length(); the tests need Tesseract 5 data at this path.
     */
    private static final File ENG = new File("/usr/share/tesseract-ocr/5/tessdata/eng.traineddata");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by startServer; it stays null when a test never starts a server, which stopServer
     * checks.
     */
    private Process server;

    @After
    public void stopServer(){
        if ( server != null ){
            server.destroy();
        }
    }

    /**
     * Port 0 lets the script pick a free port, and the first line it prints on stdout is read as
     * that port, so this call blocks until the server has printed it; stderr is discarded so no
     * unread pipe can fill up.
     */
    private String startServer(File folder) throws IOException {
        server = new ProcessBuilder("python3", "stubs/servers/language_repository.py", folder.getPath(), "--port", "0")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        return "http://127.0.0.1:" + port + "/";
    }

    /**
     * A tar.gz in the repository folder holding the given file.
     */
    private void tarGz(File repoDir, String code, File content) throws Exception {
        // With -C the archive holds only the file name, e.g. bbb.traineddata at the top level, not
        // its full temporary path.
        Process tar = new ProcessBuilder("tar", "czf", new File(repoDir, code + ".tar.gz").getPath(),
                "-C", content.getParent(), content.getName()).start();
        // A nonzero tar exit fails the test here, not later as a download error.
        assertEquals(0, tar.waitFor());
    }

    private static List<String> codes(List<LanguagePack> packs){
        List<String> out = new ArrayList<String>();
        for ( LanguagePack p : packs ){
            out.add(p.code());
        }
        return out;
    }

    @Test
    public void refreshesAndInstallsEachKind() throws Exception {
        // The repository gets three kinds of entry: a bare aaa.traineddata, Ccc.traineddata under
        // scripts, and bbb packed as bbb.tar.gz, plus labels.txt naming bbb.
        File repoDir = tmp.newFolder("repo");
        FileUtil.copyFile(ENG, new File(repoDir, "aaa.traineddata"));
        new File(repoDir, "scripts").mkdir();
        FileUtil.copyFile(ENG, new File(repoDir, "scripts/Ccc.traineddata"));
        File bbb = new File(tmp.newFolder("src"), "bbb.traineddata");
        FileUtil.copyFile(ENG, bbb);
        tarGz(repoDir, "bbb", bbb);
        Files.write(new File(repoDir, "labels.txt").toPath(), "bbb=Bee Language\n".getBytes("UTF-8"));

        File tessdata = tmp.newFolder("tessdata");
        LanguageManager mgr = new LanguageManager().tessDataPath(tessdata.getPath());
        // refreshInstalled runs before the observer is added, so it adds nothing to the three
        // notifications expected later.
        mgr.refreshInstalled();
        final int[] notified = {0};
        mgr.addObserver((o, arg) -> notified[0]++);
        LanguageRepository repo = new LanguageRepository().languageManager(mgr).baseUrl(startServer(repoDir));
        repo.refreshLanguagePacks();

        // The packs are expected in this order, mixed-case Ccc last, with no entry for labels.txt.
        assertEquals(Arrays.asList("aaa", "bbb", "Ccc"), codes(repo.languagePacks()));
        LanguagePack bbbPack = mgr.findLanguagePack("bbb");
        assertEquals("Bee Language", bbbPack.label());
        // A pack's size is the size of what is downloaded, so for bbb it is the archive's length,
        // not the unpacked traineddata's.
        assertEquals(new File(repoDir, "bbb.tar.gz").length(), bbbPack.bytes());
        // The filter matches the label or the code.
        assertEquals(Arrays.asList("bbb"), codes(repo.languagePacks("bee")));
        assertEquals(Arrays.asList("Ccc"), codes(repo.languagePacks("Cc")));
        assertTrue(mgr.installed().isEmpty());

        for ( LanguagePack p : repo.languagePacks() ){
            assertFalse(mgr.isInstalled(p));
            final long[] written = {0};
            // The callback receives byte counts and only the last is kept; it must equal the
            // pack's size, e.g. the bbb.tar.gz length for bbb.
            repo.downloadAndInstallLanguagePack(p, n -> written[0] = n);
            assertEquals(p.bytes(), written[0]);
            assertTrue(p.code(), mgr.isInstalled(p));
        }
        // Each installed file must have ENG's length, which for bbb shows the archive was
        // unpacked; Ccc is expected under script/ in tessdata.
        for ( String path : new String[]{"aaa.traineddata", "bbb.traineddata", "script/Ccc.traineddata"} ){
            assertEquals(path, ENG.length(), new File(tessdata, path).length());
        }
        assertEquals(Arrays.asList("aaa", "bbb", "script/Ccc"), codes(mgr.installed()));
        // One notification per install: three packs, three notifications.
        assertEquals(3, notified[0]);
    }

    @Test
    public void failuresInstallNothing() throws Exception {
        File repoDir = tmp.newFolder("repo");
        FileUtil.copyFile(ENG, new File(repoDir, "gone.traineddata"));
        File readme = tmp.newFile("readme.txt");
        tarGz(repoDir, "empty", readme);
        // A labelled code with no file is served with no href.
        Files.write(new File(repoDir, "labels.txt").toPath(), "nofile=No File\n".getBytes("UTF-8"));
        File tessdata = tmp.newFolder("tessdata");
        LanguageManager mgr = new LanguageManager().tessDataPath(tessdata.getPath());

        // Binding port 0 and closing the socket at once gives a port with no listener, so the
        // refresh's connection is refused.
        int deadPort;
        try (ServerSocket s = new ServerSocket(0)){
            deadPort = s.getLocalPort();
        }
        LanguageRepository repo = new LanguageRepository().languageManager(mgr)
                .baseUrl("http://127.0.0.1:" + deadPort + "/");
        try {
            repo.refreshLanguagePacks();
            fail("refresh with the server down");
        } catch (IOException expected){
        }
        // A failed refresh leaves the pack list empty.
        assertTrue(repo.languagePacks().isEmpty());

        repo.baseUrl(startServer(repoDir)).refreshLanguagePacks();
        // gone is listed by the refresh, but its file is deleted before the download is asked for.
        new File(repoDir, "gone.traineddata").delete();
        // Each code must throw IOException; only the nofile message is checked, while empty holds
        // readme.txt and no traineddata.
        for ( String code : new String[]{"nofile", "gone", "empty"} ){
            try {
                repo.downloadAndInstallLanguagePack(mgr.findLanguagePack(code), null);
                fail(code);
            } catch (IOException ex){
                if ( code.equals("nofile") ){
                    assertEquals("The URL for this language pack is not set.", ex.getMessage());
                }
            }
        }
        // None of the three failures may leave any file in tessdata, and a fresh scan finds
        // nothing installed.
        assertEquals(0, tessdata.list().length);
        mgr.refreshInstalled();
        assertTrue(mgr.installed().isEmpty());
    }
}
