/*
 * Keeps an ordered list of tracks with a current index, an optional shuffled playing order, and
 * repeat and shuffle modes that decide how next and previous move. PlaylistBuilder gathers tracks
 * from resource arrays, or by fetching podcast feeds on a worker thread, and then copies its
 * fields into a new Playlist in build. PlaylistLoader turns a Playlist into JSON in a file and
 * back. Both helpers keep a volatile state so another thread can cancel them between steps, and a
 * cancelled or failed run yields no playlist. The current index is always -1 or a valid track
 * index, because every assignment goes through setCurrentIndex.
 */
package com.syrilor.myapp;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of audio tracks with its repeat and shuffle modes and a current track.
 * Built from a screen's resource arrays by {@link PlaylistBuilder}, stored as JSON by
 * {@link PlaylistLoader}.
 */
public class Playlist {

    /**
     * OFF stops after the last track completes, ONE_TRACK replays the current track when it
     * completes, and ALL_TRACKS wraps from the last track to the first; see moveToNext.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * SHUFFLE takes effect only while order has one entry per track; otherwise getIndexInOrder
     * falls back to list order.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Held by the builder only; build does not copy it into the playlist.
     */
    public enum PlaylistLoadMode { AUTOMATIC }

    /**
     * MANUAL is a user's next, which always finds a track; COMPLETED is the end of a track, which
     * follows the repeat mode.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * id and ownerClassName together identify a logical playlist in isSameAs.
     */
    public String id;
    public String name;
    /**
     * Set only by fromJson; the builder has no folder field, so a built list starts with null.
     */
    public String folder;
    public String ownerClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    // Metadata the playlist managers carry over from the list they expand.
    public String author, description, category, artwork, cacheFile, source, type, settings, metadata,
            version, language;
    /**
     * Carried unchanged through build and the JSON file; nothing in this class interprets them.
     */
    public long timestamp, expiry, created;
    public int flag;

    /**
     * Only build and fromJson fill this list, before the playlist is handed out, and no method
     * adds or removes tracks later, so the current index and order stay in range.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Playing order while shuffled: order[position] is a track index. */
    private int[] order;
    /**
     * -1 means no current track.
     */
    private int currentIndex = -1;

    /**
     * A list is expandable when one of its entries is a podcast feed; the playlist managers then
     * fetch it. The files array is not needed to decide.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // Stops at the first podcast entry; an empty types array gives false.
        for (String type : context.getResources().getStringArray(typesArrayRes)) {
            if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a loaded list is matched with the service's list. Nothing needs preparing.
     */
    public static void prepareSync() {
    }

    public int size() {
        return items.size();
    }

    /**
     * The same logical playlist: same id and owner class.
     */
    public boolean isSameAs(Playlist other) {
        // eq treats two nulls as equal, so two lists with neither id nor owner class count as the
        // same.
        return other != null && eq(id, other.id) && eq(ownerClassName, other.ownerClassName);
    }

    /**
     * The very same list object, so its current index is already shared.
     */
    public boolean matches(Playlist other) {
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        // Arrays.equals is true when both orders are null, so two unshuffled lists have the same
        // order; the tracks themselves are not compared.
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * Builds a random permutation of 0..size-1; for three tracks order might become [2, 0, 1],
     * meaning position 0 plays track 2. The current index is left as it is.
     */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes);
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index clears the current track instead of throwing; for example 5 on a
        // three-track list gives -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        // Null when there is no current track.
        return getItem(currentIndex);
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check stops a caller's -1 from matching while nothing is current.
        return index != -1 && index == currentIndex;
    }

    public String getTrackKey(int index) {
        AudioItem item = getItem(index);
        // The track's url serves as its key; null for an invalid index.
        return item != null ? item.url : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /**
     * The first match wins when urls repeat, and eq lets a null url match a track whose url is
     * null.
     */
    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (eq(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The track at a position of the playing order: the shuffled order while shuffling.
     */
    public int getIndexInOrder(int position) {
        // A missing or mismatched order, for example a shuffled list loaded without an order
        // array, makes playback follow list order. The position must lie in 0..size-1.
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size();
        return shuffled ? order[position] : position;
    }

    /**
     * Inverse of getIndexInOrder by linear search; -1 for an index not in the order, including -1
     * itself.
     */
    private int getPositionInOrder(int index) {
        for (int position = 0; position < items.size(); position++) {
            if (getIndexInOrder(position) == index) {
                return position;
            }
        }
        return -1;
    }

    public void moveToPrevious() {
        if (items.isEmpty()) {
            return;
        }
        // With no current track the position becomes -1 - 1 = -2, so, as from position 0, the move
        // wraps to the last track in playing order.
        int position = getPositionInOrder(currentIndex) - 1;
        setCurrentIndex(getIndexInOrder(position < 0 ? items.size() - 1 : position));
    }

    /**
     * Moves to the next track in playing order and returns true, or returns false when a
     * completed track has no successor: the last track with repeat off, or no track at all.
     * Repeating one track stays on it; repeating all, or a manual move, wraps to the first.
     */
    public boolean moveToNext(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            // Repeat-one on completion keeps the same index and only reports whether there is a
            // track to replay.
            return currentIndex != -1;
        }
        // With no current track this gives -1 + 1 = 0, so the first track in playing order becomes
        // current.
        int position = getPositionInOrder(currentIndex) + 1;
        if (position >= items.size()) {
            // Example: four tracks, current at position 3, so position 4 is past the end; a
            // completed track with repeat OFF or ONE_TRACK-free settings returns false and keeps
            // the index, while a MANUAL move or ALL_TRACKS wraps to position 0.
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        setCurrentIndex(getIndexInOrder(position));
        return true;
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Missing entries of a shorter parallel array read as empty strings, so the files array alone
     * decides the track count; 3 files and 2 titles give the third track an empty title.
     */
    private static String text(String[] values, int index) {
        return values != null && index < values.length ? values[index] : "";
    }

    /**
     * Collects tracks and playlist fields, and build copies them into a new Playlist. state goes
     * from PENDING to RUNNING to DONE, or to CANCELLED through cancel from any thread.
     */
    public static class PlaylistBuilder {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String id;
        public String name;
        public String ownerClassName;
        public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
        public String author, description, category, artwork, cacheFile, source, type, settings, metadata,
                version, language;
        public long timestamp, expiry, created;
        public int flag;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * volatile so a cancel from another thread is seen by the loop in the expanding addTracks.
         */
        private volatile State state = State.PENDING;
        /**
         * Set when a feed cannot be read; build then returns null even if other entries succeeded.
         */
        private boolean failed;

        /**
         * Stores nothing; id and name stay null until set through the public fields.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track per entry of four parallel string arrays, files first.
         */
        public PlaylistBuilder addTracks(Context context, int filesArrayRes, int titlesArrayRes,
                                         int descriptionsArrayRes, int typesArrayRes) {
            // Runs synchronously without touching state and fetches nothing, so a podcast entry
            // becomes one PODCAST track holding the feed url.
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesArrayRes);
            String[] titles = resources.getStringArray(titlesArrayRes);
            String[] descriptions = resources.getStringArray(descriptionsArrayRes);
            String[] types = resources.getStringArray(typesArrayRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(text(titles, i), text(descriptions, i), files[i],
                        AudioItem.TrackType.parse(text(types, i))));
            }
            return this;
        }

        /**
         * The expansion, on a worker thread: each podcast entry's feed is fetched and each of its
         * episodes with an audio enclosure becomes a url track; every other entry is one track as
         * it is. A cancel stops it between entries; a feed that cannot be read leaves no list.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A builder cancelled before it starts adds nothing and stays CANCELLED.
            if (state == State.CANCELLED) {
                return this;
            }
            state = State.RUNNING;
            // Tracks collect in a local list and join items only after every entry succeeded, so
            // one unreadable feed adds nothing at all.
            List<AudioItem> added = new ArrayList<AudioItem>();
            try {
                // The cancel check runs between entries; a feed already downloading runs to its
                // end or its timeout.
                for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                    AudioItem.TrackType trackType = AudioItem.TrackType.parse(text(types, i));
                    if (trackType == AudioItem.TrackType.PODCAST) {
                        readFeed(files[i], added);
                    } else {
                        added.add(new AudioItem(text(titles, i), text(descriptions, i), files[i], trackType));
                    }
                }
                // Also reached after a cancel with the entries read so far, but build returns null
                // for a cancelled builder.
                items.addAll(added);
            } catch (IOException e) {
                e.printStackTrace();
                // The error is only recorded here; callers learn of it through build returning
                // null.
                failed = true;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                failed = true;
            }
            // A cancel that arrived during the run stays CANCELLED rather than being overwritten.
            // A failed run also ends as DONE; failed is what makes build return null.
            if (state != State.CANCELLED) {
                state = State.DONE;
            }
            return this;
        }

        /**
         * Streams an RSS document through a pull parser. Each item element starts a URL track
         * whose title and description come from its children, kept at the item's end tag only if
         * an audio enclosure url was seen. Elements outside items fill the builder's own name,
         * description, language, author, category and artwork, which build copies over.
         */
        private void readFeed(String feedUrl, List<AudioItem> added) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            // 15 seconds each for connecting and reading; a timeout surfaces as an IOException and
            // fails the whole expansion.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // With namespace processing off, prefixed names such as itunes:image arrive as
                // literal tag text, which the string tests below rely on.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser detect it from the document.
                parser.setInput(in, null);
                AudioItem episode = null;
                String enclosure = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // Null for text events, so none of the tag tests match them.
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(tag)) {
                            // Starting an item also drops any enclosure seen for the previous one.
                            episode = new AudioItem("", "", "", AudioItem.TrackType.URL);
                            enclosure = null;
                        } else if ("enclosure".equals(tag) && episode != null) {
                            String mime = parser.getAttributeValue(null, "type");
                            // An enclosure without a type is accepted; one with a non-audio type
                            // such as video/mp4 is ignored and leaves any earlier audio enclosure
                            // of the item in place.
                            if (mime == null || mime.startsWith("audio/")) {
                                enclosure = parser.getAttributeValue(null, "url");
                            }
                        } else if ("itunes:image".equals(tag) && episode == null) {
                            artwork = parser.getAttributeValue(null, "href");
                        } else if (episode != null) {
                            if ("title".equals(tag)) {
                                episode.title = parser.nextText();
                            } else if ("description".equals(tag)) {
                                episode.description = parser.nextText();
                            }
                        } else if ("title".equals(tag) && parser.getDepth() == 3) {
                            name = parser.nextText();
                        } else if ("description".equals(tag)) {
                            description = parser.nextText();
                        } else if ("language".equals(tag)) {
                            language = parser.nextText();
                        } else if ("itunes:author".equals(tag) || "managingEditor".equals(tag)) {
                            author = parser.nextText();
                        } else if ("category".equals(tag)) {
                            String text = parser.nextText();
                            // An empty category keeps the earlier value; with several categories
                            // the last non-empty one wins.
                            category = text.length() > 0 ? text : category;
                        } else if ("url".equals(tag)) {
                            // A url element outside items, such as the one inside a channel image,
                            // sets artwork; whichever of it and itunes:image comes later wins.
                            artwork = parser.nextText();
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag) && episode != null) {
                        // Items without an audio enclosure are dropped; either way episode is
                        // cleared so later channel-level tags fill playlist fields again.
                        if (enclosure != null && enclosure.length() > 0) {
                            episode.url = enclosure;
                            added.add(episode);
                        }
                        episode = null;
                    }
                }
            } finally {
                // Runs on success and on every exception.
                connection.disconnect();
            }
        }

        /**
         * Null after any feed failure or a cancel; otherwise a new Playlist with its own list
         * holding the same track objects. SHUFFLE gets a fresh random order here, and the current
         * index starts at -1.
         */
        public Playlist build() {
            if (failed || state == State.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.playerState = playerState;
            playlist.author = author;
            playlist.description = description;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.cacheFile = cacheFile;
            playlist.source = source;
            playlist.type = type;
            playlist.settings = settings;
            playlist.metadata = metadata;
            playlist.version = version;
            playlist.language = language;
            playlist.timestamp = timestamp;
            playlist.expiry = expiry;
            playlist.created = created;
            playlist.flag = flag;
            playlist.items.addAll(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Callable from any thread at any time; the expanding addTracks returns at once on a
         * cancelled builder, and build then returns null.
         */
        public void cancel() {
            state = State.CANCELLED;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's files directory.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile so another thread can set CANCELLED while a load runs.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the file was saved, in ms. */
        public long timestamp;
        /**
         * Given to the constructor for saving, or replaced by a completed load; null before
         * either.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /**
         * @throws FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            // A cancel before starting leaves the file unread.
            if (state == LoadState.CANCELLED) {
                return;
            }
            state = LoadState.RUNNING;
            // getFileStreamPath resolves the name inside the app's private files directory.
            File file = context.getFileStreamPath(filename);
            StringBuilder text = new StringBuilder();
            Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            try {
                char[] buffer = new char[4096];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n = reader.read(buffer); n > 0; n = reader.read(buffer)) {
                    text.append(buffer, 0, n);
                }
            } finally {
                reader.close();
            }
            // Taken after reading, in ms since the epoch.
            timestamp = file.lastModified();
            try {
                Playlist read = fromJson(new JSONObject(text.toString()));
                // A cancel during reading or parsing discards the result: playlist keeps its old
                // value and state stays CANCELLED.
                if (state != LoadState.CANCELLED) {
                    playlist = read;
                    state = LoadState.DONE;
                }
            } catch (JSONException e) {
                state = LoadState.FAILED;
                // JSON errors are rethrown as IOException so callers handle one exception type,
                // with FAILED marking a parse failure.
                throw new IOException("Unreadable playlist " + filename, e);
            }
        }

        /**
         * The context is unused; returns the held playlist itself, not a copy.
         */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        /**
         * Unlike load, this ignores an earlier cancel. The JSON is built before the file is
         * opened, so a JSON error leaves the existing file untouched.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                String json = toJson(playlist).toString();
                // FileOutputStream replaces any existing content.
                Writer writer = new OutputStreamWriter(new FileOutputStream(context.getFileStreamPath(filename)), "UTF-8");
                try {
                    writer.write(json);
                } finally {
                    writer.close();
                }
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Cannot write playlist " + filename, e);
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            // In org.json, put with a null value removes the key, so null string fields are absent
            // from the file and fromJson reads them back as null.
            json.put("id", p.id).put("name", p.name).put("folder", p.folder).put("ownerClassName", p.ownerClassName)
                    .put("repeatMode", p.repeatMode.name()).put("shuffleMode", p.shuffleMode.name())
                    .put("playerState", p.playerState.name()).put("currentIndex", p.currentIndex)
                    .put("author", p.author).put("description", p.description).put("category", p.category)
                    .put("artwork", p.artwork).put("cacheFile", p.cacheFile).put("source", p.source)
                    .put("type", p.type).put("settings", p.settings).put("metadata", p.metadata)
                    .put("version", p.version).put("language", p.language).put("timestamp", p.timestamp)
                    .put("expiry", p.expiry).put("created", p.created).put("flag", p.flag);
            if (p.order != null) {
                // Only a shuffled order is written; fromJson restores it as is rather than
                // reshuffling.
                json.put("order", new JSONArray(p.order));
            }
            // Tracks keep list order, which the saved currentIndex and order entries refer to.
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                        .put("url", item.url).put("type", item.type.name()).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year));
            }
            return json.put("tracks", tracks);
        }

        /**
         * repeatMode, shuffleMode, playerState and tracks, and each track's url and type, are
         * required, and a missing one throws JSONException; the other keys fall back to null, 0
         * or, for track titles and descriptions, an empty string.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.folder = json.optString("folder", null);
            p.ownerClassName = json.optString("ownerClassName", null);
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
            p.author = json.optString("author", null);
            p.description = json.optString("description", null);
            p.category = json.optString("category", null);
            p.artwork = json.optString("artwork", null);
            p.cacheFile = json.optString("cacheFile", null);
            p.source = json.optString("source", null);
            p.type = json.optString("type", null);
            p.settings = json.optString("settings", null);
            p.metadata = json.optString("metadata", null);
            p.version = json.optString("version", null);
            p.language = json.optString("language", null);
            p.timestamp = json.optLong("timestamp");
            p.expiry = json.optLong("expiry");
            p.created = json.optLong("created");
            p.flag = json.optInt("flag");
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.optString("title"), track.optString("description"),
                        track.getString("url"), AudioItem.TrackType.valueOf(track.getString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                p.items.add(item);
            }
            // An order whose length differs from the tracks is kept, but getIndexInOrder then
            // ignores it and plays in list order.
            JSONArray order = json.optJSONArray("order");
            if (order != null) {
                p.order = new int[order.length()];
                for (int i = 0; i < p.order.length; i++) {
                    p.order[i] = order.getInt(i);
                }
            }
            // Set last, once the tracks exist, because setCurrentIndex checks against them; a
            // missing index, or one beyond the tracks, becomes -1.
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            return p;
        }
    }
}
