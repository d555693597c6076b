package com.mitarix.audiotagger.tagger;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.Toast;

import com.mitarix.audiotagger.model.Mp3Info;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import timber.log.Timber;

/**
 * Writes the synced lyrics of tracks as .lrc files into a folder the user picked.
 */
public class ExportSyncedLyrics {

    private final Context context;

    public ExportSyncedLyrics(Context context) {
        this.context = context;
    }

    /**
     * One "<audio file name without extension>.lrc" per track that has synced lyrics, written into
     * the picked tree; a toast tells how many were written.
     */
    public void onBatchExportLrcsClicked(List<Mp3Info> tracks, Uri treeUri) {
        Uri folder = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
        int written = 0;
        for (Mp3Info info : tracks) {
            String lrc = new TagUtil(context).getTagInfo(info).getSyncedLyrics();
            if (!lrc.matches("(?s).*\\[\\d+:\\d\\d.*")) continue; // no [mm:ss time tag: not synced
            String name = new File(info.getPath()).getName();
            int dot = name.lastIndexOf('.');
            if (dot > 0) name = name.substring(0, dot);
            try {
                // octet-stream, so the provider keeps the ".lrc" name and appends no extension
                Uri document = DocumentsContract.createDocument(context.getContentResolver(), folder,
                        "application/octet-stream", name + ".lrc");
                if (document == null) continue;
                try (OutputStream out = context.getContentResolver().openOutputStream(document)) {
                    out.write(lrc.getBytes(StandardCharsets.UTF_8));
                }
                written++;
            } catch (Exception e) {
                Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
            }
        }
        Toast.makeText(context, "Exported " + written + " LRC file(s)", Toast.LENGTH_LONG).show();
    }
}
