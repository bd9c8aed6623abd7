package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Android's media provider (MediaStore, authority "media"), which Robolectric does not
 * have. It serves the audio URIs the app uses from an in-memory SQLite database: audio media,
 * albums, artists and their albums, genres and their members, playlists and their members
 * (including "?move=true" moves) and album art. Selections, sort orders and projections are passed
 * to SQLite as the caller wrote them. {@link #scan(File)} fills it from real audio files, reading
 * their tags with jaudiotagger as the device's media scanner does.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String AUDIO_COLUMNS = "_data, _display_name, title, artist, artist_id, "
            + "album, album_id, genre_id, track, year, duration, date_added, mime_type, is_music, "
            + "is_ringtone";

    private static final String[] SCHEMA = {
            "CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, "
                    + "_display_name TEXT, title TEXT, artist TEXT, artist_id INTEGER, album TEXT, "
                    + "album_id INTEGER, genre_id INTEGER, track INTEGER, year INTEGER, "
                    + "duration INTEGER, date_added INTEGER, mime_type TEXT, "
                    + "is_music INTEGER DEFAULT 1, is_ringtone INTEGER DEFAULT 0)",
            // One id per artist, album or genre name, kept while the provider lives.
            "CREATE TABLE names (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, name TEXT, "
                    + "UNIQUE (kind, name))",
            "CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, "
                    + "date_added INTEGER)",
            "CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)",
            "CREATE VIEW albums AS SELECT album_id AS _id, album, artist, artist_id, "
                    + "COUNT(*) AS numsongs FROM audio WHERE is_music != 0 GROUP BY album_id",
            "CREATE VIEW artists AS SELECT artist_id AS _id, artist, "
                    + "COUNT(*) AS number_of_tracks, COUNT(DISTINCT album_id) AS number_of_albums "
                    + "FROM audio WHERE is_music != 0 GROUP BY artist_id",
            "CREATE VIEW genres AS SELECT _id, name FROM names WHERE kind = 'genre' "
                    + "AND _id IN (SELECT genre_id FROM audio)",
            "CREATE VIEW members AS SELECT m._id AS _id, m.playlist_id AS playlist_id, "
                    + "m.audio_id AS audio_id, m.play_order AS play_order, a."
                    + AUDIO_COLUMNS.replace(", ", ", a.")
                    + " FROM playlist_members m JOIN audio a ON a._id = m.audio_id"
    };

    private static final int MEDIA = 1, MEDIA_ID = 2, MEDIA_ART = 3, ALBUMS = 4, ARTISTS = 5,
            ARTIST_ALBUMS = 6, GENRES = 7, GENRE_MEMBERS = 8, PLAYLISTS = 9, PLAYLIST_ID = 10,
            MEMBERS = 11, MEMBER_ID = 12, ALBUM_ART = 13;
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The first segment is the volume ("external").
        matcher.addURI("media", "*/audio/media", MEDIA);
        matcher.addURI("media", "*/audio/media/#", MEDIA_ID);
        matcher.addURI("media", "*/audio/media/#/albumart", MEDIA_ART);
        matcher.addURI("media", "*/audio/albums", ALBUMS);
        matcher.addURI("media", "*/audio/artists", ARTISTS);
        matcher.addURI("media", "*/audio/artists/#/albums", ARTIST_ALBUMS);
        matcher.addURI("media", "*/audio/genres", GENRES);
        matcher.addURI("media", "*/audio/genres/#/members", GENRE_MEMBERS);
        matcher.addURI("media", "*/audio/playlists", PLAYLISTS);
        matcher.addURI("media", "*/audio/playlists/#", PLAYLIST_ID);
        matcher.addURI("media", "*/audio/playlists/#/members", MEMBERS);
        matcher.addURI("media", "*/audio/playlists/#/members/#", MEMBER_ID);
        matcher.addURI("media", "*/audio/albumart/#", ALBUM_ART);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String sql : SCHEMA) {
            db.execSQL(sql);
        }
        return true;
    }

    /** A song's mime type (RingtoneManager checks it); null for the other uris. */
    @Override
    public String getType(Uri uri) {
        if (matcher.match(uri) != MEDIA_ID) {
            return null;
        }
        Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null);
        String type = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return type;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String[] target = target(uri);
        Cursor cursor = db.query(target[0], projection, where(selection, target[1]),
                args(selectionArgs, target[1], uri), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values = new ContentValues(values);
        String table;
        switch (matcher.match(uri)) {
            case PLAYLISTS:
                table = "playlists";
                values.put("date_added", System.currentTimeMillis() / 1000);
                break;
            case MEMBERS:
                table = "playlist_members";
                values.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
                break;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = db.insert(table, null, values);
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * Updates rows; playlists/<id>/members/<from>?move=true (Playlists.Members.moveItem) moves a
     * member to the position given as play_order.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        if (matcher.match(uri) == MEMBER_ID && "true".equals(uri.getQueryParameter("move"))) {
            count = move(uri.getPathSegments().get(3),
                    Integer.parseInt(uri.getPathSegments().get(5)), values.getAsInteger("play_order"));
        } else {
            String[] target = target(uri);
            count = db.update(table(target), values, where(selection, target[1]),
                    args(selectionArgs, target[1], uri));
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] target = target(uri);
        int count = db.delete(table(target), where(selection, target[1]),
                args(selectionArgs, target[1], uri));
        // Members of removed songs and playlists go with them.
        db.execSQL("DELETE FROM playlist_members WHERE audio_id NOT IN (SELECT _id FROM audio) "
                + "OR playlist_id NOT IN (SELECT _id FROM playlists)");
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /**
     * Opens a song's file (media/<id>) or the artwork embedded in a song (media/<id>/albumart) or
     * in the first song of an album (albumart/<album id>).
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = matcher.match(uri);
        if (match != MEDIA_ID && match != MEDIA_ART && match != ALBUM_ART) {
            throw new FileNotFoundException(uri.toString());
        }
        String id = uri.getPathSegments().get(3);
        String column = match == ALBUM_ART ? "album_id" : "_id";
        String path;
        try {
            path = DatabaseUtils.stringForQuery(db, "SELECT _data FROM audio WHERE " + column
                    + " = ? ORDER BY track, _id LIMIT 1", new String[]{id});
        } catch (RuntimeException e) {
            throw new FileNotFoundException(uri.toString());
        }
        if (match == MEDIA_ID) {
            return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
        }
        Artwork artwork = null;
        try {
            Tag tag = AudioFileIO.read(new File(path)).getTag();
            artwork = tag == null ? null : tag.getFirstArtwork();
        } catch (Exception e) {
            // unreadable: no artwork
        }
        if (artwork == null) {
            throw new FileNotFoundException("No album art in " + path);
        }
        File file = new File(getContext().getCacheDir(), "albumart-" + column + "-" + id);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(artwork.getBinaryData());
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Scans an audio file, or every audio file under a folder, into the audio table as the
     * device's scanner does: a file already there keeps its id and date added and gets its tags
     * read again, a file that no longer exists loses its row, and files that are not audio are
     * skipped. Returns the content uri of each song written, in path order.
     */
    public List<Uri> scan(File fileOrDir) {
        List<Uri> uris = new ArrayList<>();
        File[] children = fileOrDir.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                uris.addAll(scan(child));
            }
            return uris;
        }
        String path = fileOrDir.getAbsolutePath();
        if (!fileOrDir.exists()) {
            delete(Uri.parse("content://media/external/audio/media"), "_data = ?",
                    new String[]{path});
            return uris;
        }
        AudioFile audioFile;
        try {
            audioFile = AudioFileIO.read(fileOrDir);
        } catch (Exception e) {
            return uris;
        }
        Tag tag = audioFile.getTag();
        String name = fileOrDir.getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        // Untagged files are named as the scanner names them: title from the file name,
        // album from the folder name.
        String title = tag(tag, FieldKey.TITLE, name.substring(0, name.lastIndexOf('.')));
        String artist = tag(tag, FieldKey.ARTIST, "<unknown>");
        String album = tag(tag, FieldKey.ALBUM, fileOrDir.getAbsoluteFile().getParentFile().getName());
        String genre = tag(tag, FieldKey.GENRE, null);

        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("_display_name", name);
        values.put("title", title);
        values.put("artist", artist);
        values.put("artist_id", nameId("artist", artist));
        values.put("album", album);
        values.put("album_id", nameId("album", album));
        values.put("genre_id", genre == null ? null : nameId("genre", genre));
        values.put("track", number(tag(tag, FieldKey.TRACK, "")));
        values.put("year", number(tag(tag, FieldKey.YEAR, "")));
        values.put("duration", Math.round(audioFile.getAudioHeader().getPreciseTrackLength() * 1000));
        values.put("mime_type", "audio/" + (extension.equals("mp3") ? "mpeg"
                : extension.equals("m4a") ? "mp4" : extension));
        values.put("is_music", 1);
        if (db.update("audio", values, "_data = ?", new String[]{path}) == 0) {
            values.put("date_added", System.currentTimeMillis() / 1000);
            db.insert("audio", null, values);
        }
        long id = DatabaseUtils.longForQuery(db, "SELECT _id FROM audio WHERE _data = ?",
                new String[]{path});
        Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/media"), id);
        notifyChange(uri);
        uris.add(uri);
        return uris;
    }

    // ############## private function ##################

    /**
     * The table or view a uri reads, and the condition on the id in its path (null if none).
     */
    private static String[] target(Uri uri) {
        switch (matcher.match(uri)) {
            case MEDIA: return new String[]{"audio", null};
            case MEDIA_ID: return new String[]{"audio", "_id = ?"};
            case ALBUMS: return new String[]{"albums", null};
            case ARTISTS: return new String[]{"artists", null};
            case ARTIST_ALBUMS:
                return new String[]{"albums", "_id IN (SELECT album_id FROM audio WHERE artist_id = ?)"};
            case GENRES: return new String[]{"genres", null};
            case GENRE_MEMBERS: return new String[]{"audio", "genre_id = ?"};
            case PLAYLISTS: return new String[]{"playlists", null};
            case PLAYLIST_ID: return new String[]{"playlists", "_id = ?"};
            case MEMBERS: return new String[]{"members", "playlist_id = ?"};
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** The table written for a target: members are written in their own table. */
    private static String table(String[] target) {
        return target[0].equals("members") ? "playlist_members" : target[0];
    }

    /**
     * Moves the member at position from (0 = first in play order) to position to and numbers the
     * playlist's members 1, 2, 3... again. Returns 1 when a member moved.
     */
    private int move(String playlistId, int from, int to) {
        List<Long> ids = new ArrayList<>();
        Cursor cursor = db.query("playlist_members", new String[]{"_id"}, "playlist_id = ?",
                new String[]{playlistId}, null, null, "play_order, _id");
        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(0));
        }
        cursor.close();
        if (from == to || from < 0 || to < 0 || from >= ids.size() || to >= ids.size()) {
            return 0;
        }
        ids.add(to, ids.remove(from));
        ContentValues values = new ContentValues();
        for (int i = 0; i < ids.size(); i++) {
            values.put("play_order", i + 1);
            db.update("playlist_members", values, "_id = ?", new String[]{ids.get(i).toString()});
        }
        return 1;
    }

    /** The caller's selection as written, and the condition the uri adds. */
    private static String where(String selection, String own) {
        if (own == null) {
            return selection;
        }
        return selection == null || selection.isEmpty() ? own : "(" + selection + ") AND " + own;
    }

    /** The caller's arguments, then the id in the uri's path when the uri adds a condition. */
    private static String[] args(String[] selectionArgs, String own, Uri uri) {
        if (own == null) {
            return selectionArgs;
        }
        List<String> args = new ArrayList<>();
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        args.add(uri.getPathSegments().get(3));
        return args.toArray(new String[0]);
    }

    private long nameId(String kind, String name) {
        ContentValues values = new ContentValues();
        values.put("kind", kind);
        values.put("name", name);
        db.insertWithOnConflict("names", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        return DatabaseUtils.longForQuery(db, "SELECT _id FROM names WHERE kind = ? AND name = ?",
                new String[]{kind, name});
    }

    private static String tag(Tag tag, FieldKey key, String fallback) {
        String value = tag == null ? null : tag.getFirst(key);
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    /** The leading digits of a tag such as "3/12" or "2019-05-01", or 0. */
    private static int number(String value) {
        String digits = value.replaceFirst("^(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
