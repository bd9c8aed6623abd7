package com.melsatro.model;

/**
 * Plain holder for one playlist row and its number of songs. Id -1 is the built-in "recently
 * added" entry; only the name can change after creation (on rename).
 */
public class Playlist {
    private long playlistId;
    private String playlistName;
    private int count;

    public Playlist(long playlistId, String playlistName, int count) {
        this.playlistId = playlistId;
        this.playlistName = playlistName;
        this.count = count;
    }

    public long getPlaylistId() {
        return this.playlistId;
    }

    public String getPlaylistName() {
        return this.playlistName;
    }

    public void setPlaylistName(String playlistName) {
        this.playlistName = playlistName;
    }

    public int getCount() {
        return this.count;
    }
}
