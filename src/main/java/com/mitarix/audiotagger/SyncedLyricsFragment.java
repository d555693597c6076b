/*
 * Tab fragment inside Mp3Activity that edits a track's synced lyrics. load sets the background
 * image and, only on the first pass, the lyrics text from the shared Mp3InfoAdvanced, then
 * attaches a text watcher. Whenever the field differs from the stored lyrics, the watcher flags a
 * change, save copies the text into Mp3Activity.advanced, and the activity's save icon is switched
 * on.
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

public class SyncedLyricsFragment extends BaseFragment implements View.OnClickListener {
    Context context;
    /**
     * Taken when the fragment is created and fetched again at each load, so comparisons use the
     * current track info.
     */
    Mp3InfoAdvanced advanced = Mp3Activity.getInfo();
    public boolean isTxtChangedSyncedLyricsFragment = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_synced_lyrics, container, false);
        context = getActivity();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Counts resumes in Mp3Activity; load checks this counter to decide whether to fill the
        // text.
        Mp3Activity.counterSyncedLyricsFragment++;
        Timber.d("LyricsFragment onResume called %d", Mp3Activity.counterLyricsFragment );
    }

    @Override
    public void load() {
        advanced = Mp3Activity.getInfo();
        EditText syncedLyricsEdit = (EditText) getView().findViewById(R.id.syncedLyricsEdit);
        ImageView imgBackground = (ImageView) getView().findViewById(R.id.img_background);
        Bitmap backgroundBitmap = null;
        int rgb[] = new int[1];
        rgb[0] = Color.WHITE;


        // After an auto-tag or a cover change, the gradient is rebuilt from the current cover,
        // which must then be non-null. Otherwise the activity's existing background is reused.
        if (Mp3Activity.isAutoTagDialogCalled || Mp3Activity.isCoverChanged) {
            backgroundBitmap = PaletteUtils.getGradientBitmap(advanced.getCover(), advanced.getCover().getWidth(), advanced.getCover().getHeight());
            imgBackground.setImageBitmap(backgroundBitmap);
        } else {
            backgroundBitmap = Mp3Activity.getInstance().getBackgroundBitmap();
            imgBackground.setImageBitmap(backgroundBitmap);
        }

        // The lyrics and white text color are applied only while the counter is 0, so later loads
        // keep whatever is in the field.
        if (Mp3Activity.counterSyncedLyricsFragment == 0) {
            setCtrlText(R.id.syncedLyricsEdit, advanced.getSyncedLyrics());
            if (backgroundBitmap != null) {
                syncedLyricsEdit.setTextColor(rgb[0]);
            }
        }

        // Each load adds the watcher again; resetTextWatcher is the way to remove it.
        syncedLyricsEdit.addTextChangedListener(textWatcher);
    }

    @Override
    public void save() {
        super.save();
        // Writes only when the watcher has flagged a change, then clears the flag.
        if(isTxtChangedSyncedLyricsFragment) {
            Mp3Activity.advanced.setSyncedLyrics(getCtrlText(R.id.syncedLyricsEdit));
            isTxtChangedSyncedLyricsFragment = false;
        }
    }

    public void resetTextWatcher() {
        EditText syncedLyrics = (EditText) getView().findViewById(R.id.syncedLyricsEdit);
        syncedLyrics.removeTextChangedListener(textWatcher);
    }

    TextWatcher textWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start,int count, int after) {
        }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Example: stored lyrics "[00:01]La" and field text "[00:01]Lab" differ, so the text
            // is saved at once and the save icon is lit. Text equal to the stored lyrics changes
            // nothing.
            if (!(advanced.getSyncedLyrics().equals(String.valueOf(s)))) {
                Timber.d("ztagger10: SyncedLyricsFragment onTextChanged...");
                isTxtChangedSyncedLyricsFragment = true;
                save();
                Mp3Activity.getInstance().changeSaveIcon(true);
            }
        }
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onItemLongClick(View v) {
        // Returning false leaves long clicks unconsumed.
        return false;
    }
}
