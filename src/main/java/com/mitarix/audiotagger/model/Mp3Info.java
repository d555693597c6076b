/*
 * Holds one audio file's basic metadata as strings and derives display text from it. Most getters
 * turn null fields into "" or another placeholder, and each String setter stores "" for null, so
 * callers can join results directly. Size and duration are kept as numeric strings and parsed only
 * when formatted; parse failures give "" rather than exceptions. getSongDurationAndFileSize
 * combines the formatted duration, the size and the extension into one line.
 */
package com.mitarix.audiotagger.model;

import java.io.File;
import java.io.Serializable;
import java.text.DecimalFormat;

import timber.log.Timber;

public class Mp3Info implements Serializable {

	private static final long serialVersionUID = 1L;
	protected int id = 0;
	protected String path;
	protected String songId;
	protected String artist;
	protected String title;
	protected String album;
	protected String genre;
	protected String year;
	protected String size;
	protected String duration;
	protected String sortTitle;
	protected String albumid;
	protected String date_added;

	public Mp3Info() {}

	/**
	 * Stores the arguments as given, nulls included; only the getters replace nulls. The value
	 * passed as albumid is what getComment returns.
	 */
	public Mp3Info(int id, String path, String artist, String title, String album, String songid, String genre, String albumid, String size, String duration, String year, String date_added) {
		this.id = id;
		this.path = path;
		this.songId = songid;
		this.artist = artist;
		this.title = title;
		this.album = album;
		this.genre = genre;
		this.size = size;
		this.duration = duration;
		this.sortTitle = sortTitle;
		this.albumid = albumid;
		this.year = year;
		this.date_added = date_added;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getSongId() {
		// Null reads as "0" here, but setSongId(null) stores "", so after that call this returns
		// "".
		return this.songId == null ? "0" : this.songId;
	}

	public String getSortTitle() {
		return this.sortTitle == null ? "" : this.sortTitle;
	}

	public String getComment() {
		return this.albumid;
	}

	public void setSortTitle(String sort) {
		sort = sort == null ? "" : sort;
		this.sortTitle = sort;
	}

	/**
	 * Overwritten by each getShortPath call; a null path leaves the previous value in place.
	 */
	protected String shortPath;
	/**
	 * Text after the last '/', for example "/sdcard/a.mp3" gives "a.mp3"; a path without '/' is
	 * given whole. The result is also kept in shortPath.
	 */
	public String getShortPath() {
		if (path == null) {
			return "";
		}
		int index = path.lastIndexOf("/");
		if (index >= 0) {
			shortPath = path.substring(index + 1);
		} else {
			shortPath = path;
		}
		return shortPath;
	}

	/**
	 * Removes the text from the last dot on, e.g. "/sdcard/live.set.mp3" gives "live.set". A name
	 * with no dot is returned whole.
	 */
	public String getFileNameWithoutExt() {
		String fileName = getShortPath();
		int lastIndex = fileName.lastIndexOf(".");
		if (lastIndex >= 0) {
			return fileName.substring(0, lastIndex);
		}
		return fileName;
	}

	/**
	 * Returns the text after the last dot anywhere in the path, e.g. "/sdcard/a.mp3" gives "mp3";
	 * a path with no dot gives "".
	 */
	public String getFileExtension() {
		if (path == null) {
			return "";
		}
		int index = path.lastIndexOf(".");
		if (index >= 0) {
			return path.substring(index + 1);
		}
		return "";
	}

	public String getPath() {
		return path == null ? "" : path;
	}
	public void setPath(String path) {
		path = path == null ? "" : path;
		this.path = path;
	}

	public String getArtist() {
		return artist == null ? "" : artist;
	}
	public void setArtist(String artist) {
		artist = artist == null ? "" : artist;
		this.artist = artist;
	}

	public String getAlbum() {
		return album == null ? "" : album;
	}

	public void setAlbumId(String albumid) {
		albumid = albumid == null ? "" : albumid;
		this.albumid = albumid;
	}

	public void setAlbum(String album) {
		album = album == null ? "" : album;
		this.album = album;
	}

	public String getGenre() {
		return genre == null ? "" : genre;
	}

	public void setGenre(String genre) {
		if (genre == null) {
			genre = "";
		}
		this.genre = genre;
	}

	public void setSongId(String sid) {
		sid = sid == null ? "" : sid;
		this.songId = sid;
	}

	public String getYear() {
		return year == null ? "" : year;
	}

	public String getDate_added() {
		return date_added == null ? "" : date_added;
	}

	public void setYear(String year) {
		if (year == null) {
			year = "";
		}
		this.year = year;
	}

	public String getTitle() {
		if (title == null) {
			return "";
		}
		return title.isEmpty() ? "<unknown>" : title;
	}

	public void setTitle(String title) {
		title = title == null ? "" : title;
		this.title = title;
	}

	public String getFileSize() {
		return size == null ? "" : size;
	}

	public String getDuration() {
		return duration == null ? "" : duration;
	}

	/**
	 * Returns "" when title or artist is null. Otherwise it gives "artist - title", or just the
	 * title when getArtist() is exactly "<unknown>". getTitle and getArtist can be overridden, so
	 * a subclass that returns "" for both yields " - ". The file name minus ".mp3" is then used,
	 * e.g. "/music/a.mp3" gives "a".
	 */
	public String getDisplayName() {
		if (title == null) {
			return "";
		}
		if (artist == null) {
			return "";
		}

		String name = getTitle();
		if (getArtist().equals("<unknown>") == false) {
			name = getArtist() + " - " + getTitle();
		}
		if (name == null || name.equals(" - ")) {// unknown-blank
			name = new File(this.path).getName();
			name = name.replace(".mp3", "");
		}
		return name;
	}

	public Object getTitleSafe() {
        return null;
    }

	/**
	 * A null, empty or non-numeric size gives "" instead of throwing.
	 */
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

	/**
	 * digitGroups is the floor of log base 1024 of size; for example, 1536 gives 1, and 1536/1024
	 * = 1.5 is shown as "1.5 kB". Sizes of 1024^5 or more index past "TB", and the catch turns
	 * that into "".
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

	public String getFormatedDuration() {
		if (duration == null) {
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
	 * d is treated as milliseconds and split into whole hours, minutes and seconds. Minutes and
	 * seconds are padded to two digits, and hours are shown only when nonzero, e.g. 3725000 gives
	 * "1:02:05" and 65000 gives "01:05".
	 */
	private static String convertDurationTime(long d) {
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

    /**
     * Gives a line such as "03:25 | 4.2 MB | mp3"; any part that cannot be formatted appears as an
     * empty string between the separators.
     */
    public String getSongDurationAndFileSize() {
		try {
			return getFormatedDuration() + " | " + getFomatedSize() + " | " + getFileExtension();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
