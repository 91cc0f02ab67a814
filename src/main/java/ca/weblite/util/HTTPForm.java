package ca.weblite.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * A form of name/value pairs sent to a URL as an HTTP POST, encoded as
 * application/x-www-form-urlencoded in UTF-8.
 */
public class HTTPForm {

    private final String url;
    private final StringBuilder body = new StringBuilder();

    /**
     * @param url The address the form is posted to.
     */
    public HTTPForm(String url){
        this.url = url;
    }

    /**
     * Adds a field to the form. Fields are sent in the order they were added.
     * @param name The field name.
     * @param value The field value.
     */
    public void addParam(String name, String value){
        if ( body.length() > 0 ){
            body.append('&');
        }
        body.append(URLEncoder.encode(name, StandardCharsets.UTF_8))
                .append('=')
                .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
    }

    /**
     * Posts the form and reads the answer.
     * @throws IOException If the server cannot be reached or answers with a status other than
     * 2xx.
     */
    public void submit() throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection conn = (HttpURLConnection)URI.create(url).toURL().openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = conn.getOutputStream()){
                out.write(bytes);
            }
            int code = conn.getResponseCode();
            if ( code < 200 || code > 299 ){
                throw new IOException("Posting the form to "+url+" failed: "+code+" "+conn.getResponseMessage());
            }
            try (InputStream in = conn.getInputStream()){
                in.readAllBytes();
            }
        } finally {
            conn.disconnect();
        }
    }
}
