package net.mivorio.dev24266.app186185;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file over HTTP.
 */
public final class DownloadUtils {

    /**
     * Hears the size of a download and its progress, and sets the size of the buffers it is read
     * in; reportProgress returns true to stop the download.
     */
    public interface ProgressListener {
        void setTotalBytes(long totalBytes);

        boolean reportProgress(long totalProgressBytes);

        int getBufferSize();
    }

    private DownloadUtils() {
    }

    /**
     * GETs fromUri with the given Accept header into toFile. A response other than 200, or one
     * whose MIME type is in unacceptableMimeTypes, throws IOException. The listener hears the total
     * (0 when unknown), then the progress after each buffer of its size. A stop it asks for, or a
     * failure while writing, leaves no file behind.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            // Parameters after ';' are dropped and the type is lowercased, e.g. "Text/HTML;
            // charset=UTF-8" gives "text/html".
            String mimeType = (contentType != null) ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            if ((unacceptableMimeTypes != null) && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable MIME type " + mimeType + " for " + fromUri);
            }
            // An unknown length, -1, is reported as 0.
            listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0L));

            byte[] buffer = new byte[listener.getBufferSize()];
            // Stays false unless the whole stream was copied, so an exception or a stop deletes
            // the partial file.
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                long progress = 0;
                boolean stop = false;
                int length;
                // A stop takes effect only after the current buffer has been written and reported.
                while (!stop && ((length = fill(in, buffer)) > 0)) {
                    out.write(buffer, 0, length);
                    progress += length;
                    stop = listener.reportProgress(progress);
                }
                complete = !stop;
            } finally {
                if (!complete) {
                    // The try-with-resources has already closed the streams here, so the file is
                    // deleted after its output stream is closed.
                    toFile.delete();
                }
            }
        } finally {
            // Disconnects on every path, including the IOExceptions thrown above.
            connection.disconnect();
        }
    }

    /**
     * Reads until the buffer is full or the stream ends, and returns the number of bytes read.
     */
    private static int fill(InputStream in, byte[] buffer) throws IOException {
        int filled = 0;
        int count;
        // read may return fewer bytes than asked for. Looping fills the buffer, so every buffer
        // but the last is full.
        while ((filled < buffer.length) && ((count = in.read(buffer, filled, buffer.length - filled)) > 0)) {
            filled += count;
        }
        return filled;
    }
}
