/*
 * Holds artist, album, path, song id, song count and size as plain serializable strings, filled by
 * one of two constructors with different argument layouts.
 */
package com.mitarix.audiotagger;

import java.io.Serializable;

public class Mp3TagInfo implements Serializable {

    // TODO: Either merge this with the Mp3Info class
    // or use it instead.

    protected String path;
    protected String artist;
    protected String album;
    protected String songId;
    protected String songcount;
    protected String size;

    /**
     * Type 1 stores each argument in its own field. Type 2 reads them differently: the first
     * argument fills both path and artist, the second becomes the song count and the third the
     * size, and songId stays null. Any other type leaves every field null.
     */
    public Mp3TagInfo(String artist, String songId, String songcount, String album, String path, int type) {
        // Identifier: 1
        if (type == 1) {
            this.artist = artist;
            this.songId = songId;
            this.songcount = songcount;
            this.album = album;
            this.path = path;
        }

        // Identifier: 2
        if (type == 2) {
            this.path = artist;
            this.artist = artist;
            this.songcount = songId;
            this.size = songcount;
            this.album = album;
        }
    }

    /**
     * Takes album first. Every field but size is set, so getSize returns null.
     */
    public Mp3TagInfo(String album, String artist, String songId, String songcount, String path) {
        this.path = path;
        this.artist = artist;
        this.songId = songId;
        this.songcount = songcount;
        this.album = album;
    }

    public String getArtist() {
        return artist;
    }

    public String getPath() {
        return path;
    }

    public String getAlbum() {
        return album;
    }

    public String getSongId() {
        return songId;
    }

    public String getSongCount() {
        return songcount;
    }

    public String getSize() {
        return size;
    }
}
