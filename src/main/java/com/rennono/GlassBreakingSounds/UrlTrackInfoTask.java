/*
 * Takes a stream URL, builds the status page URL from the same protocol, host and port, and
 * fetches it with fixed timeouts and a browser user agent. The body is read up to a size cap,
 * stripped of HTML and entities, and split into the comma-separated fields that become a
 * StreamInfo with status, listener counts, bitrate and title. Any network, parse or format failure
 * gives null, which the base class passes to the receiver like any other result.
 */
package com.rennono.GlassBreakingSounds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Fetches a live stream's status from its server's classic status page ("/7.html" on the stream's
 * host and port). Hands null when the page cannot be fetched or read.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String> {

    /**
     * Both timeouts limit how long doInBackground can block on a server that does not answer;
     * running out of time throws an IOException, which ends in null.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 5000;
    private static final int READ_TIMEOUT_MILLIS = 5000;
    /**
     * The size check runs before each read, so the page can go past this cap by less than one
     * 4096-byte buffer.
     */
    private static final int MAX_PAGE_BYTES = 16384;

    public UrlTrackInfoTask(TrackInfoTaskReceiver receiver) {
        super(receiver);
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        // Only the first URI is used, and a missing one returns null without touching the network.
        if (uris == null || uris.length == 0 || uris[0] == null) {
            return null;
        }

        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(uris[0].trim());
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");

            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            // Stream servers answer a plain player with the stream itself; a browser gets the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            // Any status other than 200 returns null without reading a body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            InputStream in = connection.getInputStream();
            try {
                return parseStatusPage(readPage(in));
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            // Catching RuntimeException also covers a non-HTTP URL, whose connection cannot be
            // cast to HttpURLConnection.
            e.printStackTrace();
            return null;
        } finally {
            // disconnect runs on every path, after the inner finally has closed the input stream.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads at most MAX_PAGE_BYTES of the page as UTF-8.
     */
    private static String readPage(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while (out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        // A cut at the cap can split a multi-byte character, which decoding turns into a
        // replacement character.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Parses the page's body text "currentListeners,status,peakListeners,maxListeners,
     * uniqueListeners,bitrate,songTitle"; the song title may itself hold commas. Returns null when
     * the text does not have that form.
     */
    private static StreamInfo parseStatusPage(String page) {
        String text = page;
        String lower = page.toLowerCase(Locale.US);
        // Searching a lower-cased copy finds the tag in any letter case; a page without a body tag
        // is parsed whole.
        int bodyStart = lower.indexOf("<body");
        if (bodyStart >= 0) {
            int bodyEnd = lower.indexOf("</body", bodyStart);
            // The substring starts at the opening body tag itself, which the tag stripping below
            // removes. A missing closing tag makes it run to the end of the page.
            text = page.substring(bodyStart, bodyEnd >= 0 ? bodyEnd : page.length());
        }
        // Tags are dropped and the basic character entities a server may write in a title are
        // decoded; "&amp;" goes last so that an escaped entity is not decoded twice.
        text = text.replaceAll("<[^>]*>", "")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&apos;", "'")
                .replace("&amp;", "&")
                .trim();

        // A limit of 7 keeps every comma after the sixth inside the title, so
        // "3,1,5,100,4,128,Song, Live" gives the title "Song, Live".
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return null;
        }

        try {
            int currentListeners = Integer.parseInt(fields[0].trim());
            int status = Integer.parseInt(fields[1].trim());
            int peakListeners = Integer.parseInt(fields[2].trim());
            int maxListeners = Integer.parseInt(fields[3].trim());
            int uniqueListeners = Integer.parseInt(fields[4].trim());
            int bitrate = Integer.parseInt(fields[5].trim());
            // The constructor's order differs from the page's: status comes first, then current,
            // unique, peak and max listeners.
            return new StreamInfo(status, currentListeners, uniqueListeners, peakListeners,
                    maxListeners, bitrate, fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
