/*
 * Copies and pastes a Uri through the system clipboard, using static state so the helpers can run
 * without a reference to an instance. The constructor stores the clipboard service and the newest
 * instance; it must run before any static method, because each one uses clipboardManager and
 * doCopy's failure toast uses the instance's context. doCopy places a raw Uri clip and records the
 * size of the bitmap MusicProvider returns for it. The getters then read that recorded size and
 * validity.
 */
package com.mitarix.audiotagger.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Toast;

import com.mitarix.audiotagger.model.MusicProvider;

public class Clipboard {

    final  Context context;
    static ClipboardManager clipboardManager;
    static Clipboard instance;
    static int height;
    static int width;
    static boolean isClipboardValid = false;

    /**
     * Each construction replaces the shared instance and manager, so the most recently built
     * Clipboard's context is the one used.
     */
    public Clipboard(Context context)        {
        this.context=context;
        instance = this;
        // Gets a handle to the clipboard service.
        clipboardManager = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public static Clipboard getInstance(){
        return instance;
    }

/**
 * Returns null when there is no clip, and also when the first item holds only text, since
 * ClipData.Item.getUri is null then.
 */
public static Uri doPaste(){
    Uri fUri = null;
    ClipData clipData = clipboardManager.getPrimaryClip();

    // No clip on the clipboard: nothing to paste.
    if (clipData == null) {
        return null;
    } else {
        // Only the first item is read; any further items are ignored.
        ClipData.Item item = clipData.getItemAt(0);
        fUri = item.getUri();
        return fUri;
            }
}

    public static void doCopy(String copyUri){
        Uri uri = Uri.parse(copyUri);
        // Clear the clipboard first, then put the image Uri on it.
        ClipData clip = ClipData.newPlainText("","");
        clipboardManager.setPrimaryClip(clip);

        clip = ClipData.newRawUri("Image label", uri);
        clipboardManager.setPrimaryClip(clip);
        // The clip stays on the clipboard even when no bitmap comes back. In that case only the
        // flag is cleared, and width and height keep their values from the last successful copy.
        Bitmap curBitmap = MusicProvider.getInstance().getBitmapFromThumb(copyUri);
        if (curBitmap != null){
            width  = curBitmap.getWidth();
            height = curBitmap.getHeight();
            isClipboardValid = true;
        }else{
            Toast.makeText(Clipboard.getInstance().context, "Can not copy to clipboard", Toast.LENGTH_SHORT).show();
            isClipboardValid = false;
        }
                 }

    /**
     * Width and height are static and shared, and mean something only while isClipboardValid is
     * true.
     */
    public int  getBitmapWidth(){
            return width;
    }

    public int  getBitmapHeight(){
        return height;
    }

    public boolean  isClipboardValid(){
        return isClipboardValid;
    }


    /**
     * True for any clip on the clipboard, including one not placed by doCopy.
     */
    public static boolean isClipboardActive(){
        return clipboardManager.getPrimaryClip() == null ? false: true;
    }
    }
