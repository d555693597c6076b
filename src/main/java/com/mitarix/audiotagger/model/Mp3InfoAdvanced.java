/*
 * Extends the basic track record with the full set of editable tag fields and an embedded cover
 * bitmap. Several fields repeat names from Mp3Info and so hide them. The long constructor fills
 * both copies, but the setters here write only these copies, while inherited methods such as getId
 * and getDate_added keep reading the Mp3Info copies. equals compares the tag text plus the cover
 * pixels, and custom serialization stores the cover as PNG bytes after the other fields. Most
 * getters write "" back into null fields, and year, track and disc number are cut to a fixed
 * length when read.
 */
package com.mitarix.audiotagger.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Objects;

import timber.log.Timber;

public class Mp3InfoAdvanced extends Mp3Info implements  Serializable {

	private static final long serialVersionUID = 1L;
	protected String date_added;
	protected int id;
	protected String album;
	protected String genre;
	protected String year;
	protected String track;
	protected String albumartist;
	protected String composer;
	protected String discnumber;
	protected String lyrics;
	protected String syncedlyrics;
	protected String coverURL;
	protected String size;
	protected String duration;
	// written as PNG bytes by writeObject, as a Bitmap is not Serializable
	protected transient Bitmap cover;
	protected String songid;
    protected String comment;

    public Mp3InfoAdvanced() {
    }

    /**
     * The fields declared here start empty, the cover URL and the cover null.
     */
    public Mp3InfoAdvanced(int id, String path, String artist, String title) {
		this(id, path, artist, title, "", "", "", "", "", "", "", "", "", "", null, "", "", "", null);
	}

	public Mp3InfoAdvanced(int id, String path, String artist, String title, String album, String genre,
						   String year, String track, String comment, String albumartist, String composer, String discnumber,
						   String lyrics, String syncedlyrics, String coverURL, String size, String duration, String songid, Bitmap cover) {
		// Mp3Info's parameter order differs: songid goes to its songId, "" to its genre, the
		// comment to its albumid, and "" to its year and date_added.
		super(id, path, artist, title, album, songid, "", comment, size, duration, "", "");
		this.id = id;
		this.album = album;
		this.genre = genre;
		this.year = year;
		this.track = track;
		this.albumartist = albumartist;
		this.composer = composer;
		this.discnumber = discnumber;
		this.lyrics = lyrics;
		this.syncedlyrics = syncedlyrics;
		this.coverURL = coverURL;
		this.size = size;
		this.duration = duration;
		this.cover = cover;
		this.songid = songid;
        this.comment = comment;
	}

	/**
	 * When both covers are null, the tag texts are compared, disc number included. When both are
	 * set, the disc number is skipped and the covers must match pixel for pixel. When exactly one
	 * is null, the objects are never equal. Fields other than synced lyrics are read directly, so
	 * a null one on this side throws NullPointerException.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) { return true; }
		if (o == null || getClass() != o.getClass()) { return false; }
		Mp3InfoAdvanced that = (Mp3InfoAdvanced) o;
		if (this.cover != null && that.cover == null) return false;
		if (this.cover == null && that.cover != null) return false;

		if (this.cover == null && that.cover == null) {
			return
					this.path.equals(that.path) &&
							this.artist.equals(that.artist) &&
							this.title.equals(that.title) &&
							this.album.equals(that.album) &&
							this.genre.equals(that.genre) &&
							this.year.equals(that.year) &&
							this.track.equals(that.track) &&
							this.albumartist.equals(that.albumartist) &&
							this.composer.equals(that.composer) &&
							this.discnumber.equals(that.discnumber) &&
							this.lyrics.equals(that.lyrics) &&
							this.getSyncedLyrics().equals(that.getSyncedLyrics());
		}
		else {

			return
					this.path.equals(that.path) &&
					this.artist.equals(that.artist) &&
					this.title.equals(that.title) &&
					this.album.equals(that.album) &&
					this.genre.equals(that.genre) &&
					this.year.equals(that.year) &&
					this.track.equals(that.track) &&
					this.albumartist.equals(that.albumartist) &&
					this.composer.equals(that.composer) &&
					this.lyrics.equals(that.lyrics) &&
					this.getSyncedLyrics().equals(that.getSyncedLyrics()) &&
					isBitmapsAreTheSame(that);
		}
	}

	/**
	 * Hashes the fields that equals compares in both of its branches.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(path, artist, title, album, genre, year, track, albumartist, composer, lyrics, getSyncedLyrics());
	}

	/**
	 * defaultWriteObject writes the non-transient fields first, then the cover follows as one byte
	 * array, empty when there is no cover. readObject must read them in that same order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		if (cover != null) {
			cover.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		out.writeObject(png.toByteArray());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		byte[] png = (byte[]) in.readObject();
		// An empty array restores a null cover, matching what writeObject writes for a missing
		// one.
		cover = png.length == 0 ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
	}

	/**
	 * Both covers must be non-null. Size, then every pixel, is compared.
	 */
	public Boolean isBitmapsAreTheSame(Object o) {
		// o is cast without a type check, so it must be an Mp3InfoAdvanced. Bitmap.sameAs also
		// checks size and config, so the two size checks before it only give more specific log
		// lines.
		Bitmap that = ((Mp3InfoAdvanced) o).getCover();
		if (this.cover.getHeight() != that.getHeight()) {
			Timber.d("ztagger5: Bitmaps getHeight ARE NOT THE SAME.");
			return false;
		}
		if (this.cover.getWidth() != that.getWidth()) {
			Timber.d("ztagger5: Bitmaps getWidth ARE NOT THE SAME.");
			return false;
		}

		if (!this.cover.sameAs(that)) {
            Timber.d("ztagger5: pixel comparison - Bitmaps ARE NOT THE SAME.");
			return false;
		}
		Timber.d("ztagger5: Bitmaps ARE THE SAME.");
		return true;
	}

	public Boolean isBitmapUnchanged(Object o) {
		if (o == null || getClass() != o.getClass()) { return false; }
		Mp3InfoAdvanced that = (Mp3InfoAdvanced) o;
		// this.cover must be non-null; a null cover on the other object makes sameAs return false.
		boolean isSame = this.cover.sameAs( that.cover );
		if (isSame)
			return true;

        return false;
	}

	/**
	 * Unlike Mp3Info, a null field is replaced by "" in place, so the object changes on first
	 * read; most getters below do the same.
	 */
	public String getAlbum() {
		if (album == null) {
			album = "";
		}
		return album;
	}
	public void setAlbum(String album) {
		album = album == null ? "" : album;
		this.album = album;
	}

	/**
	 * Same effect as setComment.
	 */
	public void setcomment(String comment) {
		comment = comment == null ? "" : comment;
		this.comment = comment;
	}

	public String getGenre() {
		if (genre == null) {
			genre = "";
		}
		return genre;
	}
	public void setGenre(String genre) {
		genre = genre == null ? "" : genre;
		this.genre = genre;
	}

	/**
	 * Cuts the year to its first four characters and stores the result, e.g. "2019-05-01" becomes
	 * "2019" for good.
	 */
	public String getYear() {
		if (year == null) {
			year = "";
		}
		if (year.length() > 4) {
			year = year.substring(0, 4);
		}
		return year;
	}
	public void setYear(String year) {
		year = year == null ? "" : year;
		this.year = year;
	}

	/**
	 * Cut to ten characters and stored, like getYear; getDiscnumber follows the same rule.
	 */
	public String getTrack() {
		if (track == null) {
			track = "";
		}
		if (track.length() > 10) {
			track = track.substring(0, 10);
		}
		return track;
	}
	public void setTrack(String track) {
		track = track == null ? "" : track;
		this.track = track;
	}

	/**
	 * Overrides Mp3Info.getComment, which reads the albumid field, so this returns the comment
	 * held here.
	 */
	public String getComment() {
		if (comment == null) {
			comment = "";
		}
		return comment;
	}
	public void setComment(String comment) {
		comment = comment == null ? "" : comment;
		this.comment = comment;
	}

	public String getAlbumArtist() {
		if (albumartist == null) {
			albumartist = "";
		}
		return albumartist;
	}
	public void setAlbumArtist(String  albumartist) {
		albumartist = albumartist == null ? "" : albumartist;
		this.albumartist = albumartist;
	}

	public String getComposer() {
		if (composer == null) {
			composer = "";
		}
		return composer;
	}

	public void setComposer(String composer) {
		composer = composer == null ? "" : composer;
		this.composer = composer;
	}

	public String getDiscnumber() {
		if (discnumber == null) {
			discnumber = "";
		}
		if (discnumber.length() > 10) {
			discnumber = discnumber.substring(0, 10);
		}
		return discnumber;
	}

	public void setDiscnumber(String discnumber) {
		discnumber = discnumber == null ? "" : discnumber;
		this.discnumber = discnumber;
	}

	public String getLyrics() {
		if (lyrics == null) {
			lyrics = "";
		}
		return lyrics;
	}

	public void setLyrics(String lyrics) {
		lyrics = lyrics == null ? "" : lyrics;
		this.lyrics = lyrics;
	}

	public String getSyncedLyrics() {
		if (syncedlyrics == null) {
			syncedlyrics = "";
		}
		return syncedlyrics;
	}

	public void setSyncedLyrics(String syncedlyrics) {
		syncedlyrics = syncedlyrics == null ? "" : syncedlyrics;
		this.syncedlyrics = syncedlyrics;
	}

	/**
	 * Any case of "<unknown>" is erased to "" in the field. Mp3Info.getDisplayName therefore never
	 * sees "<unknown>" here and always builds "artist - title"; with both empty that gives " - ",
	 * and the file name is used.
	 */
	public String getArtist() {
		if (artist == null || artist.equalsIgnoreCase("<unknown>"))
			this.artist = "";
		return artist;
	}

	/**
	 * Unlike Mp3Info.getTitle, an empty title stays "" instead of becoming "<unknown>".
	 */
	public String getTitle() {
		if (title == null)
			this.title = "";
		return title;
	}

	public Bitmap getCover() {
		return cover;
	}


	public void setCoverURL(String coverURL) {
		coverURL = coverURL == null ? "" : coverURL;
		this.coverURL = coverURL;
	}

	/**
	 * Writes this class's duration, which getDuration and getFormatedDuration below read;
	 * Mp3Info's own copy keeps the constructor value.
	 */
	public void setDuration(String duration) {
		duration = duration == null ? "" : duration;
		this.duration = duration;
	}

	public void setFileSize(String size) {
		size = size == null ? "" : size;
		this.size = size;
	}

	/**
	 * Unlike the other getters, this can return null, since the four-argument constructor passes
	 * null.
	 */
	public String getCoverURL() {
		return coverURL;
	}

	public void setCover(Bitmap cover) {
		this.cover = cover;
	}

	public String getFileSize() {
		return size == null ? "" : size;
	}

	public String getDuration() {
		return duration == null ? "" : duration;
	}

	public String getFomatedSize() {
		if (size == null) {
			return "";
		}
		try {
			return readableFileSize(Long.parseLong(size));
		} catch (StringIndexOutOfBoundsException | NumberFormatException e) {
			// not a parsebale (long) number string,:
			return "";
		}
	}

	public String getFormatedDuration() {
		// The empty check returns "" before parseLong runs, so no stack trace is printed for an
		// unset duration.
		if (duration == null || duration.isEmpty()) {
			return "";
		}
		try {
			return convertDurationTime(Long.parseLong(duration));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Uses " - " and no extension, e.g. "03:25 - 4.2 MB", unlike the Mp3Info version.
	 */
	public String getSongDurationAndFileSize() {
		try {
			return getFormatedDuration() + " - " + getFomatedSize();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Copies of Mp3Info's private helpers, which a subclass cannot call; they give the same
	 * results, e.g. 1536 gives "1.5 kB".
	 */
	private String readableFileSize(long size) {
		try {
			if (size <= 0) return "0";
			final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
			int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
			return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
		} catch (Exception e){
			Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
		}
		return "";
	}

	/**
	 * Same as in Mp3Info: milliseconds become "h:mm:ss", or "mm:ss" below one hour, e.g. 65000
	 * gives "01:05".
	 */
	private String convertDurationTime(long d) {
		try {

			long hours = d / (1000 * 60 * 60);
			try {
				long minutes = (d - (1000 * 60 * 60 * hours)) / (1000 * 60);
				String minutesAsString = String.valueOf(minutes);
				if (minutesAsString.equals(0)) {
					minutesAsString = "00";
				}
				String secondsAsString;
				String seconds = String.valueOf((d -
						(1000 * 60 * 60 * hours) - (1000 * 60 * minutes)) / 1000);
				if (seconds.length() >= 2) {
					secondsAsString = seconds.substring(0, 2);
				} else {
					secondsAsString = "0" + seconds;
				}
				if (minutes < 10) {
					minutesAsString = "0" + minutesAsString;
				}
				if (hours > 0) {
					return hours + ":" + minutesAsString + ":" + secondsAsString;
				} else {
					return minutesAsString + ":" + secondsAsString;
				}

			} catch (NullPointerException | NumberFormatException e1) {
				return "";
			}

		} catch (Exception e) {
			Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
		}
		return "";
	}
}
