package ca.weblite.util;

/**
 * Receives progress while a stream is written out, e.g. a language pack download.
 */
public interface ProgressListener {

    /**
     * @param bytesWritten The number of bytes written so far.
     */
    public void update(long bytesWritten);
}
