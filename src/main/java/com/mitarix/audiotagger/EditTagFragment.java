/*
 * Fragment page where the user edits eleven tag fields of the current track, held in a shared
 * Mp3InfoAdvanced. load() takes the object from Mp3Activity's static state and shows the cover and
 * a background image. It fills the fields only while Mp3Activity.counterFragment is zero, toggles
 * the lyrics preview and attaches listeners. After that, every keystroke sets
 * isTxtChangedEditTagFragment and calls save(), which writes every field back into the object,
 * copies the lyrics into the LyricsFragment page, and lets the activity update its save icon.
 * Static Mp3Activity flags steer which paths run; tapping the cover toggles the bottom sheet, and
 * a long press starts auto tagging.
 */
package com.mitarix.audiotagger;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.mitarix.audiotagger.model.Mp3InfoAdvanced;
import com.mitarix.audiotagger.util.PaletteUtils;

import timber.log.Timber;

public class EditTagFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Set to the host activity in onCreateView; null before that.
     */
    Context context;
    View view = null;
    /**
     * Starts as whatever Mp3Activity.getInfo() returns when the fragment is constructed; load()
     * replaces it with Mp3Activity.advanced, so save() writes into that object.
     */
    public Mp3InfoAdvanced advanced = Mp3Activity.getInfo();
    /**
     * Set by the text watcher and cleared by save() once the fields are written, so save() does
     * nothing unless a field has changed since the last write.
     */
    public boolean isTxtChangedEditTagFragment = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        view = inflater.inflate(R.layout.fragment_edit_tag, container, false);
        return inflater.inflate(R.layout.fragment_edit_tag, container, false);
    }

    // Toggles the bottom sheet between expanded (3) and hidden (5)
    public void onClick(View v) {

        // Mp3Activity.isBottomSheetOpen is updated together with setState so the next tap takes
        // the opposite branch.
        if (!Mp3Activity.isBottomSheetOpen) {
            Mp3Activity.mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            Mp3Activity.isBottomSheetOpen  = true;
        }else{
            Mp3Activity.mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            Mp3Activity.isBottomSheetOpen  = false;
        }
    }

    @Override
    public boolean onLongClick(View view) {

        ((Mp3Activity)getActivity()).autoTagAsync(0);

        // Returning true consumes the long press, so the cover's click listener does not also
        // toggle the bottom sheet.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume increments the shared counter, and load() fills the fields only while it is
        // zero; once a resume has run, later loads leave the typed text in place.
        Mp3Activity.counterFragment++;
        Timber.d("EditTagFragment onResume called %d", Mp3Activity.counterFragment );
    }
    /**
     * Needs the view from onCreateView, because every lookup goes through getView() without a null
     * check.
     */
    @Override
    public void load() {

        advanced = Mp3Activity.advanced;

        ImageView cover = (ImageView) getView().findViewById(R.id.coverImg);
        ImageView background_img = (ImageView) getView().findViewById(R.id.img_background);

        // With no cover bitmap, the placeholder album icon is shown instead.
        if (advanced.getCover() != null){
            cover.setImageDrawable(new BitmapDrawable(getResources(), advanced.getCover()));
        }else{
            cover.setImageResource(R.mipmap.album);
        }

        // After auto tagging or a cover change, the background is rebuilt as a gradient sized to
        // the cover, which assumes getCover() is not null on this path; otherwise the activity's
        // existing background bitmap is reused.
        if(Mp3Activity.isAutoTagDialogCalled || Mp3Activity.isCoverChanged){
            background_img.setImageBitmap(PaletteUtils.getGradientBitmap(advanced.getCover(), advanced.getCover().getWidth(),
                    advanced.getCover().getHeight()));
        }else{
            background_img.setImageBitmap(Mp3Activity.getInstance().getBackgroundBitmap());
        }

            LyricsFragment lyricFrag = (LyricsFragment) Mp3Activity.pageAdapter.getItem(1);
            SyncedLyricsFragment syncedLyrics = (SyncedLyricsFragment) Mp3Activity.pageAdapter.getItem(2);

            // Only a count of zero fills the eleven fields from the object; any other count leaves
            // their current text untouched.
            if(Mp3Activity.counterFragment == 0 ) {

                setCtrlText(R.id.artistEdit, advanced.getArtist());
                setCtrlText(R.id.titleEdit, advanced.getTitle());
                setCtrlText(R.id.albumEdit, advanced.getAlbum());
                setCtrlText(R.id.trackEdit, advanced.getTrack());
                setCtrlText(R.id.yearEdit, advanced.getYear());
                setCtrlText(R.id.genreEdit, advanced.getGenre());
                setCtrlText(R.id.albumArtistEdit, advanced.getAlbumArtist());
                setCtrlText(R.id.composerEdit, advanced.getComposer());
                setCtrlText(R.id.commentEdit, advanced.getComment());
                setCtrlText(R.id.discnumberEdit, advanced.getDiscnumber());
                setCtrlText(R.id.lyricsEdit,advanced.getLyrics());

            }
            TextView lyrics = (TextView) getView().findViewById(R.id.txtLyrics);

        // BaseActivity.isShowLyrics decides whether the txtLyrics view is hidden, or filled with
        // the lyrics and shown.
        if(!BaseActivity.isShowLyrics){
            lyrics.setVisibility(View.GONE);
        }else{
            setCtrlText(R.id.txtLyrics,advanced.getLyrics());
            lyrics.setVisibility(View.VISIBLE);
        }

            //Loading textwatcher here
        cover.setClickable(true);
        // This fragment handles both tap and long press on the cover. The text watcher is attached
        // after the fields are filled above, so loading their values does not mark them changed or
        // call save().
        cover.setOnClickListener(this);
        cover.setOnLongClickListener(this);
            ((EditText) getView().findViewById(R.id.artistEdit)).addTextChangedListener(textWatcher);
            ((EditText) getView().findViewById(R.id.titleEdit)).addTextChangedListener(textWatcher);
            ((EditText) getView().findViewById(R.id.albumEdit)).addTextChangedListener(textWatcher);
            ((EditText) getView().findViewById(R.id.trackEdit)).addTextChangedListener(textWatcher);
            ((EditText) getView().findViewById(R.id.yearEdit)).addTextChangedListener(textWatcher);
            ((EditText) getView().findViewById(R.id.genreEdit)).addTextChangedListener(textWatcher);
            ((EditText) getView().findViewById(R.id.albumArtistEdit)).addTextChangedListener(textWatcher);
            ((EditText) getView().findViewById(R.id.composerEdit)).addTextChangedListener(textWatcher);
            ((EditText) getView().findViewById(R.id.commentEdit)).addTextChangedListener(textWatcher);
            ((EditText) getView().findViewById(R.id.discnumberEdit)).addTextChangedListener(textWatcher);
            ((EditText) getView().findViewById(R.id.lyricsEdit)).addTextChangedListener(textWatcher);


            // All eleven fields share focusListener, which tells them apart by identity.
            EditText[] arrEditTexts = {
                    (EditText) getView().findViewById(R.id.titleEdit),
                    (EditText) getView().findViewById(R.id.artistEdit),
                    (EditText) getView().findViewById(R.id.albumEdit),
                    (EditText) getView().findViewById(R.id.genreEdit),
                    (EditText) getView().findViewById(R.id.trackEdit),
                    (EditText) getView().findViewById(R.id.yearEdit),
                    (EditText) getView().findViewById(R.id.discnumberEdit),
                    (EditText) getView().findViewById(R.id.albumArtistEdit),
                    (EditText) getView().findViewById(R.id.composerEdit),
                    (EditText) getView().findViewById(R.id.commentEdit),
                    (EditText) getView().findViewById(R.id.lyricsEdit)

            };

            for(EditText item : arrEditTexts) {
                item.setOnFocusChangeListener(focusListener);
            }

    }
    /**
     * Each focus change looks up all eleven fields again and sets the selected or unselected
     * background only on the one that matches v.
     */
    private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
            EditText titleEdit = (EditText) getView().findViewById(R.id.titleEdit);
            EditText artistEdit = (EditText) getView().findViewById(R.id.artistEdit);
            EditText albumEdit = (EditText) getView().findViewById(R.id.albumEdit);
            EditText trackEdit = (EditText) getView().findViewById(R.id.trackEdit);
            EditText yearEdit = (EditText) getView().findViewById(R.id.yearEdit);
            EditText genreEdit = (EditText) getView().findViewById(R.id.genreEdit);
            EditText albumArtistEdit = (EditText) getView().findViewById(R.id.albumArtistEdit);
            EditText composerEdit = (EditText) getView().findViewById(R.id.composerEdit);
            EditText commentEdit = (EditText) getView().findViewById(R.id.commentEdit);
            EditText discnumberEdit = (EditText) getView().findViewById(R.id.discnumberEdit);
            EditText lyricsEdit = (EditText) getView().findViewById(R.id.lyricsEdit);



            if (hasFocus) {
                if (v == titleEdit) titleEdit.setBackgroundResource(R.drawable.edit_box_rectangle_selected);
                if (v == artistEdit) artistEdit.setBackgroundResource(R.drawable.edit_box_rectangle_selected);
                if (v == albumEdit) albumEdit.setBackgroundResource(R.drawable.edit_box_rectangle_selected);
                if (v == trackEdit) trackEdit.setBackgroundResource(R.drawable.edit_box_rectangle_selected);
                if (v == yearEdit) yearEdit.setBackgroundResource(R.drawable.edit_box_rectangle_selected);
                if (v == genreEdit) genreEdit.setBackgroundResource(R.drawable.edit_box_rectangle_selected);
                if (v == albumArtistEdit) albumArtistEdit.setBackgroundResource(R.drawable.edit_box_rectangle_selected);
                if (v == composerEdit) composerEdit.setBackgroundResource(R.drawable.edit_box_rectangle_selected);
                if (v == commentEdit) commentEdit.setBackgroundResource(R.drawable.edit_box_rectangle_selected);
                if (v == discnumberEdit) discnumberEdit.setBackgroundResource(R.drawable.edit_box_rectangle_selected);
                if (v == lyricsEdit) lyricsEdit.setBackgroundResource(R.drawable.edit_box_rectangle_selected);

            } else {
                if (v == titleEdit) titleEdit.setBackgroundResource(R.drawable.edit_box_rectangle_unselected);
                if (v == artistEdit) artistEdit.setBackgroundResource(R.drawable.edit_box_rectangle_unselected);
                if (v == albumEdit) albumEdit.setBackgroundResource(R.drawable.edit_box_rectangle_unselected);
                if (v == trackEdit) trackEdit.setBackgroundResource(R.drawable.edit_box_rectangle_unselected);
                if (v == yearEdit) yearEdit.setBackgroundResource(R.drawable.edit_box_rectangle_unselected);
                if (v == genreEdit) genreEdit.setBackgroundResource(R.drawable.edit_box_rectangle_unselected);
                if (v == albumArtistEdit) albumArtistEdit.setBackgroundResource(R.drawable.edit_box_rectangle_unselected);
                if (v == composerEdit) composerEdit.setBackgroundResource(R.drawable.edit_box_rectangle_unselected);
                if (v == commentEdit) commentEdit.setBackgroundResource(R.drawable.edit_box_rectangle_unselected);
                if (v == discnumberEdit) discnumberEdit.setBackgroundResource(R.drawable.edit_box_rectangle_unselected);
                if (v == lyricsEdit) lyricsEdit.setBackgroundResource(R.drawable.edit_box_rectangle); //textearea needs a different style
            }
        }
    };
    /**
     * Copies the fields into advanced only when a change is pending and
     * Mp3Activity.isAutoTagDialogCalled is false; the lyrics page at adapter position 1 is then
     * given the same lyrics text.
     */
    @Override
    public void save(){
        // While the auto-tag flag is set, edits are not written back, and the pending flag stays
        // set for the next call.
        if(!Mp3Activity.isAutoTagDialogCalled){

            //******** Updating Advanced Mp3 Object ********************************//
            LyricsFragment lyricFrag = (LyricsFragment) Mp3Activity.pageAdapter.getItem(1);

            if(isTxtChangedEditTagFragment) {
                advanced.setArtist(getCtrlText(R.id.artistEdit));
                advanced.setTitle(getCtrlText(R.id.titleEdit));
                advanced.setAlbum(getCtrlText(R.id.albumEdit));
                advanced.setTrack(getCtrlText(R.id.trackEdit));
                advanced.setYear(getCtrlText(R.id.yearEdit));
                advanced.setGenre(getCtrlText(R.id.genreEdit));
                advanced.setAlbumArtist(getCtrlText(R.id.albumArtistEdit));
                advanced.setComposer(getCtrlText(R.id.composerEdit));
                advanced.setComment(getCtrlText(R.id.commentEdit));
                advanced.setDiscnumber(getCtrlText(R.id.discnumberEdit));
                // All eleven fields are rewritten, not only the one that changed, so a single
                // keystroke copies the whole form.
                advanced.setLyrics(getCtrlText(R.id.lyricsEdit));

                //********** Updating edittext from lyricsfragment (Synchronizing two different fragment) *****************//
                lyricFrag.setCtrlText(R.id.plainLyricsEdit, advanced.getLyrics());
                // Cleared only after every field and the lyrics page have been written.
                isTxtChangedEditTagFragment = false;
                Timber.d("ztagger10: EditTagFragment save().");
            }
        }

    }
      /**
       * Detaches textWatcher from each of the eleven fields, so text set afterwards does not mark
       * the form changed or trigger save().
       */
      public void resetTextWatcher(){
        ((EditText) getView().findViewById(R.id.artistEdit)).removeTextChangedListener(textWatcher);
        ((EditText) getView().findViewById(R.id.titleEdit)).removeTextChangedListener(textWatcher);
        ((EditText) getView().findViewById(R.id.albumEdit)).removeTextChangedListener(textWatcher);
        ((EditText) getView().findViewById(R.id.trackEdit)).removeTextChangedListener(textWatcher);
        ((EditText) getView().findViewById(R.id.yearEdit)).removeTextChangedListener(textWatcher);
        ((EditText) getView().findViewById(R.id.genreEdit)).removeTextChangedListener(textWatcher);
        ((EditText) getView().findViewById(R.id.albumArtistEdit)).removeTextChangedListener(textWatcher);
        ((EditText) getView().findViewById(R.id.composerEdit)).removeTextChangedListener(textWatcher);
        ((EditText) getView().findViewById(R.id.commentEdit)).removeTextChangedListener(textWatcher);
        ((EditText) getView().findViewById(R.id.discnumberEdit)).removeTextChangedListener(textWatcher);
        ((EditText) getView().findViewById(R.id.lyricsEdit)).removeTextChangedListener(textWatcher);
    }
    /**
     * Writes on every character: onTextChanged fires for each edit, including text set by code
     * while the watcher is attached.
     */
    TextWatcher textWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {}

        public void beforeTextChanged(CharSequence s, int start, int count, int after)  { }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

            Timber.d("ztagger10: EditTagFragment onTextChanged...");

            // Must be set before save(), which returns without writing when it is false.
            isTxtChangedEditTagFragment = true;
            save();
            // Runs even when save() skipped the write because of the auto-tag flag.
            Mp3Activity.getInstance().changeSaveIcon(true);

        }

    };
    /**
     * Consumes the long press without any other action.
     */
    @Override
    public boolean onItemLongClick(View view) {

        return true;
    }
}
