/*
 * Lyrics editor page of Mp3Activity: it shows the track's lyrics over a background image and
 * pushes edits back into the shared tag data. load takes the Mp3InfoAdvanced from Mp3Activity,
 * picks the background, fills the editor only on the first resume and attaches a watcher. Each
 * real change to the text calls save, which stores the lyrics on Mp3Activity.advanced and copies
 * them into the EditTagFragment on page 0.
 */
package com.mitarix.audiotagger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.mitarix.audiotagger.model.Mp3InfoAdvanced;
import com.mitarix.audiotagger.util.PaletteUtils;

import timber.log.Timber;

public class LyricsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set by the watcher on a real edit and cleared by save once the lyrics have been copied to
     * EditTagFragment.
     */
    public boolean isTxtChangedLyricsFragment=false;
    Mp3InfoAdvanced advanced;
    Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_lyrics, container, false);

        this.context = getActivity();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // load runs before the counter is incremented, so the first resume sees 0 and fills the
        // text, while later resumes keep whatever the editor already holds.
        load();

        Mp3Activity.counterLyricsFragment++;
        Timber.d("LyricsFragment onResume called %d", Mp3Activity.counterLyricsFragment);
    }

    @Override
    public void load() {
        Timber.d("ztagger10:LyricsFragment load()");
        advanced = Mp3Activity.getInfo();
        EditText plainLyricsEdit=(EditText) getView().findViewById(R.id.plainLyricsEdit);
        ImageView imgBackground = (ImageView) getView().findViewById(R.id.img_background);
        int[] tc = {Color.WHITE};
        Bitmap bitmap=null;
        // Reuses the activity's background unless auto-tagging ran or the cover changed; in that
        // case a gradient is built from the current cover at its full width and height.
        if(!Mp3Activity.isAutoTagDialogCalled && !Mp3Activity.isCoverChanged) {
            bitmap= Mp3Activity.getInstance().getBackgroundBitmap();
            imgBackground.setImageBitmap(bitmap);
        } else {
            bitmap= PaletteUtils.getGradientBitmap(advanced.getCover(),advanced.getCover().getWidth(),advanced.getCover().getHeight());
            imgBackground.setImageBitmap(bitmap);
        }
        if (Mp3Activity.counterLyricsFragment == 0) {
            setCtrlText(R.id.plainLyricsEdit, advanced.getLyrics());
            if(bitmap!= null) {
                // Text turns white only when a background bitmap exists.
                plainLyricsEdit.setTextColor(tc[0]);
            }
        }
        // The same watcher instance is attached on every load; resetTextWatcher detaches it.
        plainLyricsEdit.addTextChangedListener(textWatcher);
    }

    @Override
    public void save() {
        Timber.d("ztagger10:LyricsFragment save()");
        Mp3Activity.advanced.setLyrics(getCtrlText(R.id.plainLyricsEdit));
        // Expects page 0 of the pager to be an EditTagFragment, otherwise the cast throws.
        EditTagFragment editTagFragment = (EditTagFragment) Mp3Activity.pageAdapter.getItem(0);
        if(isTxtChangedLyricsFragment){
            editTagFragment.setCtrlText(R.id.lyricsEdit, advanced.getLyrics());
            isTxtChangedLyricsFragment=false;
        }

    }
    public void resetTextWatcher(){
        ((EditText) getView().findViewById(R.id.plainLyricsEdit)).removeTextChangedListener(textWatcher);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onItemLongClick(View viewTag) {
        return false;
    }


    TextWatcher textWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Leading and trailing whitespace is ignored: stored "la la" against typed "la la "
            // compares equal, and nothing is saved.
            if(!advanced.getLyrics().trim().equals(String.valueOf(s).trim())){
                Timber.d("ztagger10: LyricsFragment onTextChanged...");
                isTxtChangedLyricsFragment=true;
                // save stores the text and, because the flag was just set, copies it to
                // EditTagFragment and clears the flag again.
                save();
                Mp3Activity.getInstance().changeSaveIcon(true);
            }
        }
    };

}
