/*
 * Bottom sheet offering four cover-image actions: pick from the gallery, paste from the clipboard,
 * search, and delete. Each action has an icon and a text label wired to identical handlers. Each
 * handler logs, dismisses the sheet and forwards the call to the current ReplaceTagsActivity
 * through its static getInstance, so the sheet keeps no cover state of its own.
 */
package com.mitarix.audiotagger;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import timber.log.Timber;

public class CoverSheetDialogFragment extends BottomSheetDialogFragment {
    /**
     * Holds the inflated sheet layout returned by onCreateView.
     */
    View view;
    Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.menu_cover_sheet_dialog, container, false);

        // All eight ids must exist in the layout, because each lookup result has a listener set on
        // it directly.
        ImageView menu_gallery = view.findViewById(R.id.menu_gallery);
        ImageView menu_paste_from_clipboard = view.findViewById(R.id.menu_paste_from_clipboard);
        ImageView menu_search_cover = view.findViewById(R.id.menu_search_cover);
        ImageView menu_delete_cover = view.findViewById(R.id.menu_delete_cover);

        TextView txt_menu_gallery = view.findViewById(R.id.txt_menu_gallery);
        TextView txt_menu_paste_from_clipboard = view.findViewById(R.id.txt_menu_paste_from_clipboard);
        TextView txt_menu_search_cover = view.findViewById(R.id.txt_menu_search_cover);
        TextView txt_menu_delete_cover = view.findViewById(R.id.txt_menu_delete_cover);

        // Image Actions.
        menu_gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.d("ztagger11: menu_gallery clicked...");
                // The sheet is dismissed before the activity method is called. Every handler here
                // uses this same order.
                dismiss();
                selectCoverFromGallery();
            }
        });

        menu_paste_from_clipboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.d("ztagger11: menu_paste_from_clipboard clicked...");
                dismiss();
                pasteFromClipboard();
            }
        });

        menu_search_cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.d("ztagger11: menu_search_cover clicked...");
                dismiss();
                searchCover();
            }
        });

        menu_delete_cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.d("ztagger11: menu_delete_cover clicked...");
                dismiss();
                deleteCover();
            }
        });

        // Text actions.
        txt_menu_gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Caption taps mirror the icon taps above, so tapping an icon or its label
                // triggers the same action.
                Timber.d("ztagger11: txt_menu_gallery clicked...");
                dismiss();
                selectCoverFromGallery();
            }
        });

        txt_menu_paste_from_clipboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.d("ztagger11: txt_menu_paste_from_clipboard clicked...");
                dismiss();
                pasteFromClipboard();
            }
        });

        txt_menu_search_cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.d("ztagger11: txt_menu_search_cover clicked...");
                dismiss();
                searchCover();
            }
        });

        txt_menu_delete_cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.d("ztagger11: txt_menu_delete_cover clicked...");
                dismiss();
                deleteCover();
            }
        });
        return view;
    }

    /**
     * Only delegates to the base class. The activity receives no notice of dismissal.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps the host context passed in at attach time.
        this.context = context;
    }

    private void selectCoverFromGallery() {
        // Needs a live ReplaceTagsActivity, because the result of getInstance is used directly.
        // The three helpers below follow the same pattern.
        ReplaceTagsActivity.getInstance().selectCoverFromGallery();
    }

    private void pasteFromClipboard() {
        ReplaceTagsActivity.getInstance().pasteFromClipboard();
    }

    private void deleteCover() {
        ReplaceTagsActivity.getInstance().deleteCover();
    }

    private void searchCover() {
        ReplaceTagsActivity.getInstance().searchCover();
    }

    @Override
    public int getTheme() {
        // Makes the bottom sheet dialog use the app's own bottom sheet style.
        return R.style.AppBottomSheetDialogTheme;
    }
}
