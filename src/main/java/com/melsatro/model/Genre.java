package com.melsatro.model;

/**
 * Plain holder for one genre row and its number of songs; values are set only in the
 * constructor.
 */
public class Genre {
    private long genreId;
    private String genreName;
    private int count;

    public Genre(long genreId, String genreName, int count) {
        this.genreId = genreId;
        this.genreName = genreName;
        this.count = count;
    }

    public long getGenreId() {
        return this.genreId;
    }

    public String getGenreName() {
        return this.genreName;
    }

    public int getCount() {
        return this.count;
    }
}
