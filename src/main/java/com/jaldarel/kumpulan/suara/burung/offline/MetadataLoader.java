/*
 * Works as a TrackInfoTask. doInBackground fetches and parses the status page and returns either a
 * ShoutcastMetadata or an Integer error code, and onPostExecute tells the two apart by type.
 * streamUrl is set in doInBackground and read again in onPostExecute, so each loader serves one
 * stream request. parse is static and works on the page text alone.
 */
package com.jaldarel.kumpulan.suara.burung.offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's Shoutcast status page (7.html on the stream's host) and parses its line
 * "current,online,peak,max,unique,bitrate,title". The callback always gets a result, after onError
 * when the page could not be used.
 */
public class MetadataLoader extends TrackInfoTask<String> {
    /** The status page answered, but not with the status line. */
    public static final int ERROR_BAD_PAGE = -1;
    /** The host could not be reached or read. */
    public static final int ERROR_IO = -2;
    /** The host answered with no status page (an HTTP error). */
    public static final int ERROR_NO_PAGE = -3;

    /**
     * Gets the stream's status. When its status page was unusable, onError comes first with the
     * stream's address (the stream whose 7.html was bad) and an ERROR_ code.
     */
    public interface ResultCallback {
        void onResult(ShoutcastMetadata metadata);

        void onError(String html, int code);
    }

    private final ResultCallback callback;
    private String streamUrl;

    public MetadataLoader(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... urls) {
        this.streamUrl = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(this.streamUrl);
            // Resolving "/7.html" against the stream URL keeps its scheme, host and port but
            // replaces its path, so a stream at host:8000/live is asked for host:8000/7.html.
            connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // Connecting and reading each give up after 10 seconds; a timeout is an IOException
            // and so returns ERROR_IO.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Shoutcast servers give the status page only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ERROR_NO_PAGE;
            }
            ShoutcastMetadata metadata = parse(read(connection.getInputStream()));
            // A page that does not parse becomes ERROR_BAD_PAGE.
            return metadata != null ? metadata : ERROR_BAD_PAGE;
        } catch (IOException e) {
            e.printStackTrace();
            return ERROR_IO;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof ShoutcastMetadata) {
            this.callback.onResult((ShoutcastMetadata) result);
        } else {
            // The error code arrives boxed as an Integer, as doInBackground returned it. The
            // callback gets onError with the stream URL first and then an empty metadata, so
            // onResult runs exactly once either way.
            this.callback.onError(this.streamUrl, (Integer) result);
            this.callback.onResult(ShoutcastMetadata.empty());
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The page is decoded as UTF-8, whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The status line is the page's body; null when it is not there or not numbers. */
    static ShoutcastMetadata parse(String html) {
        // The tags are found in a lowercased copy, while the fields are cut from the original
        // text, so the song title keeps its case.
        String lower = html.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // A page missing either tag, or with "</body>" before "<body>", gives null.
        if (start < 0 || end < start) {
            return null;
        }
        // The limit of 7 keeps any commas inside the title in the last field: "5,1,9,100,4,128,A,
        // B" gives the title "A, B".
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            ShoutcastMetadata metadata = new ShoutcastMetadata();
            // Every number field must parse as an int once trimmed; a single field that is not a
            // number makes the whole result null.
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.songTitle = fields[6].trim();
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
