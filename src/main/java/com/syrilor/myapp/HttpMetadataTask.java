/*
 * Fetches a stream server's status page on a background thread and turns its comma-separated body
 * into a LoadedPlaylist of listener counts, bitrate and song title. doInBackground records the URL
 * and an error code for onPostExecute. onPostExecute reports a failure with onError and then
 * always calls onLoaded, passing null on failure.
 */
package com.syrilor.myapp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's status page: for a stream at http://host:port/..., the page
 * http://host:port/7.html, whose body holds "current listeners,stream status,peak listeners,
 * max listeners,unique listeners,bitrate,song title".
 */
public class HttpMetadataTask extends MetadataTask<String, LoadedPlaylist> {

    public interface PlaylistCallback {
        void onLoaded(LoadedPlaylist metadata);

        /**
         * The page could not be used: -1 it holds no status line, -3 the line lacks fields or
         * numbers, -2 it could not be fetched. onLoaded(null) follows.
         */
        void onError(String url, int code);
    }

    private final PlaylistCallback callback;
    private String url;
    private int errorCode;

    public HttpMetadataTask(PlaylistCallback callback) {
        this.callback = callback;
    }

    @Override
    protected LoadedPlaylist doInBackground(String... urls) {
        url = urls[0];
        String body;
        try {
            URL stream = new URL(url);
            // Only the protocol, host and port of the stream URL are kept, and the path becomes
            // /7.html. A URL without a port gives -1 here, which keeps the protocol's default
            // port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                body = bytes.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = -2;
            return null;
        }
        // The tags are searched for in a lowercased copy, and the indexes found are applied to the
        // original body.
        String lower = body.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // A body without both tags in order, or without a comma after <body>, is code -1.
        if (start < 0 || end < start || body.indexOf(',', start) < 0) {
            errorCode = -1;
            return null;
        }
        // The limit of 7 keeps commas inside the song title, e.g. "3,1,10,100,5,128,A, B" gives
        // the title "A, B". Fewer than seven fields is code -3.
        String[] fields = body.substring(start + "<body>".length(), end).trim().split(",", 7);
        if (fields.length < 7) {
            errorCode = -3;
            return null;
        }
        LoadedPlaylist metadata = new LoadedPlaylist();
        try {
            // The first six fields must be integers after trimming; any other value is code -3.
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            errorCode = -3;
            return null;
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }

    @Override
    protected void onPostExecute(LoadedPlaylist metadata) {
        // onError comes before onLoaded(null), so a callback sees the code before the empty
        // result.
        if (metadata == null) {
            callback.onError(url, errorCode);
        }
        callback.onLoaded(metadata);
    }
}
