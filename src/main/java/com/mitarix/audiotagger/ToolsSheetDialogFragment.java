/*
 * Bottom sheet with three tools for the main track list: find tracks with missing tags, search for
 * duplicates, and rescan all tracks. Each tool can be started from its icon or from its text
 * label, and both run the same MainActivity call. Every handler dismisses the sheet first and then
 * calls the live MainActivity instance, so MainActivity must exist while the sheet is shown.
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

public class ToolsSheetDialogFragment extends BottomSheetDialogFragment {
    Context context;
    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.menu_tools_sheet_dialog, container, false);
        ImageView menu_untagged_tracks = (ImageView) view.findViewById(R.id.menu_untagged_tracks);
        ImageView menu_search_dups = (ImageView) view.findViewById(R.id.menu_search_dups);
        ImageView menu_rescan_tracks = (ImageView) view.findViewById(R.id.menu_rescan_tracks);

        TextView txt_menu_untagged_tracks = (TextView) view.findViewById(R.id.txt_menu_untagged_tracks);
        TextView txt_menu_search_dups = (TextView) view.findViewById(R.id.txt_menu_search_dups);
        TextView txt_menu_rescan_tracks = (TextView) view.findViewById(R.id.txt_menu_rescan_tracks);

        menu_untagged_tracks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet is dismissed before the search call, so it is already closing when
                // MainActivity starts its work.
                dismiss();
                MainActivity.getInstance().searchMissingTags();
            }
        });

        menu_search_dups.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                MainActivity.getInstance().searchForDups();
            }
        });

        txt_menu_untagged_tracks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                MainActivity.getInstance().searchMissingTags();
            }
        });

        // Rescan calls refreshAdapter with 1 and logs an event. The icon logs "NavMenuRescanMusic"
        // and the label logs "RescanAllTracksTools", so the two entry points are counted
        // separately.
        menu_rescan_tracks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                MainActivity.getInstance().refreshAdapter(1);
                BaseActivity.logEvent("NavMenuRescanMusic");
            }
        });

        txt_menu_search_dups.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                MainActivity.getInstance().searchForDups();
            }
        });

        txt_menu_rescan_tracks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                MainActivity.getInstance().refreshAdapter(1);
                BaseActivity.logEvent("RescanAllTracksTools");
            }
        });

        return view;
    }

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
        // Keeps the host context given at attach time.
        this.context = context;
    }

    @Override
    public int getTheme() {
        // Uses the same bottom sheet theme as the sorting sheet.
        return (R.style.AppBottomSheetDialogTheme);
    }
}
