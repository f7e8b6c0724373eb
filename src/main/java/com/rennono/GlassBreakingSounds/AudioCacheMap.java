/*
 * Keeps the cache index in a LinkedHashMap ordered by access, so every get or put moves an entry
 * to the end and iteration starts at the least recently used one. Each setter takes the lock and
 * finds or creates its entry through obtainItem, which may trim the map and collect the evicted
 * entries. Only after releasing the lock does it delete those entries' files and call the
 * listeners, so callbacks never run under the lock. File names come from deriveFilename unless an
 * entry carries a plain one, and read and write move the whole map to and from JSON.
 */
package com.rennono.GlassBreakingSounds;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache's entries by key (a track's URL), in access order. Past its capacity it drops
 * the least recently used entry that is not kept, deleting its file. All calls are thread-safe.
 */
public class AudioCacheMap {

    /**
     * Told about the file of each entry dropped past capacity: whether deleting it succeeded.
     */
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * A map with no capacity: it never holds an entry, so changes to it are ignored.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Relative to external storage; getDirectory joins it onto that root on every call.
     */
    private static final String CACHE_FOLDER = "GlassBreakingSounds/audio_cache";
    /**
     * Caps the sanitised segment only; the hash prefix and '_' add nine characters, so derived
     * names are at most 109 long.
     */
    private static final int MAX_NAME_LENGTH = 100;

    /**
     * Public and unsynchronised; notifyStatus reads it once into a local, so a concurrent change
     * cannot null it between the check and the call.
     */
    public AudioCacheManager.StatusListener statusListener;
    public DeleteListener deleteListener;

    /**
     * Zero or less means the map never stores entries: obtainItem returns null and mergeFrom
     * copies nothing.
     */
    private final int capacity;
    /**
     * The third argument, true, selects access order, so get (in isCached, getItem, getStatus and
     * getFilename) and put move an entry to the most recent end; containsKey does not.
     */
    private final LinkedHashMap<String, CacheItem> entries = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Sets the entry's status, creating the entry if needed, and tells statusListener.
     */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        // Collected under the lock and acted on after it, so file deletion and listener calls
        // never run while the lock is held.
        final Map<String, CacheItem> dropped = new LinkedHashMap<String, CacheItem>();
        boolean changed = false;
        synchronized (this) {
            final CacheItem item = obtainItem(key, dropped);
            if (item != null) {
                item.status = status;
                // changed stays false for an empty key or zero capacity, so no status is reported
                // for an entry that was never stored.
                changed = true;
            }
        }
        deleteFiles(dropped);
        if (changed) {
            notifyStatus(key, status);
        }
    }

    /**
     * Sets whether the entry's file is kept, creating the entry if needed.
     */
    public void setKeep(String key, boolean keep) {
        final Map<String, CacheItem> dropped = new LinkedHashMap<String, CacheItem>();
        synchronized (this) {
            final CacheItem item = obtainItem(key, dropped);
            if (item != null) {
                // trim passes over a kept entry, so it survives any number of later insertions.
                item.keep = keep;
            }
        }
        deleteFiles(dropped);
    }

    /**
     * Stores a playback position in the entry, creating the entry if needed.
     */
    public void setProgress(String key, int progress) {
        final Map<String, CacheItem> dropped = new LinkedHashMap<String, CacheItem>();
        synchronized (this) {
            final CacheItem item = obtainItem(key, dropped);
            if (item != null) {
                // Setting progress alone does not notify statusListener; setProgressStatus does.
                item.progress = progress;
            }
        }
        deleteFiles(dropped);
    }

    /**
     * Stores a playback position and a status together, then tells statusListener.
     */
    public void setProgressStatus(String key, int progress, CacheItem.CacheStatus status) {
        final Map<String, CacheItem> dropped = new LinkedHashMap<String, CacheItem>();
        boolean changed = false;
        synchronized (this) {
            final CacheItem item = obtainItem(key, dropped);
            if (item != null) {
                item.progress = progress;
                // Both fields change in one locked step, so a reader never sees the new status
                // with the old position.
                item.status = status;
                changed = true;
            }
        }
        deleteFiles(dropped);
        if (changed) {
            notifyStatus(key, status);
        }
    }

    /**
     * Records the temp path of the entry's download, creating the entry if needed.
     */
    public void setTempPath(String key, String path) {
        final Map<String, CacheItem> dropped = new LinkedHashMap<String, CacheItem>();
        synchronized (this) {
            final CacheItem item = obtainItem(key, dropped);
            if (item != null) {
                item.tempPath = path;
            }
        }
        deleteFiles(dropped);
    }

    public synchronized boolean hasEntry(String key) {
        // containsKey is not an access, so checking a key does not save its entry from eviction.
        return (key != null && entries.containsKey(key));
    }

    /**
     * True when the entry exists and is kept: its download finished and was not removed.
     */
    public synchronized boolean isCached(String key) {
        final CacheItem item = (key != null ? entries.get(key) : null);
        // keep comes from setKeep, read or mergeFrom; a DOWNLOADED status alone does not count as
        // cached.
        return (item != null && item.keep);
    }

    /**
     * A copy of the entry, so later changes do not show through; an empty item when there is
     * none.
     */
    public synchronized CacheItem getItem(String key) {
        final CacheItem item = (key != null ? entries.get(key) : null);
        if (item != null) {
            return new CacheItem(item);
        }
        return CacheItem.empty();
    }

    /**
     * The entry's status, NONE when there is no entry.
     */
    public synchronized CacheItem.CacheStatus getStatus(String key) {
        final CacheItem item = (key != null ? entries.get(key) : null);
        // A stored null status is reported as NONE too, so callers never get null.
        if (item != null && item.status != null) {
            return item.status;
        }
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * The full path of the file for a key or a file name, "" for an empty name.
     */
    public String getPath(String name) {
        final String filename = getFilename(name);
        // getFilename returns "" only for a null or empty name, so every other input yields a
        // path.
        if (filename.length() > 0) {
            return getDirectory() + "/" + filename;
        }
        return "";
    }

    /**
     * A name with no '/' is already a file name and is returned as is. For a key, the entry's file
     * name when it has one, else the name derived from the URL.
     */
    public synchronized String getFilename(String name) {
        if (name == null || name.length() == 0) {
            return "";
        }
        // For example, "a.mp3" comes back unchanged, while "x/a.mp3", which has a slash, is looked
        // up as a key.
        if (name.indexOf('/') < 0) {
            return name;
        }
        // This get also refreshes the entry's place in the access order.
        final CacheItem item = entries.get(name);
        if (item != null && isPlainFilename(item.filename)) {
            return item.filename;
        }
        return deriveFilename(name);
    }

    /**
     * The cache folder on external storage.
     */
    public String getDirectory() {
        // Computed on each call, so it follows the current external storage root; this method does
        // not create the folder.
        return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getAbsolutePath();
    }

    /**
     * The path a download of the key is written to before it is complete.
     */
    public String createTempPath(String key) {
        final String path = getPath(key);
        if (path.length() > 0) {
            // The same folder and name as the final file, plus ".tmp"; deleteFiles removes only
            // the final name, not this one.
            return path + ".tmp";
        }
        return "";
    }

    /**
     * Copies in other's entries that are missing here; for keys in both, other's entry wins when
     * it is kept or its download is queued or running.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // Copied under other's lock before this one is taken, so the two locks are never held
        // together.
        final Map<String, CacheItem> theirs = other.copyEntries();
        final Map<String, CacheItem> dropped = new LinkedHashMap<String, CacheItem>();
        synchronized (this) {
            if (capacity > 0) {
                for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                    final CacheItem item = entry.getValue();
                    if (!entries.containsKey(entry.getKey())
                            || item.keep
                            || item.status == CacheItem.CacheStatus.QUEUED
                            || item.status == CacheItem.CacheStatus.DOWNLOADING) {
                        // put moves each copied entry to the most recent end, so merged entries
                        // rank as newest for eviction.
                        entries.put(entry.getKey(), item);
                    }
                }
                // Trimmed once, after all puts, with no key spared, so this map's older entries
                // that were not replaced and are not kept go first.
                trim(null, dropped);
            }
        }
        deleteFiles(dropped);
    }

    /**
     * Reads a map written by write; JSON errors are reported as IOException.
     */
    public static AudioCacheMap read(InputStream in, int capacity) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(capacity, null);
        final String directory = map.getDirectory();
        try {
            final JSONObject root = new JSONObject(readText(in));
            final JSONArray items = root.optJSONArray("entries");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    final JSONObject object = items.getJSONObject(i);
                    final String key = object.optString("key", "");
                    // Entries with an empty or missing key are skipped.
                    if (key.length() > 0) {
                        final CacheItem item = new CacheItem();
                        item.keep = object.optBoolean("keep", false);
                        item.filename = object.optString("filename", "");
                        // A stored name that has '/' or equals '.' or '..' is replaced by the
                        // derived one, so path is always a single name inside the cache folder.
                        if (!isPlainFilename(item.filename)) {
                            item.filename = deriveFilename(key);
                        }
                        item.path = directory + "/" + item.filename;
                        // An unknown or missing status name becomes NONE.
                        item.status = parseStatus(object.optString("status", ""));
                        item.progress = object.optInt("progress", 0);
                        if (object.has("tempPath")) {
                            item.tempPath = object.getString("tempPath");
                        }
                        // Entries go in file order, which write saved least recently used first,
                        // so the access order survives a round trip. Capacity is not enforced
                        // here: a larger file keeps all its entries until the next new key trims
                        // them.
                        map.entries.put(key, item);
                    }
                }
            }
        }
        catch (JSONException e) {
            // Wrapped so callers handle one exception type; AudioCacheLoader reports it as ERROR.
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Writes every entry as JSON, least recently used first, from a snapshot taken under the
     * map's lock.
     */
    public void write(OutputStream out) throws IOException {
        final String text;
        // The JSON text is built under the lock but written after it, so slow output does not
        // block other calls.
        synchronized (this) {
            try {
                final JSONArray items = new JSONArray();
                // Iterating entrySet is not an access, so saving does not change the order.
                for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                    final CacheItem item = entry.getValue();
                    final JSONObject object = new JSONObject();
                    object.put("key", entry.getKey());
                    object.put("keep", item.keep);
                    object.put("filename", item.filename);
                    // A null status is stored as NONE, so read always finds a known name.
                    object.put("status", (item.status != null ? item.status : CacheItem.CacheStatus.NONE).name());
                    object.put("progress", item.progress);
                    if (item.tempPath != null) {
                        object.put("tempPath", item.tempPath);
                    }
                    items.put(object);
                }
                final JSONObject root = new JSONObject();
                root.put("version", 1);
                root.put("entries", items);
                text = root.toString();
            }
            catch (JSONException e) {
                throw new IOException(e);
            }
        }
        // Encoded as UTF-8, to match readText.
        out.write(text.getBytes("UTF-8"));
        out.flush();
    }

    /**
     * The key's entry, created with its file name and path when missing; null for an empty key
     * or a map with no capacity. Must be called holding the map's lock.
     */
    private CacheItem obtainItem(String key, Map<String, CacheItem> dropped) {
        // Returning null makes every setter do nothing for empty keys and for EMPTY.
        if (key == null || key.length() == 0 || capacity <= 0) {
            return null;
        }
        CacheItem item = entries.get(key);
        if (item == null) {
            item = new CacheItem();
            // path uses the derived name, the same one deleteFiles falls back to.
            item.filename = deriveFilename(key);
            item.path = getDirectory() + "/" + item.filename;
            entries.put(key, item);
            // The new key is spared, so a map full of kept entries grows past capacity rather than
            // dropping the entry just made. For example, with capacity 2, holding A and B (neither
            // kept), adding C removes A.
            trim(key, dropped);
        }
        return item;
    }

    /**
     * Removes the least recently used entries that are not kept, other than spare, until the map
     * is within capacity, collecting them in dropped. Must be called holding the map's lock.
     */
    private void trim(String spare, Map<String, CacheItem> dropped) {
        final Iterator<Map.Entry<String, CacheItem>> iterator = entries.entrySet().iterator();
        // Stops when the map is within capacity or out of entries; kept entries are passed over,
        // so the map can stay over capacity.
        while (entries.size() > capacity && iterator.hasNext()) {
            final Map.Entry<String, CacheItem> entry = iterator.next();
            if (!entry.getValue().keep && !entry.getKey().equals(spare)) {
                dropped.put(entry.getKey(), entry.getValue());
                // Removing through the iterator deletes while iterating without a
                // ConcurrentModificationException.
                iterator.remove();
            }
        }
    }

    /**
     * Deletes the files of dropped entries that have one and tells deleteListener each result.
     */
    private void deleteFiles(Map<String, CacheItem> dropped) {
        for (Map.Entry<String, CacheItem> entry : dropped.entrySet()) {
            final CacheItem item = entry.getValue();
            // The path is rebuilt from the name rather than from item.path, falling back to the
            // derived name just as read and obtainItem do.
            final String path = getDirectory() + "/" + (isPlainFilename(item.filename) ? item.filename : deriveFilename(entry.getKey()));
            final File file = new File(path);
            // A missing file is not a failure: nothing is deleted and the listener is not called.
            if (file.exists()) {
                final boolean success = file.delete();
                final DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(entry.getKey(), path, success);
                }
            }
        }
    }

    private void notifyStatus(String key, CacheItem.CacheStatus status) {
        final AudioCacheManager.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Built under this map's lock, so mergeFrom can read the result without holding it.
     */
    private synchronized Map<String, CacheItem> copyEntries() {
        final Map<String, CacheItem> copy = new LinkedHashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            copy.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        return copy;
    }

    private static boolean isPlainFilename(String filename) {
        // Rejects null, empty, any name containing '/', and '.' and '..', which would not denote
        // one file inside the cache folder.
        return (filename != null && filename.length() > 0 && filename.indexOf('/') < 0
                && !filename.equals(".") && !filename.equals(".."));
    }

    /**
     * A file name for a URL: a short hash of the whole URL, then its last path segment reduced to
     * letters, digits, '.', '-' and '_'.
     */
    private static String deriveFilename(String url) {
        String segment = url;
        // The query and fragment are cut first, so "x/a.mp3?v=2" yields the segment "a.mp3".
        final int end = indexOfAny(segment, "?#");
        if (end >= 0) {
            segment = segment.substring(0, end);
        }
        final int slash = segment.lastIndexOf('/');
        if (slash >= 0) {
            segment = segment.substring(slash + 1);
        }
        // Percent escapes are decoded before filtering, so "my%20song.mp3" becomes "my_song.mp3"
        // once the space is replaced.
        segment = Uri.decode(segment);

        final StringBuilder safe = new StringBuilder();
        for (int i = 0; i < segment.length(); i++) {
            final char c = segment.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '-' || c == '_') {
                safe.append(c);
            }
            else {
                safe.append('_');
            }
        }
        while (safe.length() > 0 && safe.charAt(0) == '.') {
            safe.deleteCharAt(0);
        }
        if (safe.length() > MAX_NAME_LENGTH) {
            // Keeps the last 100 characters, where the extension sits; a 130-character segment
            // loses its first 30.
            safe.delete(0, safe.length() - MAX_NAME_LENGTH);
        }
        if (safe.length() == 0) {
            // An empty segment, such as for a URL ending in '/', gets a fixed name, so only the
            // hash prefix tells such URLs apart.
            safe.append("audio");
        }
        // url.hashCode() is printed as eight lowercase hex digits: a hash of 255 gives "000000ff",
        // and a negative hash prints in its unsigned 32-bit form. URLs with the same segment
        // differ by this prefix unless their hashes collide.
        return String.format(Locale.US, "%08x", url.hashCode()) + "_" + safe;
    }

    private static int indexOfAny(String text, String chars) {
        for (int i = 0; i < text.length(); i++) {
            if (chars.indexOf(text.charAt(i)) >= 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Exact, case-sensitive match against the enum names.
     */
    private static CacheItem.CacheStatus parseStatus(String name) {
        for (CacheItem.CacheStatus status : CacheItem.CacheStatus.values()) {
            if (status.name().equals(name)) {
                return status;
            }
        }
        return CacheItem.CacheStatus.NONE;
    }

    private static String readText(InputStream in) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int count;
        // read returns -1 only at the end of the stream, which ends the loop; a read of 0 bytes
        // just repeats.
        while ((count = in.read(buffer)) >= 0) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toString("UTF-8");
    }
}
