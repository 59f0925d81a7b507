/*
 * Keeps a playlist's tracks, its current index and the order they play in, and steps through them
 * under the shuffle and repeat modes. A playlist is made by Builder, either directly or through
 * Expander, which fills artist, album and year of cacheable tracks from their metadata, or read
 * back from the JSON that PlaylistFile saves. next and previous turn currentIndex into a position
 * in the play order with getPosition and back with getIndexAt, so the same stepping works for
 * sequential and shuffled order. AudioService keeps an instance and writes its current index,
 * modes and playerState.
 */
package com.music.ammyvirksongs;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

/**
 * The tracks of an audio activity, the current track and the order they play in.
 */
public class Playlist {

    enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    enum LoadMode {
        AUTOMATIC
    }

    /**
     * Why the playlist moves on: a user's action, or the end of a track.
     */
    enum AdvanceReason {
        MANUAL, AUTOMATIC
    }

    /**
     * Created lazily by init and shared by every shuffle.
     */
    private static Random random;

    /**
     * Compared by isSameAs; Builder falls back to the name when no id is set.
     */
    String id;
    String name;
    Builder.Source source;
    String folder;
    String description;
    int version;
    ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of item indices; null until the first shuffle, and rebuilt by getPosition
     * whenever its size no longer matches the items.
     */
    ArrayList<Integer> shuffleOrder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.State playerState = AudioService.State.Stopped;
    String settings;
    String extras;
    String metadata;
    String options;

    /**
     * -1 means no current track; setCurrentIndex does not check the range, so getCurrentItem
     * returns null for an index outside it.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Reads a playlist from the data of a loaded playlist file.
     */
    Playlist(PlaylistFile file, Context context) throws IOException {
        // Keys match those written by PlaylistFile.save; required fields use get methods, which
        // throw on a missing key, while optional ones fall back to null.
        try {
            JSONObject data = file.data;
            id = data.getString("id");
            name = data.getString("name");
            folder = data.getString("folder");
            currentIndex = data.getInt("current");
            JSONArray array = data.getJSONArray("items");
            for (int i = 0; i < array.length(); ++i) {
                JSONObject json = array.getJSONObject(i);
                AudioItem item = new AudioItem(json.getString("url"), json.optString("title", null),
                        json.optString("description", null), AudioItem.Type.valueOf(json.getString("type")));
                item.artist = json.optString("artist", null);
                item.album = json.optString("album", null);
                item.year = json.optString("year", null);
                items.add(item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // JSON and type errors both leave as IOException, the same type a failed read throws.
            throw new IOException(e);
        }
    }

    /**
     * Sets up what the shuffling needs.
     */
    static void init() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * @return true if the activity's track list holds a remote file or live stream, whose details are read in the background
     */
    static boolean isExpandable(Context context) {
        // Any type other than ASSET makes the list expandable; an empty array gives false.
        for (String type : context.getResources().getStringArray(R.array.Audio477996_track_types)) {
            if (!AudioItem.Type.ASSET.name().equals(type)) {
                return true;
            }
        }
        return false;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUrl(int index) {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * @return true if both are the same playlist, though possibly built or loaded again
     */
    boolean isSameAs(Playlist playlist) {
        return playlist != null && ObjectUtils.equal(id, playlist.id);
    }

    /**
     * Makes a new random order of all tracks, starting with the current one.
     */
    void shuffle() {
        init();
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); ++i) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder, random);
        // Example: four items with current index 2; a shuffle of [3, 0, 2, 1] loses 2 and gets it
        // back in front, giving [2, 3, 0, 1], so the current track stays first.
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove take out the value, not the element at that position.
            shuffleOrder.remove(Integer.valueOf(currentIndex));
            shuffleOrder.add(0, currentIndex);
        }
    }

    /**
     * Moves to the next track; past the last one only when all tracks repeat.
     * At the end of a track that repeats, it stays on that track.
     *
     * @return false if there is no next track
     */
    boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // At the end of a repeating track the index stays put and true tells the service to play
        // it again; a MANUAL step still moves on.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track the position is -1, so the step lands on the first track of the
        // play order.
        int position = getPosition();
        // Example: three items, sequential, current 2: position 3 is past the end, so ALL_TRACKS
        // wraps to 0 and OFF returns false.
        if (position + 1 < items.size()) {
            position++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            position = 0;
        } else {
            return false;
        }
        currentIndex = getIndexAt(position);
        return true;
    }

    /**
     * Moves to the previous track; before the first one only when all tracks repeat.
     *
     * @return false if there is no previous track
     */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = getPosition();
        // Before the first track, ALL_TRACKS wraps to the last, a missing current track (-1) goes
        // to the first, and otherwise there is no previous track.
        if (position > 0) {
            position--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            position = items.size() - 1;
        } else if (position < 0) {
            position = 0;
        } else {
            return false;
        }
        currentIndex = getIndexAt(position);
        return true;
    }

    /**
     * @return the place of the current track in the play order, or -1
     */
    private int getPosition() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Building the order here also puts the current track first in it.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            // -1 when the current index is not in the order, as when it is -1.
            return shuffleOrder.indexOf(currentIndex);
        }
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    private int getIndexAt(int position) {
        // In shuffle mode this reads the order that getPosition just made sure exists.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? shuffleOrder.get(position) : position;
    }

    static class Builder {

        enum Source {
            RESOURCES
        }

        String id;
        String name;
        Source source;
        LoadMode loadMode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClass;
        String settings;
        String extras;
        String metadata;
        String options;
        private final ArrayList<AudioItem> items = new ArrayList<>();

        Builder(Context context) {
        }

        Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The arrays are parallel and files sets the count, so the others must be at least as
            // long; an unknown type name throws IllegalArgumentException.
            for (int i = 0; i < files.length; ++i) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
            }
            return this;
        }

        /**
         * The playlist's id is its name unless set; its assets are in the folder its name starts with.
         */
        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = (id != null) ? id : name;
            playlist.name = name;
            // The folder is the name up to its last slash: "music/list" gives "music", and a name
            // without a slash gives an empty folder; name must be set.
            playlist.folder = name.substring(0, Math.max(0, name.lastIndexOf('/')));
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.settings = settings;
            playlist.extras = extras;
            playlist.metadata = metadata;
            playlist.options = options;
            // The builder's AudioItem objects themselves go into the playlist.
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist file in the app's files folder.
     */
    static class PlaylistFile {

        enum State {
            PENDING, RUNNING, CANCELLED, FAILED, DONE
        }

        /**
         * volatile so a state set on another thread, such as CANCELLED, is seen by load.
         */
        volatile State state = State.PENDING;
        long timestamp;
        JSONObject data;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * @throws java.io.FileNotFoundException if there is no such file
         */
        void load(Context context, String filename) throws IOException {
            // If the state turns CANCELLED while reading, the text is not parsed and data is left
            // unset; bad JSON or a missing timestamp sets FAILED and throws IOException.
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                String text = new String(CacheUtils.readBytes(in, 0), "UTF-8");
                if (!isCancelled()) {
                    data = new JSONObject(text);
                    timestamp = data.getLong("timestamp");
                    state = State.DONE;
                }
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // MODE_PRIVATE replaces any earlier file of that name; the playlist given to the
            // constructor is required.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                // The timestamp is the save time in milliseconds, and "current" restores the
                // current index when the file is read back.
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
                        .put("current", playlist.getCurrentIndex()).put("items", array);
                out.write(json.toString().getBytes("UTF-8"));
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the track lists, reading the details of each remote file.
     */
    static class Expander {

        enum State {
            PENDING, RUNNING, CANCELLED, DONE
        }

        volatile State state = State.PENDING;
        String settings;
        String extras;
        String metadata;
        String options;
        private final String id;
        private final String name;

        Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel made before the call is kept, so the state stays CANCELLED.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            Builder builder = new Builder(null);
            builder.id = id;
            builder.name = name;
            builder.source = Builder.Source.RESOURCES;
            builder.settings = settings;
            builder.extras = extras;
            builder.metadata = metadata;
            builder.options = options;
            builder.setTracks(files, titles, descriptions, types);
            for (AudioItem item : builder.items) {
                // Cancellation is checked before each item; the builder then comes back with all
                // tracks, but details only for those already visited.
                if (isCancelled()) {
                    return builder;
                }
                // Only cacheable items have their metadata read; others keep the details they were
                // built with.
                if (item.isCacheable()) {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(item.url, new HashMap<String, String>());
                        TrackInfo info = TrackInfo.read(retriever);
                        item.artist = info.artist;
                        item.album = info.album;
                        item.year = info.year;
                    } catch (RuntimeException | IOException e) {
                        // The file's details stay unknown
                        try {
                            // On failure the item keeps its details, and the retriever is
                            // released.
                            retriever.release();
                        } catch (IOException releaseException) {
                        }
                    }
                }
            }
            // DONE is reached only after every item was visited without a cancel.
            state = State.DONE;
            return builder;
        }
    }
}
