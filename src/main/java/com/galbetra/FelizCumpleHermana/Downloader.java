package com.galbetra.FelizCumpleHermana;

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
 * Fetches a URI into a file over HttpURLConnection.
 */
public final class Downloader {
    public interface ProgressCallback {
        int getBufferSize();

        /**
         * Called each time a buffer is written; returns true to stop the download.
         */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private Downloader() {
    }

    /**
     * Sends acceptHeader as the Accept header and refuses a response whose MIME type is in
     * unacceptable or whose status is not 2xx. The file is written a buffer at a time, the size the
     * callback asks for; a stopped or failed download leaves no file behind. Returns true when the
     * whole body was written.
     */
    public static boolean download(String uri, File file, String acceptHeader, Collection<String> unacceptable,
                                   ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptable != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type " + mimeType + ": " + uri);
                }
            }
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            byte[] buffer = new byte[callback.getBufferSize()];
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                long total = 0;
                boolean cancelled = false;
                while (!cancelled) {
                    int filled = 0;
                    int count;
                    while (filled < buffer.length && (count = in.read(buffer, filled, buffer.length - filled)) != -1) {
                        filled += count;
                    }
                    if (filled == 0) {
                        complete = true;
                        break;
                    }
                    out.write(buffer, 0, filled);
                    total += filled;
                    cancelled = callback.onProgress(total);
                }
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    file.delete();
                }
            }
            return complete;
        } finally {
            connection.disconnect();
        }
    }
}
