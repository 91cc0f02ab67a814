package ca.weblite.pdfocrx.app;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * Rating.submit against the receiver stand-in (stubs/servers/post_receiver.py).
 */
public class RatingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Process server;

    @After
    public void stop(){
        if ( server != null ){
            server.destroy();
        }
        Application.setInstance(null);
    }

    /**
     * Points RATING_URL at the given URL.
     */
    private void ratingUrl(final String url){
        Application.setInstance(new Application(){
            @Override
            public String getProperty(String name) {
                return "RATING_URL".equals(name) ? url : super.getProperty(name);
            }
        });
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void submitsFieldsWithAndWithoutFiles() throws Exception {
        File received = tmp.newFolder("received");
        server = new ProcessBuilder("python3", "stubs/servers/post_receiver.py", received.getPath(), "--port", "0")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        ratingUrl("http://127.0.0.1:" + port + "/rate");

        Rating rating = new Rating();
        rating.setRating(4);
        rating.setComments("Good,\r\nbut slow \u00e9");
        rating.setOs("Linux amd64 6.1");
        rating.setVersion("5.0");
        rating.setSettings("OCRSettings {\nlang=eng\n}");
        rating.setEmail("user@example.org");
        rating.submit();

        File first = new File(received, "0001");
        assertEquals("/rate\n", read(new File(first, "path.txt")));
        String[][] expected = {{"rating", "4"}, {"comments", "Good,\r\nbut slow \u00e9"}, {"os", "Linux amd64 6.1"},
            {"version", "5.0"}, {"settings", "OCRSettings {\nlang=eng\n}"}, {"email", "user@example.org"}};
        for ( String[] field : expected ){
            assertEquals(field[0], field[1], read(new File(first, "fields/" + field[0])));
        }
        assertEquals(0, new File(first, "files").list().length);

        byte[] bytes = new byte[70000];
        for ( int i=0; i<bytes.length; i++ ){
            bytes[i] = (byte)(i * 7);
        }
        File source = tmp.newFile("scan.pdf");
        Files.write(source.toPath(), bytes);
        File output = tmp.newFile("scan.txt");
        Files.write(output.toPath(), "Some text\r\n\r\n".getBytes("UTF-8"));
        rating.setSendFiles(true);
        rating.setSourceFile(source);
        rating.setOutputFile(output);
        rating.submit();

        File second = new File(received, "0002");
        assertEquals("4", read(new File(second, "fields/rating")));
        assertArrayEquals(bytes, Files.readAllBytes(new File(second, "files/scan.pdf").toPath()));
        assertEquals("Some text\r\n\r\n", read(new File(second, "files/scan.txt")));
    }

    @Test
    public void failsWhenNotReceived() throws Exception {
        int deadPort;
        try (ServerSocket s = new ServerSocket(0)){
            deadPort = s.getLocalPort();
        }
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", ex -> {
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        refusing.start();
        try {
            for ( String url : new String[]{"http://127.0.0.1:" + deadPort + "/rate",
                    "http://127.0.0.1:" + refusing.getAddress().getPort() + "/rate"} ){
                ratingUrl(url);
                Rating rating = new Rating();
                rating.setRating(3);
                try {
                    rating.submit();
                    fail(url);
                } catch (IOException expected){
                }
            }
        } finally {
            refusing.stop(0);
        }
    }
}
