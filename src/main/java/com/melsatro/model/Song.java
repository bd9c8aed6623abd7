package com.melsatro.model;

/**
 * Plain holder for one MediaStore audio row. Gson stores it field by field (the current list and
 * the active song in preferences, and the JSON sent to the service), so every field, stableId
 * included, must stay non-transient and keep its name.
 */
public class Song {
    private long songId;
    private String title;
    private long artistId;
    private String artistName;
    private long albumId;
    private String albumName;
    private int duration;
    private String path;

    /**
     * Position of the song in its list before shuffling; sorting by it restores the original
     * order. It also serves as the row id for drag and drop, so it must be unique in a list.
     */
    private long stableId;

    public Song(long songId, String title, long artistId, String artistName,
                long albumId, String albumName, int duration, String path) {
        this.songId = songId;
        this.title = title;
        this.artistId = artistId;
        this.artistName = artistName;
        this.albumId = albumId;
        this.albumName = albumName;
        this.duration = duration;
        this.path = path;
    }

    public long getSongId() {
        return this.songId;
    }

    public String getTitle() {
        return this.title;
    }

    public long getArtistId() {
        return this.artistId;
    }

    public String getArtistName() {
        return this.artistName;
    }

    public long getAlbumId() {
        return this.albumId;
    }

    public String getAlbumName() {
        return this.albumName;
    }

    /**
     * Duration in milliseconds.
     */
    public int getDuration() {
        return this.duration;
    }

    /**
     * Absolute path of the audio file.
     */
    public String getPath() {
        return this.path;
    }

    public long getStableId() {
        return this.stableId;
    }

    public void setStableId(long stableId) {
        this.stableId = stableId;
    }
}
