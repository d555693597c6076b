/*
 * Search dialog with artist, album and title fields prefilled from the constructor. show() builds
 * the dialog and keeps it in the static dlg. It then stores the button labels and Handler, shows
 * the dialog, widens the window and lets it take keyboard focus. onCreate sets the labels, and
 * Init() fills the fields and attaches listeners. On OK, the current field texts are copied into
 * the static dlgSearchArtist, dlgSearchAlbum and dlgSearchTitle fields of BaseActivity before
 * Handler.onOK() runs, so the handler reads the user's input from there rather than from
 * arguments. Back presses and outside touches do not close it; only the buttons do.
 */
package com.mitarix.audiotagger;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mitarix.audiotagger.util.UtilBasic;

import timber.log.Timber;

public class DialogSearchSong extends AlertDialog implements View.OnClickListener {
    Context context;
    String artist,album,title;
    /**
     * Holds the most recently shown instance; each call to show() replaces it.
     */
    static DialogSearchSong dlg;


    public abstract static class Handler {
        public abstract void onOK();
        public void onCancel() {
        }
    }

    /**
     * The three values are only kept here; Init() copies them into the edit fields once the layout
     * exists in onCreate.
     */
    public DialogSearchSong(Context context,String artist, String album, String title) {
        super(context, R.style.customAlertDialog);
        this.context = context;
        this.artist = artist;
        this.album = album;
        this.title = title;
    }
    private String yes;
    private String cancel;
    private Handler handler;

    //Custom dialog
    public static void show(Context context,
                            String artist, String album, String title,
                            String yes, String cancel,
                            Handler handler) {
        dlg = new DialogSearchSong(context, artist, album, title);
        dlg.setDetails(yes, cancel);
        dlg.setHandler(handler);
        // Cancelable is set, but onBackPressed is overridden to do nothing and outside touches are
        // turned off in onCreate.
        dlg.setCancelable(true);
        dlg.show();

        Rect rect = UtilBasic.getScreenResolution(context);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dlg.getWindow().getAttributes());
        // Width is the screen width minus 120 pixels, so 720 becomes 600; the height keeps
        // whatever the copied attributes hold.
        params.width = rect.width() - 120;
        dlg.getWindow().setAttributes(params);
        // allow the edit fields to take focus and show the keyboard
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        Timber.d("ztagger11: %s - %s - %s", artist,album,title);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.dialog_search_song);

        setCtrlText(R.id.ok, yes);
        setCtrlText(R.id.cancel, cancel);

        setCanceledOnTouchOutside(false);
        findViewById(R.id.ok).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);

        // Must follow setContentView, because Init() looks up the edit fields in the inflated
        // layout and uses them without null checks.
        Init();

    }

    private void setCtrlText(int controlId, String text) {
        TextView btn = (TextView)findViewById(controlId);
        if (btn != null) {
            btn.setText(text);
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setDetails(String yes, String cancel) {
        this.yes = yes;
        this.cancel = cancel;
    }

    public void onClick(View v) {

        // Looked up on every click; only the OK branch reads them.
        EditText artistEdit = (EditText) findViewById(R.id.artistEdit);
        EditText albumEdit = (EditText) findViewById(R.id.albumEdit);
        EditText titleEdit = (EditText) findViewById(R.id.titleEdit);

        if (R.id.ok == v.getId()) {
            // An empty field is stored as an empty string, since getText().toString() yields ""
            // for it.
            BaseActivity.dlgSearchArtist = artistEdit.getText().toString();
            BaseActivity.dlgSearchAlbum = albumEdit.getText().toString();
            BaseActivity.dlgSearchTitle = titleEdit.getText().toString();
            Timber.d("ztagger11: onClick %s - %s - %s", BaseActivity.dlgSearchArtist, BaseActivity.dlgSearchAlbum,BaseActivity.dlgSearchTitle);
            handler.onOK();
            dismiss();
        } else if (R.id.cancel == v.getId()) {
            // Cancel leaves the BaseActivity search fields as they were.
            handler.onCancel();
            dismiss();
        }
    }

    void Init() {

        EditText artistEdit = (EditText) findViewById(R.id.artistEdit);
        EditText albumEdit = (EditText) findViewById(R.id.albumEdit);
        EditText titleEdit = (EditText) findViewById(R.id.titleEdit);

        artistEdit.setText(artist);
        albumEdit.setText(album);
        titleEdit.setText(title);

        // Both listeners are shared by all three fields; each callback tells the fields apart by
        // comparing the view it receives.
        EditText[] arrEditTexts = {artistEdit, albumEdit, titleEdit};

        for(EditText item : arrEditTexts) {
            item.setOnFocusChangeListener(focusListener);
        }
        for(EditText item : arrEditTexts) {
            item.addTextChangedListener(textWatcher);
        }

    }
    /**
     * Swaps a field's background between the selected and unselected drawables as it gains or
     * loses focus, comparing v by identity with each freshly looked-up field.
     */
    private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            EditText artistEdit = (EditText) findViewById(R.id.artistEdit);
            EditText albumEdit = (EditText) findViewById(R.id.albumEdit);
            EditText titleEdit = (EditText) findViewById(R.id.titleEdit);

            if (hasFocus) {
                if (v == artistEdit) artistEdit.setBackgroundResource(R.drawable.edit_box_rectangle_black_selected);
                if (v == albumEdit) albumEdit.setBackgroundResource(R.drawable.edit_box_rectangle_black_selected);
                if (v == titleEdit) titleEdit.setBackgroundResource(R.drawable.edit_box_rectangle_black_selected);
            } else {
                if (v == artistEdit) artistEdit.setBackgroundResource(R.drawable.edit_box_rectangle_black_unselected);
                if (v == albumEdit) albumEdit.setBackgroundResource(R.drawable.edit_box_rectangle_black_unselected);
                if (v == titleEdit) titleEdit.setBackgroundResource(R.drawable.edit_box_rectangle_black_unselected);
            }
        }
    };

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            EditText artistEdit = (EditText) findViewById(R.id.artistEdit);
            EditText albumEdit = (EditText) findViewById(R.id.albumEdit);
            EditText titleEdit = (EditText) findViewById(R.id.titleEdit);

            TextView tblAlbum = (TextView) findViewById(R.id.mp3Album);
            TextView tblArtist = (TextView) findViewById(R.id.mp3Artist);
            TextView tblTitle = (TextView) findViewById(R.id.mp3Title);

            artistEdit.getEditableText();
            albumEdit.getEditableText();
            titleEdit.getEditableText();
               }
    };
    /**
     * Left empty so the back key neither closes nor cancels the dialog.
     */
    @Override
    public void onBackPressed() {
        //Do Nothing
    }

}
