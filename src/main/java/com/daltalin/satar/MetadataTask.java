/*
 * Builds the server's /7.html address from the stream URL, downloads that page as UTF-8 text and
 * passes it to parse, which takes the text between the body tags and splits it into six integers
 * and a title. A network failure, a missing body or a non-numeric field each ends in an empty
 * result rather than an exception.
 */
package com.daltalin.satar;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Fetches the status line of a Shoutcast stream from scheme://host:port/7.html, whose body is
 * "current,status,peak,max,unique,bitrate,title". The result is a {@link ShoutcastInfo}, or
 * {@link ShoutcastInfo#empty()} when the server gives nothing usable.
 */
public class MetadataTask extends TrackInfoTask<String> {
    /**
     * Used for both connecting and reading, so a stalled server ends in an IOException and an
     * empty result.
     */
    private static final int TIMEOUT_MS = 10000;

    public MetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(params[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(),
                "/7.html");
            connection = (HttpURLConnection)statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast servers give the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            StringBuilder html = new StringBuilder();
            try (InputStream in = connection.getInputStream();
                 Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                char[] buffer = new char[1024];
                int count;
                while ((count = reader.read(buffer)) != -1)
                    html.append(buffer, 0, count);
            }
            return parse(html.toString());
        }
        catch (IOException ex) {
            // Also reached for a malformed URL and for timeouts.
            return ShoutcastInfo.empty();
        }
        finally {
            // Null only when the URL could not be built.
            if (connection != null)
                connection.disconnect();
        }
    }

    /** The title is the last field and may itself hold commas. */
    private static ShoutcastInfo parse(String html) {
        String lower = html.toLowerCase(Locale.ROOT);
        int start = lower.indexOf("<body>");
        // Searching from start + 1 keeps the closing tag after the opening one.
        int end = lower.indexOf("</body>", start + 1);
        if (start < 0 || end < 0)
            return ShoutcastInfo.empty();

        // A limit of 7 keeps later commas in the title: "5,1,9,100,4,128,A, B" gives fields[6] =
        // "A, B".
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7)
            return ShoutcastInfo.empty();

        try {
            return new ShoutcastInfo(
                Integer.parseInt(fields[0].trim()),
                Integer.parseInt(fields[1].trim()),
                Integer.parseInt(fields[2].trim()),
                Integer.parseInt(fields[3].trim()),
                Integer.parseInt(fields[4].trim()),
                Integer.parseInt(fields[5].trim()),
                fields[6].trim());
        }
        catch (NumberFormatException ex) {
            // Reached when any of the first six fields is not an integer.
            return ShoutcastInfo.empty();
        }
    }
}
