/*
 * Reads and edits audio file tags with jaudiotagger. saveTag applies one edit action to a file,
 * getTagInfo reads its fields, synced lyrics and cover into an Mp3InfoAdvanced, and the remaining
 * methods read or strip artwork and ID3v2 tags. When an edit cannot touch the original directly,
 * it goes through a copy in the app's internal files directory, named after the file. Below API 30
 * that copy is made only for unwritable files and is copied back with
 * FileUtil.copyToExternalStorage, while saveTag on API 30 and up always edits a copy and
 * overwrites the original through a MediaStore file descriptor. getTagInfo replaces the static
 * tagInfo on each call, so callers read header details and cover size from it after that call.
 */
package com.mitarix.audiotagger.tagger;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import com.mitarix.audiotagger.BaseActivity;
import com.mitarix.audiotagger.model.Mp3Info;
import com.mitarix.audiotagger.model.Mp3InfoAdvanced;
import com.mitarix.audiotagger.model.MusicProvider;
import com.mitarix.audiotagger.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.audio.flac.metadatablock.MetadataBlockDataPicture;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.flac.FlacTag;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;
import org.jaudiotagger.tag.id3.ID3v22Tag;
import org.jaudiotagger.tag.id3.ID3v23Tag;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.jaudiotagger.tag.mp4.Mp4Tag;
import org.jaudiotagger.tag.vorbiscomment.VorbisCommentTag;
import org.jaudiotagger.tag.vorbiscomment.VorbisCommentTagField;

import timber.log.Timber;

public class TagUtil {
    /**
     * Supplies the internal files directory for working copies, the content resolver for the
     * MediaStore write-back, and the context handed to FileUtil.
     */
    Context context;

    /**
     * Shared by every instance and by static callers; getTagInfo swaps in a fresh object on each
     * call, so it describes only the file read by the latest getTagInfo call.
     */
    public static TagInfo tagInfo = new TagInfo();


    public TagUtil(Context context) {
        this.context = context;
    }

String tagVersion="";




    /**
     * Writes tags for one file according to saveAction: 0 writes every field plus the cover, 1
     * writes every field and removes artwork, 2 removes artwork only, 3 clears the listed fields
     * and artwork. Returns 0 on success, -2 when the file cannot be copied to or (below API 30) from
     * internal storage, and -1 for any other failure, such as a failed write back through
     * MediaStore. Any other saveAction changes nothing, yet the copy and write-back steps below
     * still run and 0 is returned.
     */
    public int saveTag(Mp3InfoAdvanced mp3Info, int saveAction) {
        // Case 0 stages the cover bitmap here as <songId>.bmp before turning it into artwork;
        // mkdirs just returns false when the folder already exists.
        new File(context.getFilesDir().getPath() + "/albumthumbs/").mkdirs();
        String filePath = mp3Info.getPath();
        final File audioFile = new File(filePath);
        String lowerCasePath = filePath.toLowerCase();
        if (lowerCasePath.contains(".mp3") || lowerCasePath.contains(".flac") || lowerCasePath.contains(".m4a")) {

        }
        String internalStorageAudioFilePath;
        try {
            AudioFile workAudioFile;
            File workFile;
            // Checked once and reused at the end: below API 30 it decides both whether the
            // original is edited in place and whether the copy must be written back.
            boolean isFileWritableExternal = FileUtil.isFileWritable(audioFile);
            String audioFileName = audioFile.getName();
            // The working copy is named after the file alone, so a source ending in
            // /Music/song.mp3 becomes <filesDir>/song.mp3; this same path is deleted at the end on
            // success.
            internalStorageAudioFilePath = context.getFilesDir().getAbsolutePath() + File.separator + audioFileName;
            // Becomes true only when an internal copy was made; the copy-back below API 30
            // requires it, so an in-place edit is never copied back.
            Boolean result = false;
            // On API 30 and up the original is not opened for writing at all: the edit happens on
            // the internal copy, which is written back through MediaStore after the switch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                result = FileUtil.copyToInternalStorage(filePath, internalStorageAudioFilePath);
                if (!result) return -2;
                else{
                    workFile = new File(internalStorageAudioFilePath);
                }

            }else{

                // Below API 30 a writable original is edited directly, so commit writes to the
                // real file and no copy is involved.
                if (isFileWritableExternal)
                    workFile = audioFile;
                else {
                    Log.d("Save", "File is not writeble " + filePath);
                    // A copy that throws, rather than returning false, also ends the save with -2
                    // before anything is read or written.
                    try {
                        result = FileUtil.copyToInternalStorage(filePath, internalStorageAudioFilePath);
                        if (!result) return -2;
                        else
                        {
                            workFile =new File(internalStorageAudioFilePath);
                            Log.d("Save", "File is writeble " + filePath);

                        }

                    }catch (Exception e){
                        return -2;

                    }


                }
            }

            // Read failures here, such as an unreadable, corrupt or read-only file, throw and are
            // mapped to -1 by the catches below.
            workAudioFile = AudioFileIO.read(workFile);

            // Returns the file's tag or, when it has none, creates the format's default tag and
            // attaches it, so the setField and deleteField calls below have a tag to work on.
            Tag tagSave = workAudioFile.getTagOrCreateAndSetDefault();

            switch (saveAction) {
                case 0://save all tags
                    tagSave.setField(FieldKey.ARTIST, mp3Info.getArtist());
                    tagSave.setField(FieldKey.TITLE, mp3Info.getTitle());
                    tagSave.setField(FieldKey.ALBUM, mp3Info.getAlbum());
                    tagSave.setField(FieldKey.GENRE, mp3Info.getGenre());
                    tagSave.setField(FieldKey.ALBUM_ARTIST, mp3Info.getAlbumArtist());
                    tagSave.setField(FieldKey.COMPOSER, mp3Info.getComposer());
                    tagSave.setField(FieldKey.COMMENT, mp3Info.getComment());
                    // An empty year is removed rather than written, so the file ends up without
                    // the field instead of with an empty value; track and disc number follow the
                    // same rule.
                    if (mp3Info.getYear().isEmpty()) {
                        tagSave.deleteField(FieldKey.YEAR);
                    } else {
                        tagSave.setField(FieldKey.YEAR, mp3Info.getYear());
                    }
                    // An MP4 tag takes no empty track, so the track is written only here.
                    if (mp3Info.getTrack().isEmpty()) {
                        tagSave.deleteField(FieldKey.TRACK);
                    } else {
                        tagSave.setField(FieldKey.TRACK, mp3Info.getTrack());
                    }
                    if (mp3Info.getDiscnumber().isEmpty()) {
                        tagSave.deleteField(FieldKey.DISC_NO);
                    } else {
                        tagSave.setField(FieldKey.DISC_NO, mp3Info.getDiscnumber());
                    }

                    // Plain lyrics are written first. For FLAC, non-empty synced lyrics then
                    // overwrite the same LYRICS field, which is where getTagInfo looks for them.
                    // For ID3v2, synced lyrics go to a separate frame through
                    // SyncLyricsParserAndWriter, whose returned tag replaces tagSave.
                    tagSave.setField(FieldKey.LYRICS, mp3Info.getLyrics());

                    if (tagSave instanceof FlacTag && !mp3Info.getSyncedLyrics().isEmpty()) {
                        tagSave.setField(FieldKey.LYRICS, mp3Info.getSyncedLyrics());
                    } else if (tagSave instanceof AbstractID3v2Tag) {
                        tagSave = SyncLyricsParserAndWriter.addSyncedLyrics(tagSave, mp3Info.getSyncedLyrics());
                    }
                    // Re-attaches tagSave because the ID3v2 branch may have replaced it with the
                    // tag returned by addSyncedLyrics.
                    workAudioFile.setTag(tagSave);

                    String tempFilePath;
                    // With a song id the cover is staged as albumthumbs/<id>.bmp; otherwise it
                    // gets a random name in albumthumbs_save. For example, nextInt() = -1234567890
                    // gives -567890 after % 1000000, and abs turns that into cover567890.bmp.
                    if (!mp3Info.getSongId().isEmpty()) {
                        tempFilePath = context.getFilesDir().getPath() + "/albumthumbs/" + mp3Info.getSongId() + ".bmp";
                    } else {
                        //finding unique name
                        int number = Math.abs(new Random(System.currentTimeMillis()).nextInt() % 1000000);
                        File FolderName = new File(context.getFilesDir().getPath() + "/albumthumbs_save/");
                        FolderName.mkdirs();
                        tempFilePath = context.getFilesDir().getPath() + "/albumthumbs_save/cover" + number + ".bmp";
                        Timber.d("ztagger5: songid NOT FOUND [savTag]");
                    }

                    // With no cover bitmap, case 0 leaves the existing artwork untouched.
                    if (mp3Info.getCover() != null) {
                        try {
                            Bitmap bitmap = mp3Info.getCover();
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // The JPEG bytes at quality 100 become the artwork data. The bitmap is
                            // also saved to tempFilePath so that ArtworkFactory can build an
                            // Artwork from that file; its binary data is then replaced with the
                            // JPEG bytes.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            byte[] bytes = stream.toByteArray();
                            FileUtil fc = new FileUtil(context);
                            fc.saveBitmapToFile(tempFilePath, bitmap);
                            Artwork artWork = ArtworkFactory.createArtworkFromFile(new File(tempFilePath));
                            artWork.setBinaryData(bytes);

                            // The container is picked by the path's ending, which is
                            // case-sensitive, so a path ending in .MP3 matches no branch and gets
                            // no new cover while its text fields are still saved. Each branch
                            // deletes the old artwork first, so the new picture replaces it
                            // instead of sitting beside it.
                            if (mp3Info.getPath().endsWith("mp3")) {
                                tagSave.deleteArtworkField();
                                tagSave.setField(artWork);
                            } else if (mp3Info.getPath().endsWith("flac")) {
                                // FLAC takes a picture metadata block; width and height are copied
                                // from the artwork, and colour depth and indexed colour count are
                                // passed as 0.
                                MetadataBlockDataPicture pic = new MetadataBlockDataPicture(artWork.getBinaryData(), artWork.getPictureType(), artWork.getMimeType(), artWork.getDescription(), artWork.getWidth(), artWork.getHeight(), 0, 0);
                                tagSave.deleteArtworkField();
                                tagSave.setField(pic);
                            } else if (mp3Info.getPath().endsWith("ogg")) {
                                ((VorbisCommentTag) tagSave).deleteArtworkField();
                                ((VorbisCommentTag) tagSave).setArtworkField(bytes, artWork.getMimeType());
                            } else if (mp3Info.getPath().endsWith("m4a")) {
                                ((Mp4Tag) tagSave).deleteArtworkField();
                                ((Mp4Tag) tagSave).setField(((Mp4Tag) tagSave).createArtworkField(artWork.getBinaryData()));
                            }
                        } catch (Exception e) {
                            // A cover failure is only logged; the text fields set above are still
                            // committed below.
                            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
                            Log.d("tagger", "Can not save cover art");
                        }
                    }
                    // Commits to workFile, which is either the original file or its internal
                    // copy.
                    workAudioFile.commit();
                    // The staged cover is removed after the commit whether or not the cover step
                    // succeeded, since saveBitmapToFile may have written it before a later step
                    // threw.
                    File tempFile = new File(tempFilePath);
                    if (tempFile.exists()) tempFile.delete();
                    break;

                // Same field writes as case 0 but with no cover handling: any existing artwork is
                // stripped before the commit.
                case 1://save current edited tags
                    tagSave.setField(FieldKey.ARTIST, mp3Info.getArtist());
                    tagSave.setField(FieldKey.TITLE, mp3Info.getTitle());
                    tagSave.setField(FieldKey.ALBUM, mp3Info.getAlbum());
                    tagSave.setField(FieldKey.GENRE, mp3Info.getGenre());
                    tagSave.setField(FieldKey.ALBUM_ARTIST, mp3Info.getAlbumArtist());
                    tagSave.setField(FieldKey.COMPOSER, mp3Info.getComposer());
                    tagSave.setField(FieldKey.COMMENT, mp3Info.getComment());

                    if (mp3Info.getYear().isEmpty()) {
                        tagSave.deleteField(FieldKey.YEAR);
                    } else {
                        tagSave.setField(FieldKey.YEAR, mp3Info.getYear());
                    }
                    if (mp3Info.getTrack().isEmpty()) {
                        tagSave.deleteField(FieldKey.TRACK);
                    } else {
                        tagSave.setField(FieldKey.TRACK, mp3Info.getTrack());
                    }
                    if (mp3Info.getDiscnumber().isEmpty()) {
                        tagSave.deleteField(FieldKey.DISC_NO);
                    } else {
                        tagSave.setField(FieldKey.DISC_NO, mp3Info.getDiscnumber());
                    }

                    tagSave.setField(FieldKey.LYRICS, mp3Info.getLyrics());

                    if (tagSave instanceof FlacTag && !mp3Info.getSyncedLyrics().isEmpty()) {
                        tagSave.setField(FieldKey.LYRICS, mp3Info.getSyncedLyrics());
                    } else if (tagSave instanceof AbstractID3v2Tag) {
                        tagSave = SyncLyricsParserAndWriter.addSyncedLyrics(tagSave, mp3Info.getSyncedLyrics());
                    }
                    workAudioFile.setTag(tagSave);
                    // deleteArtworkField runs only when there is a picture; the commit below
                    // rewrites the file either way.
                    if (tagSave.getFirstArtwork() != null) tagSave.deleteArtworkField();

                    workAudioFile.commit();
                    break;
                case 2://delete album art
                    // Commits only when a picture exists, so a file without a cover is not
                    // rewritten here; on API 30 and up the internal copy is still written back
                    // through MediaStore afterwards.
                    if (tagSave.getFirstArtwork() != null) {
                        tagSave.deleteArtworkField();
                        workAudioFile.commit();
                    }
                    break;
                case 3://delete all tags
                    // Clears the listed text fields and lyrics plus any artwork, and keeps other
                    // fields the tag may hold; the commit runs even when none of them were
                    // present.
                    tagSave.deleteField(FieldKey.ARTIST);
                    tagSave.deleteField(FieldKey.TITLE);
                    tagSave.deleteField(FieldKey.ALBUM);
                    tagSave.deleteField(FieldKey.GENRE);
                    tagSave.deleteField(FieldKey.TRACK);
                    tagSave.deleteField(FieldKey.ALBUM_ARTIST);
                    tagSave.deleteField(FieldKey.COMPOSER);
                    tagSave.deleteField(FieldKey.COMMENT);
                    tagSave.deleteField(FieldKey.YEAR);
                    tagSave.deleteField(FieldKey.TRACK);
                    tagSave.deleteField(FieldKey.DISC_NO);
                    tagSave.deleteField(FieldKey.LYRICS);
                    if (tagSave.getFirstArtwork() != null) tagSave.deleteArtworkField();
                    workAudioFile.commit();
                    break;
            }

            // copy file back to external storage if needed and  it's not writeble from external
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                if (!isFileWritableExternal && result) {
                    FileUtil fc = new FileUtil(context);
                    boolean resultCopy = FileUtil.copyToExternalStorage(filePath, internalStorageAudioFilePath, context);
                    // Returning here skips the deletion below, so the internal copy stays in the
                    // files directory after a failed copy back.
                    if (!resultCopy) return -2;
                }
            }

            // write the tagged copy back through MediaStore
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                // The song id must be a numeric MediaStore id. An empty or non-numeric id makes
                // parseLong throw NumberFormatException, which the last catch turns into -1 after
                // the edit was already committed to the copy.
                Uri trackUri = ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        Long.parseLong(mp3Info.getSongId()));
                // A false return means the original was not overwritten: -1, the edits stay unsaved.
                if(saveTaggedAudioFile(trackUri,filePath,internalStorageAudioFilePath)){
                    Timber.d("ztagger5 - Tags saved OK. TagUtil.saveTag() %s - %s - %s", mp3Info.getArtist(), mp3Info.getTitle(), mp3Info.getPath());

                } else return -1;
            } else {
                // Below API 30 nothing more is needed: either the commit wrote to the original, or
                // the copy back above already replaced it.
                Timber.d("ztagger5 - Tags saved OK. TagUtil.saveTag() %s - %s - %s", mp3Info.getArtist(), mp3Info.getTitle(), mp3Info.getPath());
            }

            // delete temp file from inyternal storage
            File audioFileInternal = new File(internalStorageAudioFilePath);
            // Reached only on success; after an in-place edit below API 30 there is normally no
            // internal file at this path, hence the existence check.
            if (audioFileInternal.exists()) audioFileInternal.delete();

            return 0;


        } catch (CannotReadException e) {
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());

            Log.d("tagger", "SaveTag CannotReadException");
            BaseActivity.logEvent("SaveTag CannotReadException");
            Timber.d("ztagger5 - TagUtil.saveTag CannotReadException EXCEPTION %s - %s - %s - %s", mp3Info.getArtist(), mp3Info.getTitle(), mp3Info.getPath(), e.getLocalizedMessage());

            return -1;
        } catch (TagException e) {
            Log.d("tagger", "SaveTag TagException");
            BaseActivity.logEvent("SaveTag TagException");
            Timber.d("ztagger5 - TagUtil.saveTag TagException EXCEPTION %s - %s - %s - %s", mp3Info.getArtist(), mp3Info.getTitle(), mp3Info.getPath(), e.getLocalizedMessage());

            return -1;
        } catch (InvalidAudioFrameException e) {
            Log.d("tagger", "SaveTag InvalidAudioFrameException");
            BaseActivity.logEvent("SaveTag InvalidAudioFrameException");
            Timber.d("ztagger5 - TagUtil.saveTag InvalidAudioFrameException EXCEPTION %s - %s - %s - %s", mp3Info.getArtist(), mp3Info.getTitle(), mp3Info.getPath(), e.getLocalizedMessage());

            return -1;
        } catch (IOException e) {
            Log.d("tagger", "SaveTag IOException");
            BaseActivity.logEvent("SaveTag IOException");
            Timber.d("ztagger5 - TagUtil.saveTag IOException EXCEPTION %s - %s - %s - %s", mp3Info.getArtist(), mp3Info.getTitle(), mp3Info.getPath(), e.getLocalizedMessage());

            return -1;
        } catch (CannotWriteException e) {
            Log.d("tagger", "SaveTag CannotWriteException");
            BaseActivity.logEvent("SaveTag CannotWriteException");
            Timber.d("ztagger5 - \nSAVETAG CANNOTWRITEEXCEPTION\n");
            Timber.d("ztagger5 - TagUtil.saveTag EXCEPTION %s - %s - %s - %s", mp3Info.getArtist(), mp3Info.getTitle(), mp3Info.getPath(), e.getLocalizedMessage());

            return -1;

        } catch (ReadOnlyFileException e) {
            Log.d("tagger", "SaveTag ReadOnlyFileException");
            BaseActivity.logEvent("SaveTag ReadOnlyFileException");
            Timber.d("ztagger5 - TagUtil.saveTag ReadOnlyFileException EXCEPTION %s - %s - %s - %s", mp3Info.getArtist(), mp3Info.getTitle(), mp3Info.getPath(), e.getLocalizedMessage());

            return -1;
        } catch (OutOfMemoryError e) {
            Log.d("tagger", "SaveTag OutOfMemoryError exception");
            BaseActivity.logEvent("SaveTag OutOfMemoryException");
            Timber.d("ztagger5 - TagUtil.saveTag OutOfMemoryError EXCEPTION %s - %s - %s - %s", mp3Info.getArtist(), mp3Info.getTitle(), mp3Info.getPath(), e.getLocalizedMessage());
            return -1;

        } catch (Exception e) {
            BaseActivity.logEvent("SaveTag UknownException");
            Timber.d("ztagger5 - TagUtil.saveTag UknownException EXCEPTION %s - %s - %s - %s", mp3Info.getArtist(), mp3Info.getTitle(), mp3Info.getPath(), e.getLocalizedMessage());
            return -1;
        }
    }

    /**
     * Overwrites the MediaStore item with the tagged internal copy. Mode rwt opens the item for
     * writing and truncates it, then the whole copy is read into one byte array sized to its
     * length and written through the descriptor. Returns true after the write, and false for a
     * null URI or an IOException, which includes the descriptor failing to open.
     */
    private Boolean saveTaggedAudioFile(Uri audioUri,String filePath, String internalStorageAudioFilePath) {
        if (audioUri != null) {
            ContentResolver resolver = context.getContentResolver();
            try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(audioUri, "rwt")) {
                File ftemp = new File(internalStorageAudioFilePath);
                // The copy is held in memory whole, so memory use grows with the size of the audio
                // file.
                byte[] by = new byte[(int)ftemp.length()];
                FileInputStream fin  = new FileInputStream(internalStorageAudioFilePath);
                fin.read(by);
                fin.close();
                FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
                fos.write(by);
                pfd.close();
                fos.close();
                return true;
            } catch (IOException e) {
                Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
            }
        }
        return false;
    }

    /**
     * Returns true when the file has no artwork or the artwork was removed. Returns false when the
     * internal copy or the copy back fails or an exception is thrown. The original is read first so
     * a file without a cover is never copied or rewritten.
     */
    public boolean removeCoverArtFromTag(String filePath) {
        boolean result = false;
        try {
            File audioFile = new File(filePath);
            // Unlike saveTag there is no MediaStore branch: on every API level a writable original
            // is edited in place, and only an unwritable one goes through an internal copy.
            boolean isFileWritable = FileUtil.isFileWritable(audioFile);
            String audioFileName = audioFile.getName();
            String internalStorageAudioFilePath = context.getFilesDir().getAbsolutePath() + File.separator + audioFileName;

            //check file tag and exit if no cover exists
            if (AudioFileIO.read(audioFile).getTagOrCreateDefault().getFirstArtwork() == null) return true;

            // The original was already read above with getTagOrCreateDefault, which yields no
            // artwork for a file without a tag, so reaching here means the file has a tag with a
            // picture.
            File audioTemp = audioFile;
            boolean copied = false;
            // If the copy throws, audioTemp stays the original file and copied stays false, so no
            // copy-back happens.
            if (!isFileWritable) {
                try {
                    copied = FileUtil.copyToInternalStorage(filePath, internalStorageAudioFilePath);
                    // A copy that returns false leaves the original untouched and reports failure.
                    if (!copied) return false;
                    audioTemp = new File(internalStorageAudioFilePath);
                } catch (Exception e) {
                    // fall back to the original file
                }
            }
            // Reads again from the chosen file, because the copy, not the original read above, is
            // what gets edited and committed.
            AudioFile workAudioFile = AudioFileIO.read(audioTemp);
            Tag tag = workAudioFile.getTag();

            if (tag.getFirstArtwork() != null) {
                tag.deleteArtworkField();
                workAudioFile.commit();
                // copy file back to external storage if needed and is not writeble from external
                if (!isFileWritable && copied) {
                    FileUtil fc = new FileUtil(context);
                    boolean resultCopy = FileUtil.copyToExternalStorage(filePath, internalStorageAudioFilePath, context);

                    // delete temp file
                    new File(internalStorageAudioFilePath).delete();
                    if (!resultCopy) return false;
                }
            }
            //succes remove Frontcover
            result = true;
        } catch (Exception e) {
            // Any failure while reading, writing or copying leaves result false.
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
            // The file cannot be saved
            Log.d("tagger", "Save error, tag can not be saved");
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError also yields false instead of propagating.
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Reports whether a path ending in mp3 or flac (case-sensitive) has a first artwork with
     * binary data; other endings return false without reading the tag. A missing tag or picture
     * makes getTag or getFirstArtwork return null, the resulting NullPointerException is caught,
     * and false is returned, as for every read error.
     */
    public static boolean isCoverExist(Mp3Info mp3Info) {
        try {
            Tag tag;
            AudioFile audioFile = AudioFileIO.read(new File(mp3Info.getPath()));
            byte[] imageData;
            if (mp3Info.getPath().endsWith("mp3") || mp3Info.getPath().endsWith("flac")) {
                tag = audioFile.getTag();
                imageData = tag.getFirstArtwork().getBinaryData();
                if (imageData != null) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (CannotReadException e) {
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
        } catch (TagException e) {
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
        } catch (InvalidAudioFrameException e) {
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
        } catch (IOException e) {
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
        } catch (ReadOnlyFileException e) {
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
        } catch (NullPointerException e) {
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
        } catch (OutOfMemoryError e) {
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());

        } catch (Exception e) {
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
        }
        return false;
    }




    /**
     * Decodes the first artwork of a file whose path ends in mp3 or flac into a Bitmap. It returns
     * null for other endings, for a file with no tag (the NullPointerException is caught), for no
     * artwork, for bytes BitmapFactory cannot decode, and for any read error.
     */
    public Bitmap getCoverFromTag(Mp3Info mp3Info) {
        MusicProvider.getInstance();

        try {
            AudioFile audioFile = AudioFileIO.read(new File(mp3Info.getPath()));
            Tag tag;
            byte[] imageData;
            Bitmap coverBMP;

            if (mp3Info.getPath().endsWith("mp3") || mp3Info.getPath().endsWith("flac")) {

                tag = audioFile.getTag();
                if (tag.getArtworkList().size() > 0) {
                    imageData = tag.getFirstArtwork().getBinaryData();
                    if (imageData != null) {
                        Timber.d("ztagger: Bitmap FOUND from TAG [getCoverFromTag]");
                        coverBMP = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                        return coverBMP;
                    }
                } else {
                    Timber.d("ztagger: Bitmap NOT found from TAG [getCoverFromTag]");
                }
            }
        } catch (CannotReadException e) {
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
        } catch (TagException e) {
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
        } catch (InvalidAudioFrameException e) {
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
        } catch (IOException e) {
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
        } catch (ReadOnlyFileException e) {
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());

        } catch (NullPointerException e) {
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
        } catch (OutOfMemoryError e) {
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());

        } catch (Exception e) {
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Static variant of the method above that takes a path, for callers without an instance; the
     * logic and the null cases are the same.
     */
    public static Bitmap getCoverFromTag(String filePath) {
        MusicProvider.getInstance();

        try {
            AudioFile audioFile = AudioFileIO.read(new File(filePath));
            Tag tag;
            byte[] imageData;
            Bitmap coverBMP;

            if (filePath.endsWith("mp3") || filePath.endsWith("flac")) {

                tag = audioFile.getTag();
                if (tag.getArtworkList().size() > 0) {
                    imageData = tag.getFirstArtwork().getBinaryData();
                    if (imageData != null) {
                        Timber.d("ztagger: Bitmap FOUND from TAG [getCoverFromTag]");
                        coverBMP = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                        return coverBMP;
                    }
                } else {
                    Timber.d("ztagger: Bitmap NOT found from TAG [getCoverFromTag]");
                }
            }
        } catch (CannotReadException e) {
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
        } catch (TagException e) {
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
        } catch (InvalidAudioFrameException e) {
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
        } catch (IOException e) {
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
        } catch (ReadOnlyFileException e) {
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());

        } catch (NullPointerException e) {
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
        } catch (OutOfMemoryError e) {
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());

        } catch (Exception e) {
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Returns an Mp3InfoAdvanced on success and on every caught failure. Album, artist, title,
     * genre and year start from mp3Info and the remaining fields start empty, so a failed read
     * returns whatever values were filled in by then. The cover is the decoded first artwork, or
     * null.
     */
    public Mp3InfoAdvanced getTagInfo(Mp3Info mp3Info) {

        String album = mp3Info.getAlbum(), artist = mp3Info.getArtist(), title = mp3Info.getTitle(),
                genre = mp3Info.getGenre(), year = mp3Info.getYear(), track="", comment="", discnumber = "",
                albumartist = "", composer = "", lyrics = "", syncedlyrics="";
        Tag tag;
        Bitmap coverBMP = null;
        String songID = mp3Info.getSongId();
        // Starts empty, so a file without a cover (or a tag) shows none of the previous file's.
        tagInfo = new TagInfo();

        try {
            // Header details go into tagInfo before the tag is touched, so a file whose tag cannot
            // be read still reports bitrate, sample rate, channels and format.
            AudioFile audioFile = AudioFileIO.read(new File(mp3Info.getPath()));
            AudioHeader audioHeader = audioFile.getAudioHeader();
            tagInfo.setBitrate(audioHeader.getBitRate());
            tagInfo.setSampleRate(audioHeader.getSampleRate());
            tagInfo.setChannels(audioHeader.getChannels());
            tagInfo.setAudioFormat(audioHeader.getFormat());
            tagInfo.setBitrate(audioHeader.getBitRate());
            tagInfo.setBitrate(audioHeader.getBitRate());


            // Stored as the strings Yes or No for display.
            if (!audioHeader.isLossless()) tagInfo.setLosslessAudio("No");
            else tagInfo.setLosslessAudio("Yes");



            // getTag returns null for a file without a tag; the next line then throws, the catch
            // logs it, and the defaults from mp3Info are returned while tagInfo keeps the header
            // values.
            tag =audioFile.getTag();


            // The tag's class name serves as the version label, for example ID3v24Tag, FlacTag or
            // Mp4Tag.
            tagInfo.setTagVersion(tag.getClass().getSimpleName());

            artist = tag.getFirst(FieldKey.ARTIST);
            title = tag.getFirst(FieldKey.TITLE);
            album = tag.getFirst(FieldKey.ALBUM);


            year = tag.getFirst(FieldKey.YEAR);

            // Keeps only the first four characters, so a full date of the form yyyy-MM-dd shows as
            // its year; values of four characters or fewer are kept as read.
            if(year.length()> 4){
                year = year.substring(0, 4);
            }

            track = tag.getFirst(FieldKey.TRACK);

            genre = tag.getFirst(FieldKey.GENRE);

            lyrics = tag.getFirst(FieldKey.LYRICS);
            albumartist = tag.getFirst(FieldKey.ALBUM_ARTIST);
            composer = tag.getFirst(FieldKey.COMPOSER);
            comment = tag.getFirst(FieldKey.COMMENT);
            discnumber = tag.getFirst(FieldKey.DISC_NO);

            // For FLAC the synced lyrics are the raw LYRICS text. When that text begins with [00
            // it is treated as LRC and the plain lyrics are derived from it through LrcConverter;
            // otherwise the same text serves as both.
            if (tag instanceof FlacTag) {
                // FLAC keeps synced lyrics in the plain lyrics field
                syncedlyrics = lyrics;
                if (lyrics.startsWith("[00")) {
                    //strip lrc
                    lyrics = LrcConverter.getPlainLyricFromLrc(lyrics);
                }
            } else if (tag instanceof AbstractID3v2Tag)
            {
                new ArrayList<>();
                // ID3v2 keeps synced lyrics in a separate frame, which is read and converted to
                // LRC text; other tag types leave syncedlyrics empty.
                syncedlyrics = SyncLyricsParserAndWriter.convertToLrcFormat(SyncLyricsParserAndWriter.readSyltFrame(tag));

            }

            // The image fields of tagInfo are set only when artwork exists; a file without a cover
            // keeps the zeros set above. If decoding returns null, getWidth throws, and the catch
            // returns the result with no cover.
            if (!tag.getArtworkList().isEmpty() && tag.getFirstArtwork().getBinaryData() != null) {
                // imageSize is the byte length of the artwork data, while width and height come
                // from the decoded bitmap.
                byte[] imageData = tag.getFirstArtwork().getBinaryData();
                coverBMP = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                Timber.d("ztagger4: TagUtil - Bitmap from ID3 tag [getTagInfo - getFirstArtwork]");
                tagInfo.setImageSize(imageData.length);
                tagInfo.setImageWidth(coverBMP.getWidth());
                tagInfo.setImageHeight(coverBMP.getHeight());
            }
            return new Mp3InfoAdvanced(mp3Info.getId(), mp3Info.getPath(), artist, title, album, genre, year, track, comment,
                    albumartist, composer, discnumber, lyrics, syncedlyrics,"","","",songID,
                    coverBMP);
        } catch (CannotReadException e) {
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
        } catch (TagException e) {
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
        } catch (InvalidAudioFrameException e) {
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
        } catch (IOException e) {
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
        } catch (ReadOnlyFileException e) {
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
        } catch (NullPointerException e) {
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
        } catch (OutOfMemoryError e) {
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
        } catch (Exception e) {
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
        }

        // Reached only after an exception: fields read before the failure hold tag values, and the
        // rest keep their defaults from mp3Info or stay empty.
        return new Mp3InfoAdvanced(mp3Info.getId(), mp3Info.getPath(), artist, title, album, genre, year, track, comment,
                albumartist, composer, discnumber, lyrics, syncedlyrics,"","","",songID,
                coverBMP);
    }

    /***
     * <p>
     * delete the ID3v2 tags in file "filepath"
     *
     * @param filePath filepath of file
     */
    public void deleteAllTags(String filePath) {
        File audioFile = new File(filePath);
        try {

            boolean isFileWritable = FileUtil.isFileWritable(audioFile);
            String audioFileName = audioFile.getName();
            String internalStorageAudioFilePath = context.getFilesDir().getAbsolutePath() + File.separator + audioFileName;
            boolean result = false;

            // If the copy throws, audioFile stays the original and result stays false, so the tags
            // are stripped from the original directly and nothing is copied back; a false result
            // ends the method with no change.
            if (!isFileWritable) {
                try{
                    result = FileUtil.copyToInternalStorage(filePath, internalStorageAudioFilePath);
                    if (!result) return;
                    audioFile = new File(internalStorageAudioFilePath);
                }catch (Exception e){
                }
            }

            // Opened read-write, and one delete call is made per ID3v2 version so that whichever
            // version the file carries is targeted; other tag formats are not touched. The
            // try-with-resources closes the file before the copy back below.
            try (RandomAccessFile file = new RandomAccessFile(audioFile, "rw")) {
                new ID3v24Tag().delete(file); // delete ID3v2.4 tag
                new ID3v23Tag().delete(file); // delete ID3v2.3 tag
                new ID3v22Tag().delete(file); // delete ID3v2.2 tag
            }


            // copy file back to external storage if needed and is not writable from external
            if (!isFileWritable && result) {
                FileUtil fc = new FileUtil(context);
                boolean resultCopy = FileUtil.copyToExternalStorage(filePath, internalStorageAudioFilePath, context);

                // delete temp file
                File audioTemp = new File(internalStorageAudioFilePath);
                audioTemp.delete();
            }


        } catch (IOException e) {
            // Failures are only logged; the method gives the caller no return value.
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
        } catch (NullPointerException e) {
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
        } catch (Exception e) {
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
        }
    }

    // builds a FLAC tag holding only the given key/value pairs
    private FlacTag setupTag(String[] keys, String[] values) throws FieldDataInvalidException {
        FlacTag tag = new FlacTag();
        Iterator<TagField> iterator = tag.getFields();
        while (iterator.hasNext()) {
            tag.deleteField(iterator.next().getId());
        }

        for (int i = 0; i < keys.length; i++)
            tag.addField(new VorbisCommentTagField(keys[i], values[i]));
        return tag;
    }

    /**
     * Returns the file's audio header, or null after any read failure, whose stack trace is
     * printed.
     */
    public AudioHeader getAudioHeader(String path) {
        try {
            AudioFile audioFile = AudioFileIO.read(new File(path));
            return audioFile.getAudioHeader();
        } catch (Exception readError) {
            try {
                throw new RuntimeException(readError);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * TagInfo holds the tag version, audio header details (bitrate, sample rate, channels, lossless flag and format)
     * and the cover image size of the file that was read last
     **/
    public static class TagInfo {

        /**
         * Image fields stay 0 unless getTagInfo found artwork for the file.
         */
        private int imageSize = 0;
        private int imageWidth = 0;
        private int imageHeight = 0;
        /**
         * Text fields stay empty until getTagInfo fills them; the header strings are kept exactly
         * as jaudiotagger reports them.
         */
        private String tagVersion = "";
        private String bitrate = "";
        private String samplerate = "";
        private String channels = "";
        /**
         * Holds Yes or No once a header has been read.
         */
        private String losslessaudio = "";
        private String format = "";

        //For image info
        private void setImageSize(int size) {
            // The setters are private, yet getTagInfo can call them because an enclosing class may
            // use a nested class's private members; other callers only get the getters.
            imageSize = size;
        }

        public int getImageSize() {
            return imageSize;
        }

        private void setImageWidth(int size) {
            imageWidth = size;
        }

        public int getImageWidth() {
            return imageWidth;
        }

        private void setImageHeight(int size) {
            imageHeight = size;
        }

        public int getImageHeight() {
            return imageHeight;
        }

        private void setTagVersion(String tversion) {
            this.tagVersion = tversion;
        }

        public String getTagVersion() {
            return tagVersion;
        }

        private void setBitrate(String bitrate) {
            this.bitrate = bitrate;
        }

        public String getBitrate() {
            return bitrate;
        }

        private void setSampleRate(String samplerate) {
            this.samplerate = samplerate;
        }

        public String getSampleRate() {
            return samplerate;
        }

        private void setChannels(String channels) {
            this.channels = channels;
        }

        public String getChannels() {
            return channels;
        }

        private void setLosslessAudio(String losslessaudio) {
            this.losslessaudio = losslessaudio;
        }

        public String getLosslessAudio() {
            return losslessaudio;
        }

        private void setAudioFormat(String format) {
            this.format = format;
        }

        public String getAudioFormat() {
            return format;
        }



    }

}
