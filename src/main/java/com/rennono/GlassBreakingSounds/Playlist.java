/*
 * An ordered list of AudioItem tracks with a current index and rules that decide which track next
 * and previous select. Play order is either list order or shuffleOrder, which isShuffling rebuilds
 * whenever it stops being a permutation of the track indices. Storage copies a playlist to and
 * from a private JSON file, checking a volatile state between steps so another thread can cancel a
 * load. Expander gathers tracks from parallel arrays and builds a new playlist with a fresh
 * shuffle. The Playlist(Storage, Context) constructor takes over whatever a finished load left in
 * the storage.
 */
package com.rennono.GlassBreakingSounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current position, shuffle and repeat modes and a description of where it
 * came from. Storage loads and saves it as a JSON file; Expander builds it from track arrays.
 */
public class Playlist {

    /** The order in which next and previous move through the tracks. */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** What happens at the end of a track or of the playlist. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** How the playlist is kept up to date. */
    public enum UpdateMode { AUTOMATIC }

    /** Why the playlist moves on: a user's request, or the end of the current track. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * One shared Random serves every shuffle.
     */
    private static final Random RANDOM = new Random();

    /**
     * Public and replaceable: every reader here guards against null. Entries may be null when a
     * loaded file stored null tracks.
     */
    public List<AudioItem> items = new ArrayList<>();
    /**
     * This holds track indices in play order: [2, 0, 1] plays track 2 first. It may be null or
     * stale after items change, which isShuffling repairs before use.
     */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String name;
    public String playlistId;
    public UpdateMode updateMode;
    public String folder;
    public Expander.State expanderState;
    public long lastUpdated;
    public AudioService.State playerState = AudioService.State.Stopped;
    public long dateCreated;
    public String tags;
    public String description;
    public String sourceUrl;

    /**
     * The stored value is not range-checked on write. Every read goes through getCurrentPosition,
     * which reports an index outside items as -1.
     */
    private int currentPosition;

    /**
     * Used by Storage and Expander, which fill the fields themselves.
     */
    private Playlist() {
    }

    /**
     * Creates the playlist that the storage loaded, or an empty playlist when it loaded none.
     */
    public Playlist(Storage storage, Context context) {
        // data is copied, not shared, so later changes to this playlist do not reach the storage's
        // own copy.
        if (storage != null && storage.data != null) {
            copyFrom(storage.data);
        }
    }

    /**
     * Does nothing: playlists keep no shared state that could need checking.
     */
    public static void validate() {
    }

    /**
     * Tells whether this app's playlist is expanded (and refreshed) by the playlist manager rather
     * than built in place, as set by the boolean resource playlist_expandable.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int size() {
        // A null items counts as 0 tracks, so move and shuffle simply find nothing to do.
        return items != null ? items.size() : 0;
    }

    /**
     * Tells whether other is the same logical playlist, that is it has the same non-null id.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids are never the same, not even a playlist compared with
        // itself.
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    /**
     * Replaces shuffleOrder with a new random order of all the track positions.
     */
    public void shuffle() {
        // For 3 tracks, [0, 1, 2] is shuffled, for example to [1, 2, 0]. An empty playlist gets an
        // empty order.
        int size = size();
        List<Integer> order = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            order.add(i);
        }
        Collections.shuffle(order, RANDOM);
        // A new list replaces the old one rather than being shuffled in place.
        shuffleOrder = order;
    }

    /**
     * Returns the current track's position, or -1 when the stored position is not a track's.
     */
    public int getCurrentPosition() {
        // A stored 5 with three tracks reads -1. If items later grows to six, the same stored 5
        // becomes valid again.
        return isValidPosition(currentPosition) ? currentPosition : -1;
    }

    /**
     * Stores the current position as given; an invalid one reads back as -1.
     */
    public void setCurrentPosition(int position) {
        // Passing -1 clears the selection; next or previous then start at the first track in play
        // order.
        currentPosition = position;
    }

    public boolean isValidPosition(int position) {
        return items != null && position >= 0 && position < items.size();
    }

    /**
     * Returns the track at position, or null when the position is invalid.
     */
    public AudioItem getItem(int position) {
        return isValidPosition(position) ? items.get(position) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentPosition());
    }

    public boolean isCurrent(int position) {
        return isValidPosition(position) && position == getCurrentPosition();
    }

    /**
     * Returns the uri of the track at position, which is its key in the audio cache, or null when
     * the position is invalid.
     */
    public String getItemKey(int position) {
        AudioItem item = getItem(position);
        return item != null ? item.uri : null;
    }

    /**
     * Moves to the next track in play order. At the end of a track (AUTOMATIC) with ONE_TRACK the
     * same track stays selected. Returns whether a track to play is selected.
     */
    public boolean next(AdvanceMode mode) {
        // ONE_TRACK only holds the track on automatic advances. A MANUAL next still moves on, and
        // with nothing current the move picks the first track.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && getCurrentPosition() != -1) {
            return true;
        }
        return move(1);
    }

    /**
     * Moves to the previous track in play order. Returns whether a track to play is selected.
     */
    public boolean previous() {
        // Repeat ONE_TRACK does not apply here; previous always moves, or wraps, like a manual
        // next.
        return move(-1);
    }

    /**
     * Moves step tracks in play order, or to the first one when none is current. Past either end
     * of the list ALL_TRACKS wraps around, and otherwise nothing moves.
     */
    private boolean move(int step) {
        int size = size();
        if (size == 0) {
            return false;
        }
        // isShuffling may replace shuffleOrder, so it must run before orderIndexOf and positionAt
        // read it.
        boolean shuffling = isShuffling();
        int current = getCurrentPosition();
        // With nothing current, order index 0 is used whatever the step, so previous also picks
        // the first track in play order. Sequentially, 4 tracks, current 1 and step +1 give order
        // index 2. Shuffling with [2, 0, 3, 1], current 3 gives indexOf 2, plus 1 is 3, and
        // positionAt 3 is track 1.
        int orderIndex = current == -1 ? 0 : orderIndexOf(current, shuffling) + step;
        // Because step is ±1 and current is a valid index, the only out-of-range values are -1 and
        // size.
        if (orderIndex < 0 || orderIndex >= size) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // With 4 tracks, order index 4 wraps to (4+4)%4 = 0 and -1 wraps to (-1+4)%4 = 3.
            // Under OFF or ONE_TRACK the current track stays as it was and false is returned.
            orderIndex = (orderIndex + size) % size;
        }
        currentPosition = positionAt(orderIndex, shuffling);
        return true;
    }

    /**
     * Tells whether play order follows shuffleOrder, first making a new shuffle order when the
     * current one does not cover exactly the playlist's positions.
     */
    private boolean isShuffling() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // Appending a track, for example, leaves a 3-entry order for 4 tracks. That fails the
        // check, and a new random order replaces the old one.
        if (!isPermutation(shuffleOrder, size())) {
            shuffle();
        }
        return true;
    }

    private int positionAt(int orderIndex, boolean shuffling) {
        return shuffling ? shuffleOrder.get(orderIndex) : orderIndex;
    }

    private int orderIndexOf(int position, boolean shuffling) {
        return shuffling ? shuffleOrder.indexOf(position) : position;
    }

    private static boolean isPermutation(List<Integer> order, int size) {
        // A size mismatch or a null list fails at once.
        if (order == null || order.size() != size) {
            return false;
        }
        boolean[] seen = new boolean[size];
        for (Integer position : order) {
            // Null entries, out-of-range indices and duplicates all fail: [0, 0, 2] for size 3
            // stops at the second 0.
            if (position == null || position < 0 || position >= size || seen[position]) {
                return false;
            }
            seen[position] = true;
        }
        return true;
    }

    /**
     * Copies every field of source into this playlist, with lists of its own; the player state
     * starts over as stopped.
     */
    private void copyFrom(Playlist source) {
        // The lists are new, but the AudioItem objects in them are shared with source.
        items = source.items != null ? new ArrayList<>(source.items) : new ArrayList<AudioItem>();
        // A null shuffleOrder stays null. It is rebuilt when shuffling next needs it.
        shuffleOrder = source.shuffleOrder != null ? new ArrayList<>(source.shuffleOrder) : null;
        shuffleMode = source.shuffleMode;
        repeatMode = source.repeatMode;
        name = source.name;
        playlistId = source.playlistId;
        updateMode = source.updateMode;
        folder = source.folder;
        expanderState = source.expanderState;
        lastUpdated = source.lastUpdated;
        playerState = AudioService.State.Stopped;
        dateCreated = source.dateCreated;
        tags = source.tags;
        description = source.description;
        sourceUrl = source.sourceUrl;
        // The raw index is copied, valid or not, and getCurrentPosition still filters it.
        currentPosition = source.currentPosition;
    }

    /**
     * Loads a playlist from, or saves one to, a JSON file in the app's private files. The file
     * also records when it was saved. Another thread may cancel a load by setting state to
     * CANCELLED.
     */
    public static class Storage {

        /** Progress of a load or save. */
        public enum State { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * These are the JSON field names of the file format. A file written under another name for
         * a field loads as if that field were missing, except savedAt and items, which must be
         * present.
         */
        private static final String KEY_SAVED_AT = "savedAt";
        private static final String KEY_PLAYLIST_ID = "playlistId";
        private static final String KEY_NAME = "name";
        private static final String KEY_FOLDER = "folder";
        private static final String KEY_TAGS = "tags";
        private static final String KEY_DESCRIPTION = "description";
        private static final String KEY_SOURCE_URL = "sourceUrl";
        private static final String KEY_DATE_CREATED = "dateCreated";
        private static final String KEY_LAST_UPDATED = "lastUpdated";
        private static final String KEY_SHUFFLE_MODE = "shuffleMode";
        private static final String KEY_REPEAT_MODE = "repeatMode";
        private static final String KEY_UPDATE_MODE = "updateMode";
        private static final String KEY_CURRENT_POSITION = "currentPosition";
        private static final String KEY_SHUFFLE_ORDER = "shuffleOrder";
        private static final String KEY_ITEMS = "items";
        private static final String KEY_URI = "uri";
        private static final String KEY_TITLE = "title";
        private static final String KEY_ARTIST = "artist";
        private static final String KEY_ALBUM = "album";
        private static final String KEY_YEAR = "year";
        private static final String KEY_TYPE = "type";

        /**
         * This is volatile so a cancel set on another thread is seen by the checks inside load,
         * readText and fromJson.
         */
        public volatile State state = State.PENDING;

        /** When the loaded or saved file was saved, in milliseconds since the epoch. */
        public long timestamp;

        /**
         * Holds the playlist just loaded or the private copy to be saved. It stays null until a
         * load succeeds or a non-null playlist is given.
         */
        private Playlist data;

        /**
         * Creates a storage to load a playlist with.
         */
        public Storage() {
        }

        /**
         * Creates a storage that saves a copy of playlist as it is now.
         */
        public Storage(Playlist playlist) {
            // A null playlist leaves data null, and save then fails with FAILED.
            if (playlist != null) {
                data = new Playlist();
                data.copyFrom(playlist);
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the playlist from the app's private file filename. A missing file throws
         * FileNotFoundException and unreadable content sets FAILED and throws IOException; a load
         * cancelled meanwhile returns with the state left CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            // A storage cancelled before the load starts keeps CANCELLED and reads nothing.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            String text;
            try {
                text = readText(context, filename);
            } catch (IOException ioe) {
                // Cancellation wins over failure: the state stays CANCELLED, but the exception is
                // still rethrown.
                if (!isCancelled()) {
                    state = State.FAILED;
                }
                throw ioe;
            }
            // Null text means the load was cancelled while reading, so data and timestamp keep
            // their old values.
            if (text == null) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                // savedAt is required: a file without it throws JSONException and is reported as
                // unreadable.
                long savedAt = json.getLong(KEY_SAVED_AT);
                Playlist loaded = fromJson(json);
                // fromJson returns null only when cancelled partway through the tracks.
                if (loaded == null || isCancelled()) {
                    return;
                }
                data = loaded;
                timestamp = savedAt;
            } catch (JSONException | IllegalArgumentException e) {
                if (isCancelled()) {
                    return;
                }
                state = State.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            }
            // A cancel that arrives after data was set leaves data filled in but the state
            // CANCELLED.
            if (!isCancelled()) {
                state = State.DONE;
            }
        }

        /**
         * Writes the playlist with the current time to the app's private file filename, replacing
         * it, and sets timestamp to that time.
         */
        public void save(Context context, String filename) throws IOException {
            if (data == null) {
                state = State.FAILED;
                throw new IOException("No playlist to save");
            }
            // Unlike load, save does not look at a cancel before starting and always writes.
            state = State.RUNNING;
            long now = System.currentTimeMillis();
            // Try-with-resources closes the stream before the catches run, so a failure on close
            // is also reported as FAILED.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson(data, now).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException je) {
                state = State.FAILED;
                throw new IOException("Could not write playlist file " + filename, je);
            } catch (IOException ioe) {
                state = State.FAILED;
                throw ioe;
            }
            // The timestamp changes only after the write and close have both succeeded.
            timestamp = now;
            if (!isCancelled()) {
                state = State.DONE;
            }
        }

        /**
         * Returns the file's text, or null when the load was cancelled while reading.
         */
        private String readText(Context context, String filename) throws IOException {
            // A missing file makes openFileInput throw FileNotFoundException, which load passes
            // on.
            try (InputStream in = context.openFileInput(filename)) {
                Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    // The check runs after each chunk of up to 4096 chars, so a cancel stops a
                    // long read within one chunk.
                    if (isCancelled()) {
                        return null;
                    }
                    text.append(buffer, 0, count);
                }
                // A cancel that lands after the last chunk is still caught here.
                return isCancelled() ? null : text.toString();
            }
        }

        private static JSONObject toJson(Playlist playlist, long savedAt) throws JSONException {
            JSONObject json = new JSONObject();
            json.put(KEY_SAVED_AT, savedAt);
            // orNull writes null fields as JSON null, so the key is present and getString maps it
            // back to null on load.
            json.put(KEY_PLAYLIST_ID, orNull(playlist.playlistId));
            json.put(KEY_NAME, orNull(playlist.name));
            json.put(KEY_FOLDER, orNull(playlist.folder));
            json.put(KEY_TAGS, orNull(playlist.tags));
            json.put(KEY_DESCRIPTION, orNull(playlist.description));
            json.put(KEY_SOURCE_URL, orNull(playlist.sourceUrl));
            json.put(KEY_DATE_CREATED, playlist.dateCreated);
            json.put(KEY_LAST_UPDATED, playlist.lastUpdated);
            json.put(KEY_SHUFFLE_MODE, orNull(playlist.shuffleMode != null ? playlist.shuffleMode.name() : null));
            json.put(KEY_REPEAT_MODE, orNull(playlist.repeatMode != null ? playlist.repeatMode.name() : null));
            json.put(KEY_UPDATE_MODE, orNull(playlist.updateMode != null ? playlist.updateMode.name() : null));
            // The raw index is saved, even -1 or out of range, and is restored as is.
            json.put(KEY_CURRENT_POSITION, playlist.currentPosition);

            if (playlist.shuffleOrder != null) {
                JSONArray order = new JSONArray();
                for (Integer position : playlist.shuffleOrder) {
                    order.put(orNull(position));
                }
                json.put(KEY_SHUFFLE_ORDER, order);
            } else {
                json.put(KEY_SHUFFLE_ORDER, JSONObject.NULL);
            }

            JSONArray items = new JSONArray();
            if (playlist.items != null) {
                for (AudioItem item : playlist.items) {
                    if (item == null) {
                        // Null tracks are kept as JSON null so every index, and so currentPosition
                        // and shuffleOrder, still lines up after a load.
                        items.put(JSONObject.NULL);
                        continue;
                    }
                    JSONObject itemJson = new JSONObject();
                    itemJson.put(KEY_URI, orNull(item.uri));
                    itemJson.put(KEY_TITLE, orNull(item.title));
                    itemJson.put(KEY_DESCRIPTION, orNull(item.description));
                    itemJson.put(KEY_ARTIST, orNull(item.artist));
                    itemJson.put(KEY_ALBUM, orNull(item.album));
                    itemJson.put(KEY_YEAR, orNull(item.year));
                    itemJson.put(KEY_TYPE, orNull(item.type != null ? item.type.name() : null));
                    items.put(itemJson);
                }
            }
            json.put(KEY_ITEMS, items);
            return json;
        }

        /**
         * Builds the playlist that json describes, or returns null when the load is cancelled
         * while its tracks are read. Bad enum names throw IllegalArgumentException.
         */
        private Playlist fromJson(JSONObject json) throws JSONException {
            // This is an instance method, not static, because it checks this storage's cancel
            // state between tracks.
            Playlist playlist = new Playlist();
            playlist.playlistId = getString(json, KEY_PLAYLIST_ID);
            playlist.name = getString(json, KEY_NAME);
            playlist.folder = getString(json, KEY_FOLDER);
            playlist.tags = getString(json, KEY_TAGS);
            playlist.description = getString(json, KEY_DESCRIPTION);
            playlist.sourceUrl = getString(json, KEY_SOURCE_URL);
            // Missing dates read as 0.
            playlist.dateCreated = json.optLong(KEY_DATE_CREATED, 0L);
            playlist.lastUpdated = json.optLong(KEY_LAST_UPDATED, 0L);

            String shuffleModeName = getString(json, KEY_SHUFFLE_MODE);
            // Missing mode names fall back to SEQUENTIAL and OFF, and updateMode to null, matching
            // the field defaults of a new Playlist.
            playlist.shuffleMode = shuffleModeName != null ? ShuffleMode.valueOf(shuffleModeName) : ShuffleMode.SEQUENTIAL;
            String repeatModeName = getString(json, KEY_REPEAT_MODE);
            playlist.repeatMode = repeatModeName != null ? RepeatMode.valueOf(repeatModeName) : RepeatMode.OFF;
            String updateModeName = getString(json, KEY_UPDATE_MODE);
            playlist.updateMode = updateModeName != null ? UpdateMode.valueOf(updateModeName) : null;
            // A missing position reads as 0, the first track.
            playlist.currentPosition = json.optInt(KEY_CURRENT_POSITION, 0);

            JSONArray itemsJson = json.getJSONArray(KEY_ITEMS);
            int count = itemsJson.length();
            List<AudioItem> items = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                // The check runs before each track, so a cancel discards the whole partly built
                // playlist.
                if (isCancelled()) {
                    return null;
                }
                if (itemsJson.isNull(i)) {
                    items.add(null);
                    continue;
                }
                JSONObject itemJson = itemsJson.getJSONObject(i);
                String typeName = getString(itemJson, KEY_TYPE);
                AudioItem item = new AudioItem(getString(itemJson, KEY_URI),
                        getString(itemJson, KEY_TITLE),
                        getString(itemJson, KEY_DESCRIPTION),
                        getString(itemJson, KEY_ARTIST),
                        getString(itemJson, KEY_ALBUM),
                        getString(itemJson, KEY_YEAR),
                        typeName != null ? AudioItem.Type.valueOf(typeName) : null);
                items.add(item);
            }
            playlist.items = items;

            // isNull is also true for a missing key, so such a file gets a new random order.
            if (json.isNull(KEY_SHUFFLE_ORDER)) {
                playlist.shuffle();
            } else {
                // The stored order is not validated here; isShuffling replaces it later if it is
                // not a permutation of the track indices.
                JSONArray orderJson = json.getJSONArray(KEY_SHUFFLE_ORDER);
                List<Integer> order = new ArrayList<>(orderJson.length());
                for (int i = 0; i < orderJson.length(); i++) {
                    order.add(orderJson.getInt(i));
                }
                playlist.shuffleOrder = order;
            }

            // Marks the loaded playlist as fully built, the same as a playlist from
            // Expander.build.
            playlist.expanderState = Expander.State.DONE;
            return playlist;
        }

        private static Object orNull(Object value) {
            return value != null ? value : JSONObject.NULL;
        }

        private static String getString(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }

    /**
     * Builds a playlist from its settings and from parallel arrays of track files, titles,
     * descriptions and type names. Another thread may stop it with cancel(), after which build()
     * returns null.
     */
    public static class Expander {

        /** Progress of an expansion. */
        public enum State { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * The volatile state is read without a lock. cancel and moveTo are synchronized, so a
         * cancel can never be overwritten by RUNNING, FAILED or DONE.
         */
        public volatile State state = State.PENDING;
        public String playlistId;
        public String folder;
        public String tags;
        public String description;
        public String sourceUrl;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * This stays null until the first addTracks call with matching arrays. Later calls append
         * to the same list.
         */
        public List<AudioItem> items;

        /** When the tracks were gathered; 0 means at build time. */
        public long timestamp;
        public long dateCreated;

        /**
         * Starts a new expansion of the existing playlist playlistId, created at dateCreated.
         */
        public Expander(String playlistId, long dateCreated) {
            // Keeping the given id and creation date lets a rebuilt playlist match the old one
            // through isSamePlaylist.
            this.playlistId = playlistId;
            this.dateCreated = dateCreated;
        }

        /**
         * Starts a playlist created now, whose id defaults to the class name of context (the
         * component that owns it).
         */
        public Expander(Context context) {
            // The id is the fully qualified class name, so every expansion by the same component
            // class gets the same id.
            this.playlistId = context != null ? context.getClass().getName() : null;
            this.dateCreated = System.currentTimeMillis();
        }

        /**
         * Appends one track per index of the four arrays, which must all be non-null and of equal
         * length, or no track is added. A type that is not an AudioItem.Type name makes the
         * expansion FAILED. Stops between tracks when cancelled.
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!moveTo(State.RUNNING)) {
                return this;
            }
            // Mismatched arrays, such as 3 files and 2 titles, add nothing and leave the state
            // RUNNING.
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length
                    && files.length == descriptions.length
                    && files.length == types.length) {
                if (items == null) {
                    items = new ArrayList<>(files.length);
                }
                for (int i = 0; i < files.length; i++) {
                    // A cancel between tracks stops the loop. Tracks already appended stay in
                    // items but are never built.
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.Type type = null;
                    try {
                        if (types[i] != null) {
                            type = AudioItem.Type.valueOf(types[i]);
                        }
                    } catch (IllegalArgumentException iae) {
                        type = null;
                    }
                    // A null or unknown type name marks the whole expansion FAILED. Tracks
                    // appended before it stay in items.
                    if (type == null) {
                        moveTo(State.FAILED);
                        return this;
                    }
                    // Only uri, title, description and type are set. Artist, album and year keep
                    // whatever AudioItem.Builder starts with.
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    builder.type = type;
                    items.add(builder.build());
                }
            }
            return this;
        }

        /**
         * Returns the playlist with this expander's settings and tracks, a fresh shuffle order and
         * the first track current, or null when the expansion was cancelled or failed.
         */
        public Playlist build() {
            // An expansion still PENDING, with no addTracks call made, builds an empty playlist.
            if (isCancelled() || state == State.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            // The copy keeps later addTracks calls on this expander out of the built playlist.
            playlist.items = items != null ? new ArrayList<>(items) : new ArrayList<AudioItem>();
            playlist.playlistId = playlistId;
            playlist.folder = folder;
            playlist.tags = tags;
            playlist.description = description;
            playlist.sourceUrl = sourceUrl;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            playlist.dateCreated = dateCreated;
            // A timestamp of 0 means lastUpdated is set to the time of this call.
            playlist.lastUpdated = timestamp != 0 ? timestamp : System.currentTimeMillis();
            playlist.expanderState = State.DONE;
            // An order is always made, even for SEQUENTIAL, so switching to SHUFFLE later finds a
            // valid permutation.
            playlist.shuffle();
            // A cancel that lands between the first check and here still discards the built
            // playlist, and null is returned.
            if (!moveTo(State.DONE)) {
                return null;
            }
            return playlist;
        }

        /**
         * Stops the expansion; safe to call from another thread.
         */
        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Sets the state unless the expansion is cancelled, and tells whether it did.
         */
        private synchronized boolean moveTo(State next) {
            // Only CANCELLED is final; any other state can be replaced.
            if (state == State.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }
    }
}
