/*
 * Collects one user's rating of a conversion through setters, then posts it from submit() as a
 * multipart/form-data body built by hand. submit() writes a text part for the rating and for each
 * field that is not null, then a file part for each file that is not null, and ends with the
 * closing delimiter. It then reads the status code and disconnects. The setters can be called in
 * any order before submit().
 */
package ca.weblite.pdfocrx.app;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * A user's rating of one conversion, sent to the RATING_URL of the application's properties.
 */
public class Rating {
    /**
     * Stays 0 when setRating is never called, and is always sent.
     */
    private int rating;
    private String comments;
    private String os;
    private String version;
    private String settings;
    private String email;
    private boolean sendFiles;
    private File sourceFile;
    private File outputFile;

    public void setRating(int rating){
        this.rating = rating;
    }

    public void setComments(String comments){
        this.comments = comments;
    }

    public void setOs(String os){
        this.os = os;
    }

    public void setVersion(String version){
        this.version = version;
    }

    public void setSettings(String settings){
        this.settings = settings;
    }

    /**
     * The address to reply to, as entered by the user.
     */
    public void setEmail(String email){
        this.email = email;
    }

    /**
     * Whether the user chose to send the files; only the files that are set are sent.
     */
    public boolean isSendFiles(){
        return sendFiles;
    }

    public void setSendFiles(boolean sendFiles){
        this.sendFiles = sendFiles;
    }

    public void setSourceFile(File sourceFile){
        this.sourceFile = sourceFile;
    }

    public void setOutputFile(File outputFile){
        this.outputFile = outputFile;
    }

    /**
     * Posts the rating as multipart/form-data to RATING_URL: the fields that are set, and the
     * source and output files as file parts when they are set.
     * @throws IOException if the post fails or the server answers other than 2xx.
     */
    public void submit() throws IOException {
        // The random hex makes it very unlikely that the delimiter occurs inside a field value or
        // file's bytes, which would otherwise cut that part short.
        String boundary = "----rating" + UUID.randomUUID().toString().replace("-", "");
        URL url = new URL(Application.getInstance().getProperty("RATING_URL"));
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try {
            // The stream is closed, ending the body, before getResponseCode reads the server's
            // answer.
            try (OutputStream out = conn.getOutputStream()){
                writeField(out, boundary, "rating", String.valueOf(rating));
                // writeField skips null values, so fields that were never set are left out of the
                // body rather than sent empty.
                writeField(out, boundary, "comments", comments);
                writeField(out, boundary, "os", os);
                writeField(out, boundary, "version", version);
                writeField(out, boundary, "settings", settings);
                writeField(out, boundary, "email", email);
                writeFile(out, boundary, "sourceFile", sourceFile);
                writeFile(out, boundary, "outputFile", outputFile);
                // The final delimiter carries a trailing "--", which marks the end of the
                // multipart body.
                out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // Any status outside 200 to 299 fails, e.g. 404 gives "The server answered 404 Not
            // Found".
            if ( code < 200 || code >= 300 ){
                throw new IOException("The server answered " + code + " " + conn.getResponseMessage());
            }
        } finally {
            // Runs on success and on failure alike, including when a file cannot be read partway
            // through the body.
            conn.disconnect();
        }
    }

    /**
     * Each part is a delimiter line, two header lines, a blank line, the value as written and a
     * CRLF.
     */
    private static void writeField(OutputStream out, String boundary, String name, String value) throws IOException {
        if ( value == null ){
            return;
        }
        out.write(("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + name + "\"\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\n\r\n"
                + value + "\r\n").getBytes(StandardCharsets.UTF_8));
    }

    private static void writeFile(OutputStream out, String boundary, String name, File file) throws IOException {
        if ( file == null ){
            return;
        }
        out.write(("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\""
                + file.getName().replace("\"", "%22") + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        // Streams the file's bytes straight into the body. If the file cannot be read this throws,
        // leaving the body incomplete, and submit() fails.
        Files.copy(file.toPath(), out);
        out.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }
}
