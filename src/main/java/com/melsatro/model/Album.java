package com.melsatro.model;

/**
 * Plain holder for one album row; values are set only in the constructor and there are no
 * setters.
 */
public class Album {
    private long albumId;
    private String albumName;
    private String artistName;
    private int numberOfSong;

    public Album(long albumId, String albumName, String artistName, int numberOfSong) {
        this.albumId = albumId;
        this.albumName = albumName;
        this.artistName = artistName;
        this.numberOfSong = numberOfSong;
    }

    public long getAlbumId() {
        return this.albumId;
    }

    public String getAlbumName() {
        return this.albumName;
    }

    public String getArtistName() {
        return this.artistName;
    }

    public int getNumberOfSong() {
        return this.numberOfSong;
    }
}
