/*
 * Holds the extended tag fields of one audio track, such as album, genre, year, disc numbers,
 * lyrics and cover URL, on top of Mp3Info. Fields may hold null after construction, but every
 * getter except getCoverURL turns null into "" and stores it. Every setter except setCoverURL's
 * return path maps null to "". Year, disc number and disc count are also cut to their first four
 * characters.
 */
package com.mitarix.audiotagger.model;

public class TrackInfoAdvanced extends Mp3Info {

    private static final long serialVersionUID = 1L;

    protected int id;

    protected String album;
    protected String genre;
    protected String year;
    protected String track;

    protected String albumartist;

    protected String composer;
    protected String comments;
    /**
     * Both are kept to at most four characters, by their setters and again by their getters.
     */
    protected String disccount, discnumber;
    protected String trackCount;

    protected String lyrics;
    protected String syncedlyrics;
    protected String coverURL;

    /**
     * Leaves every field declared here null; the getters replace null with "" on first read.
     */
    public TrackInfoAdvanced() {

    }

    /**
     * Passes empty strings for every other Mp3Info argument, while album, genre and the other
     * fields declared here stay null until set or read.
     */
    public TrackInfoAdvanced(int id, String path, String artist, String title){
        super(id,path, artist, title,"","","","","","","","");
    }
    public TrackInfoAdvanced(int id, String path, String artist, String title,
                             String album, String genre, String year, String track, String comments, String trackCount,
                             String albumartist, String composer, String discnumber, String disccount, String lyrics, String syncedlyrics, String coverURL) {
        // Genre, year and track go to Mp3Info as well as to this class's own fields. Values are
        // stored as given, null included, and are normalised only when read or set later.
        super(id,path, artist, title, genre, year, track,"","","","","");

        this.id = id;
        this.album = album;
        this.genre = genre;
        this.year = year;
        this.track = track;

        this.albumartist = albumartist;

        this.composer = composer;
        this.comments = comments;
        this.disccount = disccount ;
        this.discnumber = discnumber ;
        this.trackCount = trackCount;

        this.lyrics = lyrics ;
        this.syncedlyrics = syncedlyrics ;
        this.coverURL = coverURL ;

    }
    @Override
    public String getAlbum() {
        // Writing "" back means a later direct read of the field also sees "" rather than null.
        if (album == null)
            album = "";
        return album;
    }
    @Override
    public void setAlbum(String album) {
        this.album = album == null ? "" : album;
    }
    @Override
    public String getGenre() {
        if (genre == null)
            genre = "";
        return genre;
    }
    @Override
    public void setGenre(String genre) {
        this.genre = genre == null ? "" : genre;
    }
    @Override
    public String getYear() {
        if (year == null)
            year = "";

        // Truncation is stored, not just returned: a year of "2019-05-01" becomes "2019" in the
        // field.
        if(year.length() > 4)
        {
            year = year.substring(0,4);
        }

        return year;
    }
    @Override
    public void setYear(String year) {
        this.year = year == null ? "" : year;
    }
    public String getTrack() {
        if (track == null)
            track = "";
        return track;
    }
    public void setTrack(String track) {
        this.track = track == null ? "" : track;
    }
    public String getTrackCount() {
        if (trackCount == null)
            trackCount = "";
        return trackCount;
    }
    public void setTrackCount(String trackCount) {
        this.trackCount = trackCount == null ? "" : trackCount;
    }

    public String getAlbumArtist() {
        if (albumartist == null){
            albumartist = "";
        }
        return albumartist;
    }
    public void setAlbumArtist(String albumArtist) {
        albumartist = albumArtist == null ? "" : albumArtist;
    }

    public String getComposer() {
        if (composer == null){
            composer = "";
        }
        return composer;
    }
    public void setComposer(String composer) {
        this.composer = composer == null ? "" : composer;
    }

    public String getDiscnumber() {
        if (discnumber == null) {
            discnumber = "";
        }
        // Repeats the setter's cut because the constructor stores disc number unchecked; "10000"
        // becomes "1000".
        if(discnumber.length() > 4)
        {
            discnumber = discnumber.substring(0,4);
        }
        return discnumber;
    }
    public void setDiscnumber(String discnumber) {
        this.discnumber = discnumber == null ? "" : discnumber;
        // Cutting here keeps the field within four characters even if the getter is never called.
        if(this.discnumber.length() > 4)
        {
            this.discnumber = this.discnumber.substring(0,4);
        }
    }

    public String getDiscCount() {
        if(disccount == null){
            disccount = "";

        }
        if(disccount.length() > 4)
        {
            disccount = disccount.substring(0,4);
        }
        return disccount;
    }
    public void setDiscCount(String disccount) {
        this.disccount = disccount == null ? "" : disccount;

        if(this.disccount.length() > 4)
        {
            this.disccount = this.disccount.substring(0,4);
        }
    }
    public String getLyrics() {
        if (lyrics == null){
            lyrics = "";
        }
        return lyrics;
    }
    public void setLyrics(String lyrics) {
        this.lyrics = lyrics == null ? "" : lyrics;
    }

    public String getSyncedLyrics() {
        if (syncedlyrics == null){
            syncedlyrics = "";
        }
        return syncedlyrics;
    }
    public void setSyncedLyrics(String synclyrics) {
        this.syncedlyrics = synclyrics == null ? "" : synclyrics;
    }

    @Override
    public String getArtist() {
        // A case-insensitive "<unknown>" is treated like a missing artist, so both return "" and
        // overwrite the stored value.
        if (artist == null || artist.equalsIgnoreCase("<unknown>"))
            artist = "";
        return this.artist;
    }
    @Override
    public String getTitle() {
        if (title == null)
            title = "";
        return this.title;
    }

    public void setCoverURL(String url) {
        this.coverURL = url == null ? "" : url;
    }
    public void setComments(String comments) {
        this.comments = comments == null ? "" : comments;
    }
    /**
     * Unlike the other getters this returns the field unchanged, so it is null when the cover URL
     * came from a null constructor argument or was never set.
     */
    public String getCoverURL() {
        return coverURL;
    }

}
