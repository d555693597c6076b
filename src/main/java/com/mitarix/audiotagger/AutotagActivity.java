package com.mitarix.audiotagger;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mitarix.audiotagger.model.Mp3InfoAdvanced;
import com.mitarix.audiotagger.model.TrackInfoAdvanced;
import com.mitarix.audiotagger.util.JobRunner;
import com.mitarix.audiotagger.util.UtilBasic;

import java.util.List;

import timber.log.Timber;

/**
 * Lists the candidates of an online lookup (TRACKLIST) and hands the one the user taps back to the
 * screen that started the lookup: its tags and cover go into Mp3Activity.advanced, or, when
 * FROM_ACTIVITY is REPLACE_TAGS_ACTIVITY, only its cover goes into replaceTagsAdvanced. Then it
 * closes.
 */
public class AutotagActivity extends BaseActivity implements AutotagViewAdapter.ItemClickListener {

    public static final String TRACKLIST = "TRACKLIST";
    public static final String ORIGINALTRACK = "ORIGINALTRACK";
    public static final String FROM_ACTIVITY = "FROM_ACTIVITY";
    public static final String REPLACE_TAGS_ACTIVITY = "REPLACE_TAGS_ACTIVITY";

    AutotagViewAdapter adapter;
    boolean isFromReplaceTags = false;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_autotag);

        isFromReplaceTags = REPLACE_TAGS_ACTIVITY.equals(getIntent().getStringExtra(FROM_ACTIVITY));
        List<TrackInfoAdvanced> trackList = (List<TrackInfoAdvanced>) getIntent().getSerializableExtra(TRACKLIST);
        TrackInfoAdvanced originalTrack = (TrackInfoAdvanced) getIntent().getSerializableExtra(ORIGINALTRACK);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(isFromReplaceTags ? "Select a cover" : "Select a track");
        if (originalTrack != null) {
            getSupportActionBar().setSubtitle(originalTrack.getArtist() + " - " + originalTrack.getTitle());
        }
        logEvent("AutotagActivityShown");

        // The adapter keeps the last tapped cover in a static field: clear the one of an earlier
        // list, so a candidate whose cover has not loaded yet is downloaded instead.
        AutotagViewAdapter.setBitmap(null);

        // The tag editor shows covers and tags; the cover search of the batch editor only covers.
        RecyclerView recyclerView = findViewById(R.id.autotag_list);
        if (isFromReplaceTags) {
            recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
            adapter = new AutotagViewAdapter(this, trackList, 3);
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            adapter = new AutotagViewAdapter(this, trackList, 1);
        }
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(View view, int position) {
        TrackInfoAdvanced track = adapter.getItem(position);
        if (track != null) {
            execute(applyTrack(track));
        }
    }

    /**
     * Takes the cover shown in the tapped row, or downloads the candidate's cover when the row has
     * none yet, then hands the pick to the waiting screen.
     */
    private JobRunner.Job applyTrack(final TrackInfoAdvanced track) {
        return new JobRunner.Job() {
            Bitmap cover;

            @Override
            public void doWork() {
                cover = AutotagViewAdapter.getBitmap();
                String coverURL = track.getCoverURL();
                if (cover == null && coverURL != null && !coverURL.isEmpty()) {
                    cover = UtilBasic.getBitmapFromURL(coverURL);
                }
            }

            @Override
            public void doUIAfter() {
                if (isFromReplaceTags) {
                    // setCoverFromAutotagActivity needs a cover, so without one this screen stays
                    // open for another pick.
                    if (cover == null) {
                        Toast.makeText(getApplicationContext(), "The cover could not be loaded.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    replaceTagsAdvanced.setCover(cover);
                    ReplaceTagsActivity.getInstance().setCoverFromAutotagActivity();
                    logEvent("AutotagActivityCoverSelected");
                } else {
                    copyToEditor(track, cover);
                    Mp3Activity.getInstance().loadInfoToFragments();
                    Mp3Activity.getInstance().changeSaveIcon(true);
                    logEvent("AutotagActivityTrackSelected");
                }
                Timber.d("ztagger9: AutotagActivity picked %s - %s", track.getArtist(), track.getTitle());
                finish();
            }
        };
    }

    /**
     * Only non-empty fields of the pick overwrite the editor's values, as in the batch autotag.
     */
    private void copyToEditor(TrackInfoAdvanced track, Bitmap cover) {
        Mp3InfoAdvanced advanced = Mp3Activity.advanced;
        if (!track.getTitle().isEmpty())
            advanced.setTitle(track.getTitle());
        if (!track.getArtist().isEmpty())
            advanced.setArtist(track.getArtist());
        if (!track.getAlbum().isEmpty())
            advanced.setAlbum(track.getAlbum());
        if (!track.getGenre().isEmpty())
            advanced.setGenre(track.getGenre());
        if (!track.getYear().isEmpty())
            advanced.setYear(track.getYear());
        if (!track.getTrack().isEmpty())
            advanced.setTrack(track.getTrack());
        if (!track.getAlbumArtist().isEmpty())
            advanced.setAlbumArtist(track.getAlbumArtist());
        if (!track.getComposer().isEmpty())
            advanced.setComposer(track.getComposer());
        if (!track.getDiscnumber().isEmpty())
            advanced.setDiscnumber(track.getDiscnumber());
        if (!track.getLyrics().isEmpty())
            advanced.setLyrics(track.getLyrics());
        if (!track.getSyncedLyrics().isEmpty())
            advanced.setSyncedLyrics(track.getSyncedLyrics());
        if (cover != null) {
            advanced.setCover(cover);
            Mp3Activity.isCoverChanged = true;
        }
    }
}
