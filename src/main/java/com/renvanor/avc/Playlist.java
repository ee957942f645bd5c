package com.renvanor.avc;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with the current track, the shuffle and repeat modes, and the
 * resource arrays it was built from. Tracks whose type is "playlist" (or that name an .m3u file)
 * are expanded into the tracks the M3U file lists.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL is a user's next or previous; AUTOMATIC is the end of a track. */
    public enum Advance { MANUAL, AUTOMATIC }

    /** AUTOMATIC expands M3U entries while the playlist is built; NONE keeps them as tracks. */
    public enum Expansion { NONE, AUTOMATIC }

    /**
     * Matched ignoring case by isExpandable.
     */
    static final String TYPE_PLAYLIST = "playlist";
    private static final String TAG = "Playlist";
    /**
     * Shared by the shuffles of all playlists.
     */
    private static final Random random = new Random();
    /** Opens the asset M3U files of expandable entries. */
    private static Context appContext;

    public String id;
    public String name;
    public String ownerName;
    /** Asset folder the track paths are relative to; null for paths from the assets root. */
    public String folder;
    public Expansion expansion = Expansion.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public transient AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** The parallel resource arrays the tracks were built from. */
    public String[] fileNames, titles, descriptions, trackTypes;
    /** Descriptive fields that the playlist managers carry from one playlist to the next. */
    public String description, author, genre, imageUrl, source, copyright, artwork, category, options;
    public String[] fileList, extensions;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; setCurrentIndex keeps it either -1 or a valid index.
     */
    private int currentIndex = -1;
    /**
     * Built lazily by playOrder; replaced once the track count changes.
     */
    private int[] shuffleOrder;

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index clears the current track instead of failing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * True when the index is the current track, the one play, pause and stop act on.
     */
    public boolean canPlayAt(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /**
     * The first match wins for duplicate URLs; tracks with a null URL never match.
     */
    public int indexOf(String url) {
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).url != null && items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same playlist: the same id, whatever its tracks are now.
     */
    public boolean matches(Playlist other) {
        // A null id never matches, not even the same object.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Same tracks in the same order.
     */
    public boolean isSamePlaylist(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); ++i) {
            if (!AudioItem.isSameItem(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Needs the same id, the same tracks and the same current track; the identity check lets a
     * playlist without an id equal itself.
     */
    public boolean equalsPlaylist(Object other) {
        return other == this || (other instanceof Playlist && matches((Playlist) other)
                && isSamePlaylist((Playlist) other) && currentIndex == ((Playlist) other).currentIndex);
    }

    /**
     * Called before playlists are compared. Comparisons read the playlists directly, so there is
     * nothing to prepare.
     */
    public static void prepare() {
    }

    /**
     * Puts the tracks in a new random play order that starts with the current track.
     */
    public void shuffle() {
        // Example: five tracks with current 2 give an order like [2, 4, 0, 3, 1]; with no current
        // track all five are shuffled.
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); ++i) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        shuffleOrder = new int[order.size()];
        for (int i = 0; i < shuffleOrder.length; ++i) {
            shuffleOrder[i] = order.get(i);
        }
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Reshuffled only when the track count changes, so a list replaced by as many tracks
            // keeps its old order.
            if (shuffleOrder == null || shuffleOrder.length != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // The sequential order is built fresh on each call and never cached.
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; ++i) {
            order[i] = i;
        }
        return order;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; ++i) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track of the play order. At the end of a track, repeat one stays on it;
     * after the last track, repeat all starts over and repeat off stops. Returns false when there
     * is no track to move to.
     */
    public boolean advance(Advance advance) {
        int[] order = playOrder();
        if (order.length == 0) {
            return false;
        }
        // Repeat one holds only at a track's end; a user's next still moves on.
        if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // -1 when no track is current, so the next position is 0 and the first track of the order
        // is chosen.
        int position = positionOf(order, currentIndex);
        if (position + 1 < order.length) {
            currentIndex = order[position + 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[0];
        } else {
            // Repeat off after the last track: the current track stays and the caller gets false.
            // Example: three tracks, current 2, gives false and stays on 2.
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous track of the play order; before the first one only repeat all goes
     * round to the last. Returns false when it stays.
     */
    public boolean previous() {
        int[] order = playOrder();
        if (order.length == 0) {
            return false;
        }
        int position = positionOf(order, currentIndex);
        if (position > 0) {
            currentIndex = order[position - 1];
        } else if (position < 0) {
            currentIndex = order[0];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[order.length - 1];
        } else {
            return false;
        }
        return true;
    }

    /**
     * True when a track of the arrays is a playlist to expand, so the screen loads and expands
     * its playlist through its manager.
     */
    public static boolean needsExpansion(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < files.length; ++i) {
            // The types array may be shorter than the files array; an entry without a type still
            // counts by its .m3u name.
            if (isExpandable(i < types.length ? types[i] : null, files[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean isExpandable(String type, String file) {
        return TYPE_PLAYLIST.equalsIgnoreCase(type) || file.toLowerCase().endsWith(".m3u");
    }

    private static String at(String[] values, int index) {
        // A null or too short array gives null, so the parallel arrays may differ in length.
        return values != null && index < values.length ? values[index] : null;
    }

    private static String[] concat(String[] first, String[] second) {
        if (first == null) {
            // Returns one argument itself, not a copy, when the other is null.
            return second;
        }
        if (second == null) {
            return first;
        }
        String[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    private InputStream open(String path) throws IOException {
        // Anything with a scheme is read from the network; the rest are assets under folder.
        if (path.contains("://")) {
            return new URL(path).openStream();
        }
        if (appContext == null) {
            // appContext is set only by Builder and PlaylistStorage.load; before either, asset
            // entries fail here and assemble skips them.
            throw new FileNotFoundException(path);
        }
        return appContext.getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + path : path);
    }

    /**
     * Adds the tracks an M3U file lists. Relative entries are next to the M3U file, and an
     * "#EXTINF:seconds,Artist - Title" line names the track after it.
     */
    private void addM3uTracks(String path, String description) throws IOException {
        // Keeps the trailing slash: "music/list.m3u" gives "music/"; a path without a slash gives
        // "".
        String base = path.substring(0, path.lastIndexOf('/') + 1);
        BufferedReader reader = new BufferedReader(new InputStreamReader(open(path), "UTF-8"));
        try {
            String info = null;
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    info = line.substring(line.indexOf(',') + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    // Relative entries of a remote M3U get its URL base, so they are remote too.
                    String url = line.contains("://") ? line : base + line;
                    // The title defaults to the file name after the last slash.
                    AudioItem item = new AudioItem(url, url.substring(url.lastIndexOf('/') + 1), description,
                            url.contains("://") ? AudioItem.MediaType.REMOTE : AudioItem.MediaType.ASSET);
                    if (info != null) {
                        int dash = info.indexOf(" - ");
                        // "Artist - Title" splits at the first " - "; a line without one, or
                        // starting with it, is all title and leaves no artist.
                        item.title = dash > 0 ? info.substring(dash + 3) : info;
                        item.artist = dash > 0 ? info.substring(0, dash) : null;
                    }
                    items.add(item);
                    // An #EXTINF line names only the entry right after it.
                    info = null;
                }
            }
        } finally {
            reader.close();
        }
    }

    /**
     * Builds a playlist from a source playlist's arrays. The playlist managers create one for
     * each expansion, and can cancel it while it reads the M3U files.
     */
    public static class PlaylistExpander extends Playlist {
        private enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * Volatile, so a cancel from another thread stops the loop in assemble.
         */
        private volatile State state = State.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Appends tracks from four parallel arrays to the ones the expander holds.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Each call appends, so repeated calls build one longer list.
            this.fileNames = concat(this.fileNames, files);
            this.titles = concat(this.titles, titles);
            this.descriptions = concat(this.descriptions, descriptions);
            this.trackTypes = concat(this.trackTypes, types);
            return this;
        }

        /**
         * The playlist, or null when it was cancelled or holds no track.
         */
        public Playlist build() {
            Playlist playlist = assemble();
            // A cancelled or empty result gives null, even when some tracks were read.
            return playlist.size() > 0 && !isCancelled() ? playlist : null;
        }

        Playlist assemble() {
            state = State.RUNNING;
            Playlist playlist = new Playlist();
            // Arrays and other references are shared with the expander, not copied.
            copyFields(this, playlist);
            if (playlist.id == null) {
                // Without an id the name becomes the id, which matches compares.
                playlist.id = name;
            }
            int count = fileNames != null ? fileNames.length : 0;
            // A cancel stops before the next entry; tracks already read stay in the playlist.
            for (int i = 0; i < count && !isCancelled(); ++i) {
                String file = fileNames[i];
                String type = at(trackTypes, i);
                if (expansion == Expansion.AUTOMATIC && isExpandable(type, file)) {
                    try {
                        playlist.addM3uTracks(file, at(descriptions, i));
                    } catch (IOException e) {
                        // A missing or unreadable M3U is logged and skipped; the other tracks are
                        // still added.
                        Log.w(TAG, "Cannot expand " + file, e);
                    }
                } else {
                    // An unknown or missing type plays as an asset.
                    AudioItem.MediaType mediaType = AudioItem.MediaType.fromWord(type);
                    playlist.items.add(new AudioItem(file, at(titles, i), at(descriptions, i),
                            mediaType != null ? mediaType : AudioItem.MediaType.ASSET));
                }
            }
            // Keeps a CANCELLED set meanwhile instead of overwriting it.
            if (state == State.RUNNING) {
                state = State.FINISHED;
            }
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isFinished() {
            return state == State.FINISHED;
        }
    }

    /**
     * Builds a screen's playlist from its resource arrays. Without tracks it builds an empty
     * playlist that the screen hands to its manager for expansion.
     */
    public static class Builder extends PlaylistExpander {
        public Builder(Context context) {
            super(null, null);
            // Gives open its context for asset M3U files.
            appContext = context.getApplicationContext();
        }

        public Builder withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
            return this;
        }

        @Override
        public Playlist build() {
            // Unlike PlaylistExpander.build, an empty playlist is returned, not null.
            return assemble();
        }
    }

    /**
     * Copies the persistent fields: the public, non-static, non-transient ones.
     */
    private static void copyFields(Playlist from, Playlist to) {
        try {
            for (Field field : persistentFields()) {
                // Only public fields: items and currentIndex are private and are not copied.
                field.set(to, field.get(from));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Field> persistentFields() {
        List<Field> fields = new ArrayList<Field>();
        for (Field field : Playlist.class.getFields()) {
            // Excludes playerState, which is transient.
            if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * Reads and writes a playlist as JSON in the app's files. state tells a running load or save
     * apart, and a playlist manager sets it to CANCELLED to stop one.
     */
    public static class PlaylistStorage {
        public enum StorageState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile, so a CANCELLED set by a manager on another thread is seen.
         */
        public volatile StorageState state = StorageState.IDLE;
        /** Time the loaded file was written, in milliseconds since the epoch. */
        public long lastModified;
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistStorage() {
            this(null);
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == StorageState.FAILED;
        }

        public boolean isLoading() {
            return state == StorageState.LOADING;
        }

        public boolean isSaving() {
            return state == StorageState.SAVING;
        }

        private void finish(StorageState from, StorageState to) {
            // Moves on only from the expected state, so a CANCELLED set meanwhile stays.
            if (state == from) {
                state = to;
            }
        }

        public void load(Context context, String fileName) throws IOException {
            // Lets asset M3U files be opened for playlists expanded after a load.
            appContext = context.getApplicationContext();
            state = StorageState.LOADING;
            // 0 when the file does not exist; openFileInput then fails and state becomes FAILED.
            lastModified = context.getFileStreamPath(fileName).lastModified();
            StringBuilder text = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
                try {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        // readLine drops line ends; '\n' puts them back so the text parses as
                        // written.
                        text.append(line).append('\n');
                    }
                } finally {
                    reader.close();
                }
                json = new JSONObject(text.toString());
            } catch (JSONException e) {
                state = StorageState.FAILED;
                throw new IOException("Not a playlist file: " + fileName, e);
            } catch (IOException e) {
                state = StorageState.FAILED;
                throw e;
            }
            finish(StorageState.LOADING, StorageState.LOADED);
        }

        /**
         * Needs a successful load first, since it reads the JSON that load parsed.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            Playlist result = new Playlist();
            try {
                for (Field field : persistentFields()) {
                    // isNull is also true for missing keys, so absent fields keep their defaults.
                    if (!json.isNull(field.getName())) {
                        field.set(result, fromJson(field.getType(), json.get(field.getName())));
                    }
                }
                // "tracks" is required, and each track's "url" and "type"; type must be a
                // MediaType name.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); ++i) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("url"), text(track, "title"),
                            text(track, "description"), AudioItem.MediaType.valueOf(track.getString("type")));
                    item.artist = text(track, "artist");
                    item.album = text(track, "album");
                    item.year = text(track, "year");
                    result.items.add(item);
                }
                // A missing or out-of-range index leaves no current track.
                result.setCurrentIndex(json.optInt("currentIndex", -1));
            } catch (JSONException | IllegalArgumentException | IllegalAccessException e) {
                state = StorageState.FAILED;
                throw new IOException("Broken playlist file", e);
            }
            return result;
        }

        /**
         * Needs the playlist given to the constructor.
         */
        public void save(Context context, String fileName) throws IOException {
            state = StorageState.SAVING;
            JSONObject out = new JSONObject();
            try {
                for (Field field : persistentFields()) {
                    // org.json drops keys put with null, so null fields are absent from the file
                    // and read back as defaults.
                    out.put(field.getName(), toJson(field.get(playlist)));
                }
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.mediaType.name()));
                }
                out.put("tracks", tracks).put("currentIndex", playlist.currentIndex);
            } catch (JSONException | IllegalAccessException e) {
                state = StorageState.FAILED;
                throw new IOException("Cannot write the playlist", e);
            }
            // Opened only after the JSON is built, so a failure above leaves the old file
            // untouched; MODE_PRIVATE replaces its content.
            OutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                stream.write(out.toString().getBytes("UTF-8"));
            } finally {
                stream.close();
            }
            finish(StorageState.SAVING, StorageState.SAVED);
        }

        private static String text(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }

        private static Object toJson(Object value) {
            if (value instanceof String[]) {
                return new JSONArray(Arrays.asList((String[]) value));
            }
            // Enums are stored by name; fromJson turns the names back.
            return value instanceof Enum ? ((Enum<?>) value).name() : value;
        }

        @SuppressWarnings({ "unchecked", "rawtypes" })
        private static Object fromJson(Class<?> type, Object value) throws JSONException {
            if (type == String[].class) {
                JSONArray array = (JSONArray) value;
                String[] values = new String[array.length()];
                for (int i = 0; i < values.length; ++i) {
                    values[i] = array.getString(i);
                }
                return values;
            }
            // An unknown enum name throws IllegalArgumentException, which readPlaylist reports as
            // a broken file. Other types are kept as JSON gives them.
            return type.isEnum() ? Enum.valueOf((Class<Enum>) type, (String) value) : value;
        }
    }
}
