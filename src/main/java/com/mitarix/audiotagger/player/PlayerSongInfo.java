/*
 * Serializable value object for one playable song, so whole lists can travel in intent extras to
 * the media service. It keeps the row index, library id, path, title, artist, an art URI and a
 * duration string.
 */
package com.mitarix.audiotagger.player;

import com.mitarix.audiotagger.util.UtilBasic;

import java.io.Serializable;

/**
 *    UTILITY CLASS PlayerSongInfo
 *    Media Player Song INFO
 */
public class PlayerSongInfo implements Serializable {

    protected String path;
    /**
     * The position in the player's song list, which PlayerActivity uses to select the matching
     * row.
     */
    protected int id;
    protected int songId;
    protected String title;
    protected String artist;
    protected String uri;
    /**
     * Kept as a numeric string. getSongDuration parses it on each call.
     */
    protected String duration;

    public PlayerSongInfo() {
    }

    public PlayerSongInfo(int id, String path, int songId, String title, String artist, String uri, String duration) {
        this.path = path;
        this.id = id;
        this.songId = songId;
        this.title = title;
        this.artist = artist;
        this.uri = uri;
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public int getSongId() {
        return songId;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbumArtUri() {
        return uri;
    }

    public String getDuration() {
        return duration;
    }

    public String getSongDuration() {
        // A null or non-numeric duration makes Long.parseLong throw NumberFormatException.
        return UtilBasic.convertDurationTime(Long.parseLong(duration));
    }
}
