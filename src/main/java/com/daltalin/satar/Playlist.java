package com.daltalin.satar;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;

/**
 * The screen's list of tracks with its current track and play order. Built by
 * {@link PlaylistBuilder}, saved and read back as JSON by {@link PlaylistLoader}.
 */
public class Playlist {

    public enum PlaylistKind { AUTOMATIC }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the user asked for the next track. AUTOMATIC: the current track ended. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** Shared by every shuffle; set up by {@link #ensureInitialized()}. */
    private static Random random;

    public String id;
    public String title;
    public String description;
    public String category;
    public String language;
    public String version;
    public String activityClassName;
    /** The assets folder of the asset tracks; null for the assets root. */
    public String folder;
    public PlaylistKind kind;
    public PlaylistBuilder.BuilderSource source;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public List<AudioItem> items = new ArrayList<>();
    /** In SHUFFLE mode, the item indexes in play order. */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * -1 means no current track. Because items is public and can be replaced, the index is not
     * rechecked against it; getItem still returns null for an index out of range.
     */
    private int currentIndex = -1;

    /**
     * Used only by PlaylistBuilder.build and PlaylistLoader.fromJson, which fill in the fields
     * themselves.
     */
    private Playlist() {
    }

    /**
     * Builds the playlist that <code>loader</code> read from its file (or was given).
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // null when the load failed or read nothing. This playlist then keeps its defaults: no
        // items, no current track and null modes.
        Playlist read = loader.playlist;
        if (read != null) {
            id = read.id;
            title = read.title;
            description = read.description;
            category = read.category;
            language = read.language;
            version = read.version;
            activityClassName = read.activityClassName;
            folder = read.folder;
            kind = read.kind;
            source = read.source;
            shuffleMode = read.shuffleMode;
            repeatMode = read.repeatMode;
            // The lists are copied so later changes here do not reach the loader's playlist; the
            // AudioItem objects themselves are shared.
            items = new ArrayList<>(read.items);
            shuffleOrder = new ArrayList<>(read.shuffleOrder);
            // Set through setCurrentIndex so the index is checked against the copied items.
            setCurrentIndex(read.currentIndex);
        }
    }

    /** Sets up the shared random source that {@link #shuffle()} uses. */
    public static synchronized void ensureInitialized() {
        // Synchronized so two threads cannot each create a Random; once created, it is reused for
        // every shuffle.
        if (random == null)
            random = new Random();
    }

    /**
     * True when the active network can reach the internet, so remote playlists can be fetched.
     */
    public static boolean isExpandable(Context context) {
        ConnectivityManager connectivityManager =
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
            return false;
        Network network = connectivityManager.getActiveNetwork();
        if (network == null)
            return false;
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        // Only NET_CAPABILITY_INTERNET is checked, not validation, so a network that claims
        // internet access counts even when it cannot reach it.
        return capabilities != null
            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public int size() {
        // items is public and may be set to null; the size is then 0.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /** The item at <code>index</code>, or null when out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The index of the current track, -1 for none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index out of range leaves no current track (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check makes isCurrentIndex(-1) false when there is no current track.
        return currentIndex != -1 && index == currentIndex;
    }

    /** The item's URI, the key of its offline copy; null when out of range. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Same playlist: same id and same activity. */
    public boolean isSameAs(Playlist other) {
        return other != null
            && Objects.equals(id, other.id)
            && Objects.equals(activityClassName, other.activityClassName);
    }

    /** Makes a new random play order of all items. */
    public void shuffle() {
        ensureInitialized();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++)
            order.add(i);
        Collections.shuffle(order, random);
        // The order is replaced, not shuffled in place. With 3 items it might be [2, 0, 1]: item 2
        // plays first.
        shuffleOrder = order;
    }

    /**
     * Moves to the previous track in play order, wrapping to the last one.
     * Returns false only for an empty playlist.
     */
    public boolean moveToPrevious() {
        int size = size();
        if (size == 0)
            return false;
        // At the first track this gives -1, and with no current track -2; both wrap to the last
        // track below.
        int position = getPlayPosition() - 1;
        // position >= size catches a stale currentIndex left beyond the current items.
        if (position < 0 || position >= size)
            position = size - 1;
        currentIndex = getIndexAt(position);
        return true;
    }

    /**
     * Moves to the next track in play order. MANUAL always moves, wrapping to the first track.
     * AUTOMATIC follows repeatMode: ONE_TRACK stays, ALL_TRACKS wraps, OFF returns false at the
     * last track and keeps the index.
     */
    public boolean moveToNext(AdvanceMode advanceMode) {
        int size = size();
        if (size == 0)
            return false;
        boolean automatic = advanceMode == AdvanceMode.AUTOMATIC;
        // ONE_TRACK repeats only on AUTOMATIC and only with a valid current track. Without one, it
        // moves forward and stops at the end like OFF.
        if (automatic && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        // With no current track this is -1 + 1 = 0, the first track in play order.
        int position = getPlayPosition() + 1;
        if (position >= size) {
            // OFF stops here and returns false, leaving currentIndex on the last track.
            if (automatic && repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = 0;
        }
        currentIndex = getIndexAt(position);
        return true;
    }

    /**
     * True in SHUFFLE mode; makes a new order first when the one held does not fit the items.
     */
    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return false;
        // A size mismatch, for example after items changed, makes a fresh order, so the current
        // track's place in it changes. A null shuffleMode plays sequentially.
        if (shuffleOrder == null || shuffleOrder.size() != size())
            shuffle();
        return true;
    }

    /** The current track's position in play order, -1 for none. */
    private int getPlayPosition() {
        if (isShuffled())
            return shuffleOrder.indexOf(currentIndex);
        return currentIndex;
    }

    private int getIndexAt(int position) {
        // position must lie in 0..size-1; both callers wrap it first.
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /** Reads the whole stream as UTF-8 text. */
    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1)
            out.write(buffer, 0, count);
        // Decoding happens only after the whole stream is read, so a multi-byte character split
        // across two reads stays intact.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Builds a playlist from the track arrays; <code>playlist</code> entries are fetched and
     * replaced by the streams they list.
     */
    public static class PlaylistBuilder {

        public enum BuilderSource { RESOURCES }

        public enum BuilderState { PENDING, RUNNING, FINISHED, CANCELLED }

        private static final int TIMEOUT_MILLIS = 10000;

        public String id;
        public String title;
        public String description;
        public String category;
        public String language;
        public String version;
        public String activityClassName;
        public PlaylistKind kind = PlaylistKind.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public BuilderSource source;
        /**
         * Volatile so that a cancel() from another thread is seen by the addTracks loop.
         */
        public volatile BuilderState state = BuilderState.PENDING;

        private final List<AudioItem> items = new ArrayList<>();

        /** The title is the activity's title, or the application's label for other contexts. */
        public PlaylistBuilder(Context context) {
            // An activity's title may be null, and the playlist title is then null.
            if (context instanceof Activity) {
                CharSequence activityTitle = ((Activity)context).getTitle();
                title = activityTitle != null ? activityTitle.toString() : null;
            }
            else
                title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Sets the tracks as given, without fetching anything. */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            // null files means no tracks. Shorter titles or descriptions arrays give "" for the
            // missing values.
            int count = files != null ? files.length : 0;
            for (int i = 0; i < count; i++)
                items.add(createItem(files, titles, descriptions, types, i));
        }

        /**
         * Adds the tracks; each <code>playlist</code> entry is fetched and replaced by its M3U or
         * PLS entries as stream items (nothing when the fetch fails). A cancel is honoured
         * between entries.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] types) {
            // A cancel made before the start is kept, so the loop adds nothing and the state stays
            // CANCELLED.
            if (state != BuilderState.CANCELLED)
                state = BuilderState.RUNNING;
            int count = files != null ? files.length : 0;
            // Cancel is checked only before each entry. A fetch already running is not
            // interrupted, and its entries are still added.
            for (int i = 0; i < count && !isCancelled(); i++) {
                AudioItem item = createItem(files, titles, descriptions, types, i);
                if (item.type == AudioItem.Type.PLAYLIST)
                    items.addAll(fetchEntries(item));
                else
                    items.add(item);
            }
            // After a cancel during the run, the state stays CANCELLED and the items added so far
            // are kept.
            if (!isCancelled())
                state = BuilderState.FINISHED;
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.source = source;
            playlist.kind = kind;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.category = category;
            playlist.language = language;
            playlist.version = version;
            // Copied so later setTracks or addTracks calls do not change a built playlist. The new
            // playlist starts with no current track.
            playlist.items = new ArrayList<>(items);
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }

        public void cancel() {
            state = BuilderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuilderState.CANCELLED;
        }

        private static AudioItem createItem(String[] files, String[] titles, String[] descriptions,
                                            String[] types, int i) {
            String type = types != null && i < types.length ? types[i] : null;
            return new AudioItem(files[i], valueAt(titles, i), valueAt(descriptions, i),
                AudioItem.Type.fromString(type));
        }

        /** The array's value at <code>i</code>, "" when missing. */
        private static String valueAt(String[] values, int i) {
            return values != null && i < values.length && values[i] != null ? values[i] : "";
        }

        private static List<AudioItem> fetchEntries(AudioItem entry) {
            try {
                return parseEntries(fetch(entry.uri), entry);
            } catch (IOException e) {
                e.printStackTrace();
                return new ArrayList<>();
            }
        }

        private static String fetch(String address) throws IOException {
            URLConnection urlConnection = new URL(address).openConnection();
            // Schemes such as file: are refused. HttpsURLConnection extends HttpURLConnection, so
            // https passes.
            if (!(urlConnection instanceof HttpURLConnection))
                throw new IOException("Not an HTTP address: " + address);
            HttpURLConnection connection = (HttpURLConnection)urlConnection;
            try {
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                int code = connection.getResponseCode();
                // Only 2xx bodies are read. Any 3xx still left after HttpURLConnection's own
                // redirect handling counts as a failure.
                if (code < 200 || code >= 300)
                    throw new IOException("HTTP " + code + " for " + address);
                try (InputStream in = connection.getInputStream()) {
                    return readText(in);
                }
            } finally {
                // In finally so the connection is also released when the status check or the read
                // throws.
                connection.disconnect();
            }
        }

        /**
         * A PLS file (first line "[playlist]") gives its FileN= entries titled by TitleN=; any
         * other text is read as M3U: every line that is not empty and not a '#' comment is an
         * entry, titled by the text after the comma of a preceding #EXTINF. An entry without a
         * title takes the playlist entry's.
         */
        private static List<AudioItem> parseEntries(String text, AudioItem entry) {
            List<AudioItem> entries = new ArrayList<>();
            // \r\n is listed first so that it counts as one line break, not two.
            String[] lines = text.split("\r\n|\r|\n");
            boolean pls = false;
            for (String line : lines) {
                String trimmed = line.trim();
                if (trimmed.length() > 0) {
                    // Only the first non-blank line decides. "[playlist]" must stand alone on it,
                    // in any case.
                    pls = trimmed.equalsIgnoreCase("[playlist]");
                    break;
                }
            }
            if (pls) {
                // A TreeMap yields entries in number order, File2 before File10, whatever their
                // order in the file.
                Map<Integer, String> files = new TreeMap<>();
                // Titles are looked up by a file's number; a title with no matching file is
                // ignored.
                Map<Integer, String> titles = new HashMap<>();
                for (String line : lines) {
                    String trimmed = line.trim();
                    int equals = trimmed.indexOf('=');
                    // Skips lines with no '=' and lines that start with it (an empty key).
                    if (equals <= 0)
                        continue;
                    String key = trimmed.substring(0, equals).trim().toLowerCase(Locale.ROOT);
                    String value = trimmed.substring(equals + 1).trim();
                    // "File1=x" gives number 1. A key like "file" or "filex" has no number and is
                    // skipped, as is an empty value.
                    if (key.startsWith("file") && value.length() > 0) {
                        Integer number = parseNumber(key.substring(4));
                        if (number != null)
                            files.put(number, value);
                    }
                    else if (key.startsWith("title")) {
                        Integer number = parseNumber(key.substring(5));
                        if (number != null)
                            titles.put(number, value);
                    }
                }
                for (Map.Entry<Integer, String> file : files.entrySet())
                    entries.add(createStreamItem(file.getValue(), titles.get(file.getKey()), entry));
            }
            else {
                String extinfTitle = null;
                for (String line : lines) {
                    String trimmed = line.trim();
                    if (trimmed.length() == 0)
                        continue;
                    if (trimmed.startsWith("#")) {
                        // Case-insensitive: "#EXTINF:-1,Radio One" gives the title "Radio One".
                        // With no comma, the next entry gets no title.
                        if (trimmed.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                            int comma = trimmed.indexOf(',');
                            extinfTitle = comma >= 0 ? trimmed.substring(comma + 1).trim() : null;
                        }
                        continue;
                    }
                    entries.add(createStreamItem(trimmed, extinfTitle, entry));
                    // An #EXTINF title applies only to the next entry line.
                    extinfTitle = null;
                }
            }
            return entries;
        }

        private static Integer parseNumber(String s) {
            try {
                // A sign is accepted: "File-1" gives -1, which sorts before File1.
                return Integer.valueOf(s.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }

        private static AudioItem createStreamItem(String uri, String title, AudioItem entry) {
            // An empty title also falls back to the entry's. The description is always the
            // entry's.
            String itemTitle = title != null && title.length() > 0 ? title : entry.title;
            return new AudioItem(uri, itemTitle, entry.description, AudioItem.Type.STREAM);
        }
    }

    /**
     * Reads a playlist from its JSON file, or writes one to it.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile because another thread may set CANCELLED while load runs.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was written (ms since the epoch). */
        public long timestamp;

        /** The playlist to write, or the one read by {@link #load(Context, String)}. */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file from the app's files dir. A missing file throws
         * FileNotFoundException and a read error IOException; content that is not a playlist
         * leaves the state FAILED. A cancel made meanwhile keeps the state CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            if (state != LoaderState.CANCELLED)
                state = LoaderState.RUNNING;
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                text = readText(in);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                // Rethrown after the state is set, so the caller sees both the FAILED state and
                // the exception.
                throw e;
            }
            try {
                JSONObject json = new JSONObject(text);
                Playlist read = fromJson(json);
                timestamp = json.optLong("timestamp", 0);
                // Assigned only after fromJson succeeds, so a failed parse leaves the previous
                // playlist in place.
                playlist = read;
                finish(LoaderState.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                finish(LoaderState.FAILED);
            }
        }

        /** Writes the playlist as UTF-8 JSON, stamped with the current time. */
        public void write(DataOutputStream out) throws IOException {
            // The timestamp is updated even if encoding then fails.
            timestamp = System.currentTimeMillis();
            String json;
            try {
                json = toJson(playlist, timestamp).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // out is neither flushed nor closed here; the caller owns it.
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        private void finish(LoaderState endState) {
            if (state != LoaderState.CANCELLED)
                state = endState;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            // put with a null value leaves the key out; the reader turns a missing key into null.
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("category", playlist.category);
            json.put("language", playlist.language);
            json.put("version", playlist.version);
            json.put("kind", nameOf(playlist.kind));
            json.put("activityClassName", playlist.activityClassName);
            json.put("folder", playlist.folder);
            json.put("source", nameOf(playlist.source));
            json.put("shuffleMode", nameOf(playlist.shuffleMode));
            json.put("repeatMode", nameOf(playlist.repeatMode));
            // Saved as an item index, not a play position; the saved shuffleOrder keeps the same
            // order after a reload.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray order = new JSONArray();
            if (playlist.shuffleOrder != null) {
                for (Integer index : playlist.shuffleOrder)
                    order.put(index);
            }
            json.put("shuffleOrder", order);
            JSONArray items = new JSONArray();
            if (playlist.items != null) {
                for (AudioItem item : playlist.items) {
                    JSONObject itemJson = new JSONObject();
                    itemJson.put("uri", item.uri);
                    itemJson.put("title", item.title);
                    itemJson.put("description", item.description);
                    itemJson.put("artist", item.artist);
                    itemJson.put("album", item.album);
                    itemJson.put("year", item.year);
                    itemJson.put("type", nameOf(item.type));
                    items.put(itemJson);
                }
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = stringOf(json, "id");
            playlist.title = stringOf(json, "title");
            playlist.description = stringOf(json, "description");
            playlist.category = stringOf(json, "category");
            playlist.language = stringOf(json, "language");
            playlist.version = stringOf(json, "version");
            playlist.activityClassName = stringOf(json, "activityClassName");
            playlist.folder = stringOf(json, "folder");
            String kind = stringOf(json, "kind");
            playlist.kind = kind != null ? PlaylistKind.valueOf(kind) : null;
            String source = stringOf(json, "source");
            playlist.source = source != null ? PlaylistBuilder.BuilderSource.valueOf(source) : null;
            String shuffleMode = stringOf(json, "shuffleMode");
            playlist.shuffleMode = shuffleMode != null ? ShuffleMode.valueOf(shuffleMode) : null;
            String repeatMode = stringOf(json, "repeatMode");
            playlist.repeatMode = repeatMode != null ? RepeatMode.valueOf(repeatMode) : null;
            JSONArray items = json.optJSONArray("items");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    // An element that is not an object throws JSONException, and load then marks
                    // the file FAILED.
                    JSONObject itemJson = items.getJSONObject(i);
                    String type = stringOf(itemJson, "type");
                    AudioItem item = new AudioItem(stringOf(itemJson, "uri"), stringOf(itemJson, "title"),
                        stringOf(itemJson, "description"), type != null ? AudioItem.Type.fromString(type) : null);
                    item.artist = stringOf(itemJson, "artist");
                    item.album = stringOf(itemJson, "album");
                    item.year = stringOf(itemJson, "year");
                    playlist.items.add(item);
                }
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                for (int i = 0; i < order.length(); i++)
                    playlist.shuffleOrder.add(order.getInt(i));
            }
            // Set after the items are read, so the range check uses them; a missing or
            // out-of-range index becomes -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }

        private static String nameOf(Enum<?> value) {
            return value != null ? value.name() : null;
        }

        /** The string at <code>key</code>, null when missing or null. */
        private static String stringOf(JSONObject json, String key) throws JSONException {
            // isNull is true both for a missing key and for JSON null.
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
