/*
 * Holds one artist's id, name, track count and album count, all set by the constructor; getters
 * expose the id, name and track count, while the album count has no getter here.
 */
package com.melsatro.model;

public class Artist {
    private long artistId;
    private String artistName;
    private int numberOfTrack;

    @SuppressWarnings("unused")
    private int numberOfAlbum;

    public Artist(long artistId, String artistName, int numberOfTrack, int numberOfAlbum) {
        this.artistId = artistId;
        this.artistName = artistName;
        this.numberOfTrack = numberOfTrack;
        this.numberOfAlbum = numberOfAlbum;
    }

    public long getArtistId() {
        return this.artistId;
    }

    public String getArtistName() {
        return this.artistName;
    }

    public int getNumberOfTrack() {
        return this.numberOfTrack;
    }
}
