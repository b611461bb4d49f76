package com.galbetra.FelizCumpleHermana;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's statistics from its SHOUTcast server page /7.html, whose body is seven
 * comma-separated values: current listeners, status, peak listeners, max listeners, unique
 * listeners, bitrate and the song title.
 */
public class MetadataFetcher extends MetadataTask<String, ShoutcastInfo> {

    /**
     * onResult always follows, with ShoutcastInfo.empty() after an error, so the caller can close
     * its progress. A cancelled fetch hands nothing.
     */
    public interface Callback {
        void onResult(ShoutcastInfo info);

        /**
         * Code -1: the page could not be read; -3: its body is not the seven values; any other
         * code is the server's HTTP response code.
         */
        default void onError(String error, int code) {
        }
    }

    private final Callback callback;
    private String errorMessage;
    private int errorCode;

    MetadataFetcher(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected final ShoutcastInfo doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(params[0]);
            URL url = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // The server sends the stream itself, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                errorMessage = responseCode + " " + connection.getResponseMessage();
                errorCode = responseCode;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int count;
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            ShoutcastInfo info = parse(body.toString("UTF-8"));
            if (info == null) {
                errorMessage = "Unexpected statistics page: " + body.toString("UTF-8");
                errorCode = -3;
            }
            return info;
        } catch (IOException e) {
            errorMessage = e.toString();
            errorCode = -1;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected final void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            callback.onError(errorMessage, errorCode);
            info = ShoutcastInfo.empty();
        }
        callback.onResult(info);
    }

    /**
     * Reads the seven values from the body, with or without its html tags, for example
     * "3,1,10,100,2,128,Song X". The title may itself hold commas. Null when they are not there.
     */
    private static ShoutcastInfo parse(String body) {
        String[] values = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.streamTitle = values[6].trim();
        return info;
    }
}
