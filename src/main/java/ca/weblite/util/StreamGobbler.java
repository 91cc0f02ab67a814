package ca.weblite.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * A thread that drains a process stream, so the process never blocks on a full pipe. Each line
 * is echoed to standard out, prefixed with the stream's type.
 */
public class StreamGobbler extends Thread {
    private final InputStream is;
    private final String type;

    public StreamGobbler(InputStream is, String type){
        this.is = is;
        this.type = type;
        setDaemon(true);
    }

    @Override
    public void run() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))){
            String line;
            while ( (line = reader.readLine()) != null ){
                System.out.println(type + "> " + line);
            }
        } catch (IOException ex){
            ex.printStackTrace(System.err);
        }
    }
}
