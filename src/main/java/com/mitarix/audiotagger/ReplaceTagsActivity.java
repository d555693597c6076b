/*
 * Edits tags for the track list passed in under MP3LIST. Each edited field sets a changed flag and
 * copies its text into replaceTagsAdvanced. A cover can come from the gallery, the clipboard, a
 * deletion or an online search. onCreate resets the nine field flags and reads the intent extras;
 * init then attaches the shared focusListener and textWatcher to the fields, and menuButtons wires
 * the buttons. Any change calls changeSaveIcon(true), which enables saving. Confirming a dialog
 * calls processTags, which finishes this screen and starts MainActivity or ListTrackActivity with
 * a value naming the action.
 */
package com.mitarix.audiotagger;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.mitarix.audiotagger.model.Mp3InfoAdvanced;
import com.mitarix.audiotagger.model.TrackInfoAdvanced;
import com.mitarix.audiotagger.util.Clipboard;
import com.mitarix.audiotagger.util.JobRunner;
import com.mitarix.audiotagger.util.UtilBasic;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

import timber.log.Timber;

/**
 * Keeps itself in a static field so code outside the activity can reach the live screen through
 * getInstance, for example to call pasteFromClipboard, deleteCover, searchCover or
 * setCoverFromAutotagActivity.
 */
public class ReplaceTagsActivity extends BaseActivity {
    /**
     * Intent extra keys read in onCreate; FROM_ACTIVITY and LAYOUT_TYPE arrive as decimal strings
     * and are parsed to int.
     */
    public static final String MP3LIST = "MP3LIST";
    public static final String FILTER = "FILTER";
    public static final String FROM_ACTIVITY = "FROM_ACTIVITY";
    public static final String LAYOUT_TYPE = "LAYOUT_TYPE";
    /**
     * Assigned at the start of onCreate and never cleared in this class, so getInstance returns
     * the most recently created screen.
     */
    static ReplaceTagsActivity instance;
    /**
     * Last bitmap decoded from a gallery pick, kept at full size; only the preview shown in
     * coverImg is scaled down.
     */
    static Bitmap bitmapGallery;
    /**
     * Request code passed to startActivityForResult in selectCoverFromGallery and matched again in
     * onActivityResult.
     */
    static final int PICK_IMAGE = 1;
    /**
     * Static search model shared by searchCover, the search job and the ORIGINALTRACK record sent
     * to AutotagActivity, so it keeps the last artist, album and title across screens.
     */
    static Mp3InfoAdvanced advanced = new Mp3InfoAdvanced();
     Toolbar toolbar;
    /**
     * Stays -1 when the FROM_ACTIVITY extra is absent; processTags sends 0 back to MainActivity
     * and every other value, -1 included, to ListTrackActivity.
     */
    int fromActivity = -1;              // From Activity
    /**
     * Handed back unchanged to ListTrackActivity under FILTER; null when the extra was not sent.
     */
    String filterArtistAlbumFolder;     // FILTER
    /**
     * Stays -1 when absent; sent back as a string under LAYOUT_TYPE.
     */
    int layoutType = -1;                // LAYOUT TYPE
    /**
     * Mirrors the save button's enabled state as last set by changeSaveIcon.
     */
    boolean isLayoutChanged = false;

    /**
     * Returns null until a screen has been created.
     */
    public static ReplaceTagsActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so getInstance already returns this screen for the rest of
        // creation.
        instance = this;
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.activity_replace_tags);
        // Toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Change save icon
        changeSaveIcon(false);

        // A fresh model for each screen, so edits from an earlier visit do not carry over; the
        // text watcher and the cover handlers fill it one field at a time.
        replaceTagsAdvanced = new Mp3InfoAdvanced();

        // All nine field flags start false and only afterTextChanged sets them true, so a flag
        // still false marks a field the user has not touched on this screen.
        isArtistChanged = false;
        isAlbumChanged = false;
        isTrackChanged = false;
        isYearChanged = false;
        isGenreChanged = false;
        isAlbumArtistChanged = false;
        isComposerChanged = false;
        isCommentChanged = false;
        isDiscNumberChanged = false;

        // A pending cover deletion and a remove-all-tags request also start cleared; deleteCover
        // sets the first one.
        isCoverDelete = false;
        isRemoveAllTags = false;

        // The cast is unchecked because the list arrives as a plain Serializable.
        if (getIntent().hasExtra(MP3LIST)) {
            replaceTrackList = new ArrayList<>();
            //noinspection unchecked
            replaceTrackList = (ArrayList) getIntent().getSerializableExtra(MP3LIST);
            Timber.d("ztagger0: hasExtra(%s)", MP3LIST);
        }
        if (getIntent().hasExtra(FROM_ACTIVITY)) {
            // The extra must be a decimal string: requireNonNull throws if it is missing, and
            // parseInt throws NumberFormatException on text such as "abc". For example, "0" gives
            // fromActivity 0, the MainActivity route.
            fromActivity = Integer.parseInt(Objects.requireNonNull(getIntent().getStringExtra(FROM_ACTIVITY)));

            Timber.d("ztagger11: hasExtra(FROM_ACTIVITY) %s, %d", getIntent().getStringExtra(FROM_ACTIVITY),
                    fromActivity);
            // FILTER
            if (getIntent().hasExtra(FILTER)) {
                // FILTER and LAYOUT_TYPE are read only when FROM_ACTIVITY is present; otherwise
                // they keep null and -1.
                filterArtistAlbumFolder = getIntent().getStringExtra(FILTER);

                Timber.d("ztagger11: FILTER %s", filterArtistAlbumFolder);
            }
            // LAYOUT TYPE
            if (getIntent().hasExtra(LAYOUT_TYPE)) {
                // Parsed the same way as FROM_ACTIVITY, so "2" gives layoutType 2 and a missing or
                // non-numeric value throws.
                layoutType = Integer.parseInt(Objects.requireNonNull(getIntent().getStringExtra(LAYOUT_TYPE)));

                Timber.d("ztagger11: LAYOUT_TYPE %d", layoutType);
            }
        }

        // Runs after setContentView because init and menuButtons look up views by id.
        init();
    }

    @Override // Handle Up Button Pressed
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's Up arrow behaves like the system back key, and the item is still passed on
        // to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override // the back button android
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Collects the nine tag fields and gives each one the same focus listener and text watcher.
     * Both listeners identify the field by comparing it with freshly looked-up views, so the order
     * of this list has no effect.
     */
    void init() {
        EditText artistEdit = findViewById(R.id.artistEdit);
        EditText albumEdit = findViewById(R.id.albumEdit);
        EditText trackEdit = findViewById(R.id.trackEdit);
        EditText yearEdit = findViewById(R.id.yearEdit);
        EditText genreEdit = findViewById(R.id.genreEdit);
        EditText albumArtistEdit = findViewById(R.id.albumArtistEdit);
        EditText composerEdit = findViewById(R.id.composerEdit);
        EditText commentEdit = findViewById(R.id.commentEdit);
        EditText discnumberEdit = findViewById(R.id.discnumberEdit);
        // ArrayList
        ArrayList<EditText> editTexts = new ArrayList<EditText>();

        editTexts.add(artistEdit);
        editTexts.add(albumEdit);
        editTexts.add(genreEdit);
        editTexts.add(trackEdit);
        editTexts.add(yearEdit);
        editTexts.add(discnumberEdit);
        editTexts.add(albumArtistEdit);
        editTexts.add(composerEdit);
        editTexts.add(commentEdit);

        // Set focusListener
        for (EditText editText : editTexts) {
            editText.setOnFocusChangeListener(focusListener);
        }

        // Set textWatcher
        for (EditText editText : editTexts) {
            editText.addTextChangedListener(textWatcher);
        }

        // Menu Buttons
        menuButtons();
    }

    /**
     * Any exception in the pick handling, such as a stream that cannot be opened, is logged and
     * the cover shown stays as it was. The result code is not checked; only the presence of a data
     * Uri decides.
     */
    @Override // handle result of taken select/take a photo
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        activeActivity = 3;
        Timber.d("ztagger11: - ReplaceTagActivity onActivityResult() ...");
        // Handle the result of: select photo from gallery
        if (requestCode == PICK_IMAGE) {
            try {
                if (data.getData() != null) {
                    Timber.d("ztagger11: - ReplaceTagActivity onActivityResult() Image selected ...");
                    // Image selected from gallery
                    Uri imageUri = data.getData();
                    if (imageUri == null) {
                        return;
                    }
                    InputStream is;
                    is = getContentResolver().openInputStream(imageUri);
                    if (is != null) {
                        // The full-size decoded bitmap is stored as the cover; only the preview is
                        // scaled, to 200 by 200 pixels.
                        bitmapGallery = BitmapFactory.decodeStream(is);

                        // Set bitmap coverSelected
                        replaceTagsAdvanced.setCover(bitmapGallery);

                        // Closed only after decoding, since decodeStream reads from this stream.
                        is.close();

                        ImageView coverImg = findViewById(R.id.coverImg);
                        coverImg.setImageBitmap(Bitmap.createScaledBitmap(bitmapGallery, 200, 200, true));

                        // change save icon
                        changeSaveIcon(true);
                    }
                }
            } catch (Exception e) {
                Timber.d("ztagger11: - Exception onActivityResult() Image selected ...");
            }
        }

        // Passed on to the superclass last so fragments that started requests for results still
        // get their callbacks.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Select cover from clipboard
    public void pasteFromClipboard() {
        // Shows the clipboard image, then lays the view out at the clipboard bitmap's size and
        // copies its drawing cache. The stored cover is therefore a bitmap rendered from the view,
        // not the raw clipboard data. Exceptions are printed, and any steps already done, such as
        // enabling save, stay in effect.
        try {
            Clipboard cl = new Clipboard(this);
            // Clipboard data
            Uri clipboardData = Clipboard.doPaste();
            // Nothing changes when the clipboard yields no Uri or isClipboardValid rejects it.
            if (clipboardData != null) {
                // if clipboard bitmap
                if (cl.isClipboardValid()) {
                    Toast.makeText(getApplicationContext(), "Image pasted from clipboard.", Toast.LENGTH_SHORT).show();

                    ImageView coverImg = findViewById(R.id.coverImg);
                    coverImg.setImageURI(clipboardData);
                    // change save icon
                    changeSaveIcon(true);

                    coverImg.setDrawingCacheEnabled(true);

                    // Laying out at the clipboard bitmap's dimensions sizes the drawing cache to
                    // match; a 600 by 600 bitmap gives a 600 by 600 cache.
                    coverImg.layout(0, 0, cl.getBitmapWidth(), cl.getBitmapHeight());
                    coverImg.buildDrawingCache(true);

                    // The cache is copied here so the bitmap stays usable after caching is
                    // switched off on the next line.
                    Bitmap scaledBitmap = Bitmap.createBitmap(coverImg.getDrawingCache());
                    coverImg.setDrawingCacheEnabled(false);

                    // Set bitmap coverSelected
                    replaceTagsAdvanced.setCover(scaledBitmap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wires the cover image and four buttons. Save, delete lyrics and delete tags each open
     * showReplaceDialog with their own action value, and both the cover image and the edit-cover
     * button open the same cover sheet.
     */
    void menuButtons() {
        final ImageView coverImg = findViewById(R.id.coverImg);
        // delete tags Button
        final Button btnDeleteTags = findViewById(R.id.btn_delete_tags);
        // Delete lyrics Button
        final Button btnDeleteLyrics = findViewById(R.id.btn_delete_lyrics);
        // Edit cover Button
        final Button btnEditCover = findViewById(R.id.btn_editCover);
        // Save Button
        final ImageButton btnSave = findViewById(R.id.btn_save);

        // coverImg button
        coverImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // handle menu cover
                menuCover();

                Timber.d("ztagger11: coverImg clicked. open menu cover ...");
            }
        });
        // btn_save button
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.d("ztagger11: btn_save clicked...");
                // Show Dialog
                showReplaceDialog("Would you like to change tags?", TAGS_REPLACE);
            }
        });
        // btn_delete_lyrics button
        btnDeleteLyrics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any pending cover deletion before asking about lyrics, so that request is
                // not combined with a cover removal.
                isCoverDelete = false;
                // Show Dialog
                showReplaceDialog("Would you like to delete lyrics?", TAGS_LYRICS_DELETE);
                Timber.d("ztagger11: btn_delete_lyrics clicked...");
            }
        });
        // btn_delete_tags button
        btnDeleteTags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show Dialog
                showReplaceDialog("Would you like to delete all tags?", TAGS_DELETE_ALL_TAGS);
                Timber.d("ztagger11: btn_delete_tags clicked...");
            }
        });
        // btn_editCover button
        btnEditCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.d("ztagger11: btn_editCover clicked...");
                // Menu Cover
            	menuCover();
            }
        });
    }

    // process Tags
    void processTags(int replaceTagValue) {
        // Sends the action value as a string extra. finish is called before starting the target so
        // this screen leaves the back stack.
        Timber.d("ztagger11: processTags.");

        // If fromActivity = Main_activity
        if (fromActivity == 0) {
            finish();
            Intent intentM = new Intent(MainActivity.getInstance(), MainActivity.class);
            intentM.putExtra("REPLACE_TAG_ACTIVITY", String.valueOf(replaceTagValue));
            intentM.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intentM);
            return;
        }

        // Finish ReplaceTagsActivity
        finish();
        Intent intent = new Intent(context, ListTrackActivity.class);
        intent.putExtra("REPLACE_TAGS", String.valueOf(replaceTagValue));
        intent.putExtra("FILTER", filterArtistAlbumFolder);
        intent.putExtra("LAYOUT_TYPE", String.valueOf(layoutType));
        // CLEAR_TOP reuses a ListTrackActivity already on the stack and removes the screens above
        // it; FILTER and LAYOUT_TYPE are passed back as they were received.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    // Show replace Dialog
    void showReplaceDialog(String text, int replaceTagValue) {
        // Only onOK acts; cancel just logs and leaves every edit and flag as it was.
        CustomDialogTwoButtons.show(ReplaceTagsActivity.this, text,
                getString(R.string.save_dialog_title), "Ok", "Cancel", new CustomDialogTwoButtons.Handler() {
                    @Override
                    public void onOK() {
                        Timber.d("ztagger11: processTags...");
                        // Main process tags
                        processTags(replaceTagValue);
                    }

                    @Override
                    public void onCancel() {
                        Timber.d("ztagger11: showReplaceDialog Cancel clicked...");
                    }
                });
    }

    // change save icon
    public void changeSaveIcon(boolean changed){
        // The icon and the enabled state change together, so the save dialog can be opened only
        // after something has changed; isLayoutChanged follows the same value.
        ImageButton btnSave = findViewById(R.id.btn_save);
        if (changed){
            btnSave.setImageResource(R.drawable.ic_save);
            btnSave.setEnabled(true);

            isLayoutChanged = true;
        }
        else{
            btnSave.setImageResource(R.drawable.ic_save_disabled);
            btnSave.setEnabled(false);

            isLayoutChanged = false;
        }
    }

    // Select cover from storage
    public void selectCoverFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent,
                getString(R.string.item_cover_select_from_storage)), PICK_IMAGE);
    }

    // handle menu cover
    private void menuCover() {
        CoverSheetDialogFragment bottomSheetDialogFragment = new CoverSheetDialogFragment();
        bottomSheetDialogFragment.show(getSupportFragmentManager(), "");
    }

    // delete Cover
    public void deleteCover(){
        // Only shows a placeholder icon and sets isCoverDelete; the cover stored in
        // replaceTagsAdvanced is not cleared here.
        ImageView coverImg = findViewById(R.id.coverImg);

        coverImg.setImageResource(R.drawable.ic_delete_black);
        isCoverDelete = true;

        // change save icon
        changeSaveIcon(true);
    }

    /**
     * Builds the job that executeWithMessage runs. doUIBefore resets the found flag, doWork
     * queries two sources in turn, and doUIAfter either opens AutotagActivity with mTrackList or
     * shows a no-results toast.
     */
    public JobRunner.Job mitarixSearchCover(int i) {
        return new JobRunner.Job() {
            @Override
            public void doUIBefore() {
                isRunning = true;
                isCoverFound = false;
            }

            @Override
            public void doWork() {
                try {
                    // The lookup runs only on an empty mTrackList; searchCover and its dialog's
                    // onOK both reset the list to a new empty one before the job starts.
                    if (mTrackList.isEmpty() && !isCoverFound) {
                        // Ask iTunes for the cover
                        String xml = getiTunesCoverForTracks(advanced, false);
                        trackInfoAdvanced = parseAutotagXml(advanced, xml);

                        if (trackInfoAdvanced != null) {
                            isCoverFound = true;

                            logEvent("MP3A_TrackFoundScript_IT");
                            Timber.d("ztagger9: MP3A_TrackFoundScript_iTunes");
                        } else {
                            logEvent("MP3A_TrackNotFoundScript_IT");
                            Timber.d("ztagger9: MP3A_TrackNotFoundScript_iTunes");
                        }
                        // Not found with iTunes: look at the autotag script
                        if (!isCoverFound) {
                            // The second source gets artist, album and title as encoded query
                            // values; an empty reply leaves isCoverFound false without parsing.
                            String xml2 = UtilBasic.getHttpContent("http://music.example/z_scripts/z_autotag.php?artist=" +
                                    encodeQueryValue(advanced.getArtist()) + "&album=" +
                                    encodeQueryValue(advanced.getAlbum()) + "&tracktitle=" +
                                    encodeQueryValue(advanced.getTitle()));
                            if (!xml2.isEmpty()) {
                                trackInfoAdvanced = parseAutotagXml(advanced, xml2);
                                if (trackInfoAdvanced != null) {
                                    isCoverFound = true;

                                    logEvent("MP3A_TrackFoundScript_Z");
                                    Timber.d("ztagger9: Tracks FOUND mitarix");
                                } else {
                                    logEvent("MP3A_TrackNotFoundScript_Z");
                                    Timber.d("ztagger9: Tracks NOT FOUND mitarix");

                                    isCoverFound = false;
                                }
                            }
                        }
                        // Logged only when neither source produced a parsable result.
                        if (!isCoverFound) {
                            logEvent("MP3A_TrackNotFoundAtAll");
                            Timber.d("ztagger9: MP3A_TrackNotFoundAtAll");
                        }
                    }
                } catch (Exception e) {
                    Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());

                    // After an exception mTrackList is null, so the isEmpty call in doUIAfter
                    // throws and its catch shows the no-results toast.
                    mTrackList = null;
                    logEvent("MP3A_Exception_Work");
                    Timber.d("ztagger9: MP3A_Exception_Work tagger");
                }
            }

            @SuppressWarnings("unchecked")
            @Override
            public void doUIAfter() {
                try {
                    // AutotagActivity opens only when mTrackList holds entries after the work
                    // step; otherwise the user sees the no-results toast.
                    if (!mTrackList.isEmpty()) {
                        logEvent("MP3A_Autotag_Mp3ActivityFoundTracks");
                        Timber.d("ztagger9: Tagger track found %s - %s -%s", advanced.getArtist(), advanced.getTitle(), advanced.getAlbum());

                        // Built from the static search model, so it carries the artist, album and
                        // title from the search dialog rather than the fields edited on this
                        // screen.
                        TrackInfoAdvanced originalTrack = new TrackInfoAdvanced(advanced.getId(), advanced.getPath(),
                                advanced.getArtist(), advanced.getTitle(), advanced.getAlbum(), advanced.getGenre(),
                                advanced.getYear(), advanced.getTrack(), advanced.getComment(), advanced.getComment(), advanced.getAlbumArtist(),
                                advanced.getComposer(), advanced.getDiscnumber(), "", advanced.getLyrics(), advanced.getSyncedLyrics(),
                                advanced.getCoverURL());

                        Intent intent = new Intent(context, AutotagActivity.class);
                        intent.putExtra("TRACKLIST", (Serializable) mTrackList);
                        intent.putExtra("ORIGINALTRACK", originalTrack);
                        // Tells AutotagActivity which screen started it. Here it is a name string,
                        // unlike the number this screen parses from its own FROM_ACTIVITY extra.
                        intent.putExtra("FROM_ACTIVITY", "REPLACE_TAGS_ACTIVITY");
                        startActivity(intent);
                    } else {
                        logEvent("MP3A_Autotag_Mp3ActivityNoResults");
                        Toast.makeText(getApplicationContext(), R.string.autotag_mgs_no_results, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Timber.d("ztagger9 - EXCEPTION %s ", e.getLocalizedMessage());

                    logEvent("MP3A_Exception_doUIAfter");
                    Timber.d("ztagger9: MP3A_Exception_doUIAfter tagger");
                    // Toast mgs No results
                    Toast.makeText(getApplicationContext(), R.string.autotag_mgs_no_results, Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    public void searchCover(){
        // Seeds the model from the last dialog values so the dialog opens with the previous query;
        // onOK copies the values again after the user has edited them.
        advanced.setArtist(dlgSearchArtist);
        advanced.setAlbum(dlgSearchAlbum);
        advanced.setTitle(dlgSearchTitle);

        mTrackList = new ArrayList<>();

        DialogSearchSong.show(this, advanced.getArtist(), advanced.getAlbum(), advanced.getTitle(), "Ok", "Cancel", new DialogSearchSong.Handler() {
            @Override
            public void onOK() {
                // Reset so the isEmpty check in doWork lets the lookup run.
                mTrackList = new ArrayList<>();
                // Update song
                advanced.setArtist(dlgSearchArtist);
                advanced.setAlbum(dlgSearchAlbum);
                advanced.setTitle(dlgSearchTitle);

                Timber.d("ztagger11: onOK %s - %s - %s", dlgSearchArtist, dlgSearchAlbum, dlgSearchTitle);
                searchCoverAsync();

                logEvent("IconMp3ActivityAutotagger");
            }

            @Override
            public void onCancel() {
                Timber.d("ztagger11: onCancel %s - %s - %s", advanced.getArtist(), advanced.getAlbum(), advanced.getTitle());
            }
        });
    }

    public void searchCoverAsync() {
        executeWithMessage(R.string.fab_autotag_files, true, mitarixSearchCover(0));
    }

    // Set cover from AutotagActivity
    public void setCoverFromAutotagActivity() {
        // Expects replaceTagsAdvanced to hold a cover already; a null bitmap makes
        // createScaledBitmap throw.
        ImageView coverImg = findViewById(R.id.coverImg);

        Bitmap bitmap = replaceTagsAdvanced.getCover();
        coverImg.setImageBitmap(Bitmap.createScaledBitmap(bitmap, 200, 200, true));

        // Change save icon
        changeSaveIcon(true);
    }

    /**
     * Reset in doUIBefore, then set by the search job's work step as each source is tried.
     */
    boolean isCoverFound = false;

    // TextWatch event to editText
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Finds the changed field by comparing the Editable's identity with each field's
            // editable text. The matching branch sets its flag, enables save, copies the field's
            // whole text into replaceTagsAdvanced and appends " (changed)" to that field's label.
            // Text set by code also triggers this.
            EditText artistEdit = findViewById(R.id.artistEdit);
            EditText albumEdit = findViewById(R.id.albumEdit);
            EditText trackEdit = findViewById(R.id.trackEdit);
            EditText yearEdit = findViewById(R.id.yearEdit);
            EditText genreEdit = findViewById(R.id.genreEdit);
            EditText albumArtistEdit = findViewById(R.id.albumArtistEdit);
            EditText composerEdit = findViewById(R.id.composerEdit);
            EditText commentEdit = findViewById(R.id.commentEdit);
            EditText discnumberEdit = findViewById(R.id.discnumberEdit);
            // ambit text view
            TextView tv_album = findViewById(R.id.mp3Album);
            TextView tv_artist = findViewById(R.id.mp3Artist);
            TextView tv_track = findViewById(R.id.mp3Track);
            TextView tv_year = findViewById(R.id.mp3Year);
            TextView tv_genre = findViewById(R.id.mp3Genre);
            TextView tv_albumArtist = findViewById(R.id.mp3AlbumArtist);
            TextView tv_composer = findViewById(R.id.mp3Composer);
            TextView tv_comment = findViewById(R.id.mp3Comment);
            TextView tv_discnumber = findViewById(R.id.mp3Discnumber);
            // edit text changed
            if (s == artistEdit.getEditableText()) {
                isArtistChanged = true;

                // Change save icon
                changeSaveIcon(true);

                replaceTagsAdvanced.setArtist(artistEdit.getText().toString());

                tv_artist.setText(getString(R.string.edit_mp3artist) + " (changed)");

                Timber.d("ztagger11: artistEdit afterTextChanged %s ...", replaceTagsAdvanced.getArtist());
            }
            if (s == albumEdit.getEditableText()) {
                // Change save icon
                changeSaveIcon(true);

                isAlbumChanged = true;

                replaceTagsAdvanced.setAlbum(albumEdit.getText().toString());

                tv_album.setText(getString(R.string.edit_mp3album) + " (changed)");

                Timber.d("ztagger11: albumEdit afterTextChanged %s ...", replaceTagsAdvanced.getAlbum());
            }
            if (s == trackEdit.getEditableText()) {
                isTrackChanged = true;
                // Change save icon
                changeSaveIcon(true);

                // The track is kept as typed text with no numeric check, so "3/12" is stored
                // unchanged.
                replaceTagsAdvanced.setTrack(trackEdit.getText().toString());

                tv_track.setText(getString(R.string.edit_mp3track) + " (changed)");

                Timber.d("ztagger11: trackEdit afterTextChanged %s ...", replaceTagsAdvanced.getTrack());
            }
            if (s == yearEdit.getEditableText()) {
                isYearChanged = true;
                // Change save icon
                changeSaveIcon(true);

                // The year is stored as raw text too; "199" or "1999a" is accepted as typed.
                replaceTagsAdvanced.setYear(yearEdit.getText().toString());

                tv_year.setText(getString(R.string.edit_mp3year) + " (changed)");

                Timber.d("ztagger11: yearEdit afterTextChanged %s ...", replaceTagsAdvanced.getYear());
            }
            if (s == genreEdit.getEditableText()) {
                isGenreChanged = true;
                // Change save icon
                changeSaveIcon(true);

                replaceTagsAdvanced.setGenre(genreEdit.getText().toString());

                tv_genre.setText(getString(R.string.edit_mp3genre) + " (changed)");

                Timber.d("ztagger11: genreEdit afterTextChanged %s ...", replaceTagsAdvanced.getGenre());
            }
            if (s == albumArtistEdit.getEditableText()) {
                isAlbumArtistChanged = true;
                // Change save icon
                changeSaveIcon(true);

                replaceTagsAdvanced.setAlbumArtist(albumArtistEdit.getText().toString());

                tv_albumArtist.setText(getString(R.string.edit_mp3albumartist) + " (changed)");

                Timber.d("ztagger11: albumArtistEdit afterTextChanged %s ...", replaceTagsAdvanced.getAlbumArtist());
            }
            if (s == composerEdit.getEditableText()) {
                isComposerChanged = true;
                // Change save icon
                changeSaveIcon(true);

                replaceTagsAdvanced.setComposer(composerEdit.getText().toString());

                tv_composer.setText(getString(R.string.edit_mp3composer) + " (changed)");

                Timber.d("ztagger11: composerEdit afterTextChanged %s ...", replaceTagsAdvanced.getComposer());
            }
            if (s == commentEdit.getEditableText()) {
                isCommentChanged = true;
                // Change save icon
                changeSaveIcon(true);

                replaceTagsAdvanced.setComment(commentEdit.getText().toString());

                tv_comment.setText(getString(R.string.edit_mp3comment) + " (changed)");

                Timber.d("ztagger11: commentEdit afterTextChanged %s ...", replaceTagsAdvanced.getComment());
            }
            if (s == discnumberEdit.getEditableText()) {
                isDiscNumberChanged = true;
                // Change save icon
                changeSaveIcon(true);

                replaceTagsAdvanced.setDiscnumber(discnumberEdit.getText().toString());

                tv_discnumber.setText(getString(R.string.edit_discnumber) + " (changed)");

                Timber.d("ztagger11: discnumberEdit afterTextChanged %s ...", replaceTagsAdvanced.getDiscnumber());
            }
        }
    };

    // Change background and selected editText when the editText is focus
    private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Swaps the background between the selected and unselected drawables on the field that
            // gained or lost focus. The views are looked up again on every call, and a view that
            // matches none of the nine fields is left unchanged.
            EditText artistEdit = findViewById(R.id.artistEdit);
            EditText albumEdit = findViewById(R.id.albumEdit);
            EditText trackEdit = findViewById(R.id.trackEdit);
            EditText yearEdit = findViewById(R.id.yearEdit);
            EditText genreEdit = findViewById(R.id.genreEdit);
            EditText albumArtistEdit = findViewById(R.id.albumArtistEdit);
            EditText composerEdit = findViewById(R.id.composerEdit);
            EditText commentEdit = findViewById(R.id.commentEdit);
            EditText discnumberEdit = findViewById(R.id.discnumberEdit);

            if (hasFocus) {
                if (v == artistEdit) {
                    artistEdit.setBackgroundResource(R.drawable.edit_box_rectangle_selected);
                }
                if (v == albumEdit) {
                    albumEdit.setBackgroundResource(R.drawable.edit_box_rectangle_selected);
                }
                if (v == trackEdit) {
                    trackEdit.setBackgroundResource(R.drawable.edit_box_rectangle_selected);
                }
                if (v == yearEdit) {
                    yearEdit.setBackgroundResource(R.drawable.edit_box_rectangle_selected);
                }
                if (v == genreEdit) {
                    genreEdit.setBackgroundResource(R.drawable.edit_box_rectangle_selected);
                }
                if (v == albumArtistEdit) {
                    albumArtistEdit.setBackgroundResource(R.drawable.edit_box_rectangle_selected);
                }
                if (v == composerEdit) {
                    composerEdit.setBackgroundResource(R.drawable.edit_box_rectangle_selected);
                }
                if (v == commentEdit) {
                    commentEdit.setBackgroundResource(R.drawable.edit_box_rectangle_selected);
                }
                if (v == discnumberEdit) {
                    discnumberEdit.setBackgroundResource(R.drawable.edit_box_rectangle_selected);
                }
            } else {
                if (v == artistEdit) {
                    artistEdit.setBackgroundResource(R.drawable.edit_box_rectangle_unselected);
                }
                if (v == albumEdit) {
                    albumEdit.setBackgroundResource(R.drawable.edit_box_rectangle_unselected);
                }
                if (v == trackEdit) {
                    trackEdit.setBackgroundResource(R.drawable.edit_box_rectangle_unselected);
                }
                if (v == yearEdit) {
                    yearEdit.setBackgroundResource(R.drawable.edit_box_rectangle_unselected);
                }
                if (v == genreEdit) {
                    genreEdit.setBackgroundResource(R.drawable.edit_box_rectangle_unselected);
                }
                if (v == albumArtistEdit) {
                    albumArtistEdit.setBackgroundResource(R.drawable.edit_box_rectangle_unselected);
                }
                if (v == composerEdit) {
                    composerEdit.setBackgroundResource(R.drawable.edit_box_rectangle_unselected);
                }
                if (v == commentEdit) {
                    commentEdit.setBackgroundResource(R.drawable.edit_box_rectangle_unselected);
                }
                if (v == discnumberEdit) {
                    discnumberEdit.setBackgroundResource(R.drawable.edit_box_rectangle_unselected);
                }
            }
        }
    };
}
