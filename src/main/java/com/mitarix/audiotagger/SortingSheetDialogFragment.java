/*
 * Bottom sheet that picks one of five track sort orders (artist, title, album, year, date added)
 * and applies it to the main track list. On open it reads pref_sortingCriteria from the default
 * SharedPreferences, falling back to SORT_BY_ARTIST, and checks the matching radio button. Apply
 * writes the checked choice to that preference through sortTracksByCriteria. sortTracks then reads
 * it back into BaseActivity.sortingCriteria, brings MainActivity forward, re-sorts its adapter and
 * closes the sheet. The preference is the only link between these two steps, so the write has to
 * come before sortTracks.
 */
package com.mitarix.audiotagger;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.mitarix.audiotagger.model.MusicProvider;

public class SortingSheetDialogFragment extends BottomSheetDialogFragment {
    Context context;
    View view;
    Button btn_apply;
    /**
     * Each text label pairs with the radio button of the same suffix, and a click on either
     * selects the same criterion.
     */
    TextView txt_sort_artist, txt_sort_title, txt_sort_album, txt_sort_year, txt_sort_date_added;
    RadioButton radio_sort_artist, radio_sort_title, radio_sort_album, radio_sort_year, radio_sort_date_added;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.menu_sorting_sheet_dialog, container, false);
        radio_sort_artist = (RadioButton) view.findViewById(R.id.radio_sort_artist);
        radio_sort_title = (RadioButton) view.findViewById(R.id.radio_sort_title);
        radio_sort_album = (RadioButton) view.findViewById(R.id.radio_sort_album);
        radio_sort_year = (RadioButton) view.findViewById(R.id.radio_sort_year);
        radio_sort_date_added = (RadioButton) view.findViewById(R.id.radio_sort_date_added);

        txt_sort_artist = (TextView) view.findViewById(R.id.txt_sort_artist);
        txt_sort_title = (TextView) view.findViewById(R.id.txt_sort_title);
        txt_sort_album = (TextView) view.findViewById(R.id.txt_sort_album);
        txt_sort_year = (TextView) view.findViewById(R.id.txt_sort_year);
        txt_sort_date_added = (TextView) view.findViewById(R.id.txt_sort_date_added);

        // Has to run after all ten views are found, because it sets their initial checks and click
        // listeners.
        sortRadioButtonClick(view);

        btn_apply = (Button) view.findViewById(R.id.btn_apply);
        btn_apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first checked button counts. If none is checked, nothing is written and
                // sortTracks reapplies the criterion stored earlier. Each choice is also passed to
                // BaseActivity.logEvent under the name of its constant.
                if (radio_sort_artist.isChecked()) {
                    sortTracksByCriteria(BaseActivity.SORT_BY_ARTIST);
                    BaseActivity.logEvent("SORT_BY_ARTIST");
                } else if (radio_sort_title.isChecked()) {
                    sortTracksByCriteria(BaseActivity.SORT_BY_TITLE);
                    BaseActivity.logEvent("SORT_BY_TITLE");
                } else if (radio_sort_album.isChecked()) {
                    sortTracksByCriteria(BaseActivity.SORT_BY_ALBUM);
                    BaseActivity.logEvent("SORT_BY_ALBUM");
                } else if (radio_sort_year.isChecked()) {
                    sortTracksByCriteria(BaseActivity.SORT_BY_YEAR);
                    BaseActivity.logEvent("SORT_BY_YEAR");
                } else if (radio_sort_date_added.isChecked()) {
                    sortTracksByCriteria(BaseActivity.SORT_BY_DATE_ADDED);
                    BaseActivity.logEvent("SORT_BY_DATE_ADDED");
                }

                // Runs after the preference write above, so it reads the newly chosen criterion.
                sortTracks();
            }
        });

        return view;
    }

    /**
     * Reads pref_sortingCriteria (default SORT_BY_ARTIST) into the shared
     * BaseActivity.sortingCriteria and writes it back. It then calls deleteTracksWithCaption on
     * the provider's track list before that list is re-sorted. It edits through
     * BaseActivity.mSharedPreferences, so that field must already be set, which
     * sortTracksByCriteria does.
     */
    public void sortTracks() {
        SharedPreferences.Editor editor = BaseActivity.mSharedPreferences.edit();
        BaseActivity.sortingCriteria = BaseActivity.mSharedPreferences.getInt("pref_sortingCriteria", BaseActivity.SORT_BY_ARTIST);
        editor.putInt("pref_sortingCriteria", BaseActivity.sortingCriteria).apply();

        MusicProvider provider = MusicProvider.getInstance();
        provider.deleteTracksWithCaption(provider.getTracks());

        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing MainActivity to the top instead of
        // stacking a new one, and FLAG_ACTIVITY_NO_ANIMATION skips the transition; the live
        // instance also serves as the intent's context.
        final Intent intent = new Intent(MainActivity.getInstance(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);

        // Sorts the live MainActivity adapter directly, using the criterion read at the start of
        // this method.
        MainActivity.getInstance().getAdapter().setAdapterListBySortingCriteria(provider.getTracks(), BaseActivity.sortingCriteria, true);

        // The sheet closes only after the list has been re-sorted.
        dismiss();
    }

    /**
     * Points BaseActivity.mSharedPreferences at the app's default preferences before writing, so
     * sortTracks has that field set. apply() writes to disk in the background but updates the
     * in-memory values at once, so the read straight after in sortTracks sees the new value.
     */
    private void sortTracksByCriteria(int criteria) {
        BaseActivity.mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(MitarixApp.appContext);
        BaseActivity.mSharedPreferences.edit().putInt("pref_sortingCriteria", criteria).apply();
    }

    /**
     * Checks the button for criteria and unchecks the other four, so exactly one stays checked; a
     * value matching none of the five constants leaves every button as it was.
     */
    private void setCheksforRadioButtons(int criteria) {
        if (criteria == BaseActivity.SORT_BY_ARTIST) {
            radio_sort_artist.setChecked(true);
            radio_sort_title.setChecked(false);
            radio_sort_album.setChecked(false);
            radio_sort_date_added.setChecked(false);
            radio_sort_year.setChecked(false);
        } else if (criteria == BaseActivity.SORT_BY_TITLE) {
            radio_sort_artist.setChecked(false);
            radio_sort_title.setChecked(true);
            radio_sort_album.setChecked(false);
            radio_sort_date_added.setChecked(false);
            radio_sort_year.setChecked(false);
        } else if (criteria == BaseActivity.SORT_BY_ALBUM) {
            radio_sort_artist.setChecked(false);
            radio_sort_title.setChecked(false);
            radio_sort_album.setChecked(true);
            radio_sort_date_added.setChecked(false);
            radio_sort_year.setChecked(false);
        } else if (criteria == BaseActivity.SORT_BY_YEAR) {
            radio_sort_artist.setChecked(false);
            radio_sort_title.setChecked(false);
            radio_sort_album.setChecked(false);
            radio_sort_date_added.setChecked(false);
            radio_sort_year.setChecked(true);
        } else if (criteria == BaseActivity.SORT_BY_DATE_ADDED) {
            radio_sort_artist.setChecked(false);
            radio_sort_title.setChecked(false);
            radio_sort_album.setChecked(false);
            radio_sort_date_added.setChecked(true);
            radio_sort_year.setChecked(false);
        }
    }

    /**
     * As a side effect, sets BaseActivity.sortingCriteria from the stored preference and checks
     * that button. It then gives each label and radio button a listener that selects its own
     * criterion. A selection here only changes the checks; nothing is stored until Apply.
     */
    private void sortRadioButtonClick(View v) {
        BaseActivity.sortingCriteria = PreferenceManager.getDefaultSharedPreferences(MitarixApp.appContext).getInt("pref_sortingCriteria", BaseActivity.SORT_BY_ARTIST);
        setCheksforRadioButtons(BaseActivity.sortingCriteria);

        txt_sort_artist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCheksforRadioButtons(BaseActivity.SORT_BY_ARTIST);
            }
        });
        radio_sort_artist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCheksforRadioButtons(BaseActivity.SORT_BY_ARTIST);
            }
        });


        txt_sort_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCheksforRadioButtons(BaseActivity.SORT_BY_TITLE);
            }
        });
        radio_sort_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCheksforRadioButtons(BaseActivity.SORT_BY_TITLE);
            }
        });

        txt_sort_album.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCheksforRadioButtons(BaseActivity.SORT_BY_ALBUM);
            }
        });
        radio_sort_album.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCheksforRadioButtons(BaseActivity.SORT_BY_ALBUM);
            }
        });

        txt_sort_year.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCheksforRadioButtons(BaseActivity.SORT_BY_YEAR);
            }
        });
        radio_sort_year.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCheksforRadioButtons(BaseActivity.SORT_BY_YEAR);
            }
        });

        txt_sort_date_added.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCheksforRadioButtons(BaseActivity.SORT_BY_DATE_ADDED);
            }
        });
        radio_sort_date_added.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCheksforRadioButtons(BaseActivity.SORT_BY_DATE_ADDED);
            }
        });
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
        // Styles the sheet with the app's bottom sheet theme.
        return (R.style.AppBottomSheetDialogTheme);
    }
}
