/*
 * Feeds a ListView of tracks. Rows with a non-empty sort title are drawn as section captions, and
 * all other rows as tracks with title, artist, album, size and duration, cover art and an optional
 * selection checkbox. State lives mostly in static fields, so every instance shares one displayed
 * list (filteredMp3List) and one selection set (checked). A checkbox click goes through
 * toggleCheck, which adds or removes the track and stamps its id with its row position, then
 * refreshes the selected-count label and the bottom sheet in MainActivity.
 * setAdapterListBySortingCriteria builds a grouped list with a caption row before each group, and
 * filterResult rebuilds the displayed list from the provider's tracks.
 */
package com.mitarix.audiotagger;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.mitarix.audiotagger.model.Mp3Info;
import com.mitarix.audiotagger.model.MusicProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import timber.log.Timber;

public class Mp3ListAdapter extends BaseAdapter {
    public static List<Mp3Info> list = new ArrayList<>();
    /**
     * Selected tracks in the order they were checked; caption rows are never added. Membership
     * decides both a row's checkbox state and its rounded highlight in getView.
     */
    public static Set<Mp3Info> checked = new LinkedHashSet<Mp3Info>();
    /**
     * The list the adapter actually shows; getCount, getItem and the check methods all index into
     * it.
     */
    public static List<Mp3Info> filteredMp3List = new ArrayList<Mp3Info>();
    public static List<Mp3Info> arrayList = new ArrayList<Mp3Info>();
    /**
     * Last position passed to getItem. toggleCheck reads it right after its own getItem call, so
     * it equals the toggled position.
     */
    static int listPosition;
    static int counter = 0;
    Bitmap bitmap = null;
    static Mp3ListAdapter adapter;
    private static View adapterView;
    private final LayoutInflater inflater;
    private static int sortType;
    private boolean checkMode;
    private HandlerThread thread;
    private Handler handler;
    private final MusicProvider provider;
    private final Context context;

    private final Handler uiHandler = new Handler();
    /**
     * Number of caption rows inserted by the last call to setAdapterListBySortingCriteria, and
     * zero after a title sort.
     */
    private static int countCaptions = 0;
    Boolean isconverView = false;

    public Mp3ListAdapter(Context context, MusicProvider provider) {
        inflater = LayoutInflater.from(context);
        this.provider = provider;
        this.context = context;
    }

    /**
     * Caches a row's child views so recycled rows skip findViewById.
     */
    private class ViewHolder {
        TextView title;
        TextView artist;
        TextView album;
        TextView size_duration;
        ImageView icon;
        CheckBox check;
        TextView caption;
    }

    @Override
    public int getCount() {
        int count;
        try {
            // A null list, which setFilteredSongs can store, throws here and is reported as zero
            // rows.
            count = filteredMp3List.size();
        } catch (Exception e) {
            count = 0;
        }
        return count;
    }

    @Override
    public Object getItem(int listPosition) {
        Object object;
        try {
            // toggleCheck relies on this: the requested position is remembered before the lookup,
            // even if the lookup then fails.
            Mp3ListAdapter.listPosition = listPosition;
            object = filteredMp3List.get(listPosition);
        } catch (Exception e) {
            object = null;
            e.printStackTrace();
            Timber.d("EXCEPTION : Object getItem");
        }
        return object;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final Mp3Info item = (Mp3Info) getItem(position);

        // New rows inflate the layout and cache their children in a holder. Recycled rows reuse
        // the holder stored in the view's tag.
        if (convertView == null) {
            isconverView=false;
            convertView = inflater.inflate(R.layout.item_mp3, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.artist = (TextView) convertView.findViewById(R.id.artist);
            holder.album = (TextView) convertView.findViewById(R.id.album);
            holder.size_duration = (TextView) convertView.findViewById(R.id.size_duration);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.check = (CheckBox) convertView.findViewById(R.id.check);
            holder.caption = (TextView) convertView.findViewById(R.id.caption);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder)convertView.getTag();
            isconverView=true;
        }
        if (item != null) {
            Timber.d("ztagger7: Mp3ListAdapter path %s", item.getShortPath());

            // A non-empty sort title marks a caption row. Only the caption text shows, on the
            // plain background, and the method returns before any checkbox or click handling.
            if (!item.getSortTitle().isEmpty()) {
                holder.caption.setVisibility(View.VISIBLE);
                holder.caption.setText(item.getSortTitle());
                holder.icon.setVisibility(View.GONE);
                holder.title.setVisibility(View.GONE);
                holder.artist.setVisibility(View.GONE);
                holder.album.setVisibility(View.GONE);
                holder.size_duration.setVisibility(View.GONE);
                holder.check.setVisibility(View.GONE);
                convertView.setBackgroundResource(R.color.AppBackground);
                return convertView;
            }

            // A recycled view may last have shown a caption, so every track widget is made visible
            // again and the caption hidden.
            holder.caption.setVisibility(View.GONE);
            holder.icon.setVisibility(View.VISIBLE);
            holder.title.setVisibility(View.VISIBLE);
            holder.artist.setVisibility(View.VISIBLE);
            holder.album.setVisibility(View.VISIBLE);
            holder.size_duration.setVisibility(View.VISIBLE);
            holder.check.setVisibility(View.VISIBLE);
            holder.icon.setImageBitmap(bitmap);
            holder.title.setText(item.getTitle());
            holder.artist.setText(item.getArtist());
            holder.album.setText(item.getAlbum());
            holder.size_duration.setText(item.getSongDurationAndFileSize());

            holder.check.setTag(item);
            holder.check.setTag(position);

            // The listener captures this row's position. After toggling, it shows the new
            // selection count, expands the bottom sheet while anything is selected and hides it
            // once the set is empty.
            holder.check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleCheck(position);
                    ((TextView) MainActivity.getInstance().findViewById(R.id.sheet_count_selected)).setText(String.valueOf(countCheckedItems()));
                    if (Mp3ListAdapter.this.isTracksChecked()) {
                        MainActivity.mTrackSelectedSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    } else
                        MainActivity.mTrackSelectedSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            });

            // Initially hide checkboxes Unless isShowCheckboxes flag set to true
            if (!BaseActivity.isShowCheckboxes) {
                // This overrides the visibility set above, so the box stays hidden unless the flag
                // is on.
                holder.check.setVisibility(View.GONE);
            } else {
                // Show these when isShowCheckboxes flag set to true
                if (BaseActivity.isShowCheckboxes || BaseActivity.isItemLongClicked) {
                    holder.check.setVisibility(View.VISIBLE);
                    // The box is synced again with the selection set, because a recycled checkbox
                    // keeps whatever state its previous row had.
                    holder.check.setChecked(checked.contains(item));
                }
            }

            if (checked.contains(item))
                convertView.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_item));
            else
                convertView.setBackgroundResource(R.color.AppBackground);

            // Cover art is fetched from the provider on the calling thread. A null result falls
            // back to the default album image, so a recycled row never keeps another track's art.
            Bitmap bm = provider.getBitmapForApp(context, item.getPath(), item.getSongId());
            if (bm != null)
                holder.icon.setImageBitmap(bm);
            else
                holder.icon.setImageResource(R.mipmap.album);
        }
        return convertView;
    }

    public Mp3ListAdapter getAdapter() {
        return adapter;
    }

    public List<Mp3Info> getSelectedPaths() {
        if (checked != null) {
            // Sorting the copy by id orders the selection by the row positions stamped at check
            // time. For example, rows checked as 5 then 2 come back as 2, 5.
            List<Mp3Info> arrayList = new ArrayList<Mp3Info>(checked);
            arrayList.sort(new Comparator<Mp3Info>() {
                @Override
                public int compare(Mp3Info mp3Info, Mp3Info t1) {
                    return Integer.compare(mp3Info.getId(), t1.getId());
                }
            });

            return arrayList;
        } else
            return null;
    }

    /**
     * Starts a background looper thread and a handler bound to it; any failure is only printed.
     */
    public void start() {
        try {
            thread = new HandlerThread("get-images");
            thread.start();
            handler = new Handler(thread.getLooper());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Quits the looper and waits for the thread to end. Called before start, thread is null and
     * the resulting exception is only printed.
     */
    public void stop() {
        try {
            thread.quit();
            thread.join();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Derives check mode purely from whether anything is selected, overwriting any value set by
     * setCheckMode.
     */
    public boolean isTracksChecked() {
        if (checked.isEmpty()) {
            checkMode = false;
        } else
            checkMode = true;

        return checkMode;
    }

    /**
     * An empty selection ends check mode, but a pending long click forces it on. The long-click
     * test runs last, so it wins.
     */
    public boolean isCheckMode() {
        if (checkMode && checked.isEmpty()) {
            checkMode = false;
        }

        if (BaseActivity.isItemLongClicked) {
            checkMode = true;
        }

        return checkMode;
    }

    /**
     * Either value also clears the whole selection through resetChecks, so turning check mode on
     * starts with nothing selected.
     */
    public void setCheckMode(boolean checkMode) {
        this.checkMode = checkMode;
        resetChecks();
        notifyDataSetChanged();
    }

    public void toggleCheck(int pos) {
        Mp3Info item = (Mp3Info) getItem(pos);

        Timber.d("ztagger1: Mp3ListAdapter ListView position %d", Mp3ListAdapter.listPosition);
        // Remove only NON-Captions from the list
        if (checked.contains(item) && item.getSortTitle().isEmpty()) {
            checked.remove(item);
        } else if (item.getSortTitle().isEmpty()) {
            checked.add(item);
            // getItem has just set listPosition to pos, so the id becomes the row position that
            // getSelectedPaths later sorts by.
            item.setId(Mp3ListAdapter.listPosition);
            // Add only items to list
            // i.e. not Captions or Headers
        }

        notifyDataSetChanged();
        // Deselecting the last track also hides the sheet and restores the checkbox preference,
        // which leaves selection mode.
        if (checked.isEmpty())
            resetChecks();
    }

    /**
     * Besides emptying the selection, it hides the sheet menu, reloads isShowCheckboxes from the
     * pref_Checkboxes preference (false when unset) and clears the long-click flag.
     */
    public void resetChecks() {
        MainActivity.getInstance().hideSheetMenu();
        BaseActivity.isShowCheckboxes = BaseActivity.mSharedPreferences.getBoolean("pref_Checkboxes", false);
        BaseActivity.isItemLongClicked = false;
        checked.clear();
        notifyDataSetChanged();
    }

    /**
     * Selects every non-caption row and stamps each with its index. It only adds, so calling it
     * twice still leaves everything selected.
     */
    public void toggleAllChecks() {
        for (int i = 0; i < filteredMp3List.size(); i++) {
            if (filteredMp3List.get(i).getSortTitle().isEmpty()) {
                checked.add(filteredMp3List.get(i));
                filteredMp3List.get(i).setId(i);
            }
        }

        notifyDataSetChanged();
    }

    public int countCheckedItems() {
        return checked.size();
    }

    public List<Mp3Info> getFilteredSongs() {
        return filteredMp3List;
    }

    public void setFilteredSongs(List<Mp3Info> track_list) {
        // Stores the caller's list itself, not a copy, so setListTrackItem writes into that same
        // list object.
        filteredMp3List = track_list;
    }

    /**
     * Rebuilds the shown list from the provider tracks whose artist, title or album contains the
     * query, ignoring case; an empty query keeps every track. For example, "beat" matches an
     * artist "The Beatles". It does not call notifyDataSetChanged.
     */
    public void filterResult(String query) {
        Timber.d("onQueryTextChange filterResult %s", query);
        String queryLowerCase = query.toLowerCase();
        filteredMp3List = new ArrayList<Mp3Info>();

        for (Mp3Info filteredMp3Info : MusicProvider.getInstance().getTracks()) {
            String filteredArtist = filteredMp3Info.getArtist();
            String filteredTitle = filteredMp3Info.getTitle();
            String filteredAlbum = filteredMp3Info.getAlbum();
            if (filteredArtist.toLowerCase().contains(queryLowerCase) || filteredTitle.toLowerCase().contains(queryLowerCase) || filteredAlbum.toLowerCase().contains(queryLowerCase)) {
                filteredMp3List.add(filteredMp3Info);
            }
        }
    }

    static void setListTrackItem(int listPosition, Mp3Info item) {
        // Replaces the row in place; a position outside the list throws IndexOutOfBoundsException.
        filteredMp3List.set(listPosition, item);
    }

    public void setSortingType(int sort_type) {
        sortType = sort_type;
    }

    public int countCaptions() {
        return countCaptions;
    }

    public void setList(List<Mp3Info> tracks) {
        list.clear();
        list.addAll(tracks);
    }

    /**
     * Returns the tracks ordered for the given criterion, with a caption row inserted before the
     * first track of each distinct value. Title sorting adds no captions and also replaces the
     * provider's track list. When shouldTracksBeSorted is false, the caller's list itself gets the
     * inserted captions.
     */
    public List<Mp3Info> setAdapterListBySortingCriteria(List<Mp3Info> tracks, int sortCriteria, boolean shouldTracksBeSorted) {
        List<String> sortCriteriaList = new ArrayList<>();
        List<Mp3Info> sortedTrackList = new ArrayList<>();

        countCaptions = 0;
        MusicProvider musicProvider = MusicProvider.getInstance();

        // Criteria 2 is sorted without captions
        if (sortCriteria == BaseActivity.SORT_BY_TITLE) {
            List<Mp3Info> newList = musicProvider.sortTrackByCriteria(tracks, sortCriteria);
            musicProvider.setTracks(newList);

            return musicProvider.getTracks();
        }

        List<Mp3Info> allTrackList = new ArrayList<>();
        if (shouldTracksBeSorted) {
            allTrackList = musicProvider.sortTrackByCriteria(tracks, sortCriteria);
        } else
            allTrackList = tracks;
        List<String> allCaptionList = new ArrayList<>();

        String sortField = null;
        // Collects each track's key, lowercased with the root locale so grouping does not depend
        // on the device language. A criterion other than the four handled adds no keys and so
        // produces no captions.
        for (Mp3Info track : allTrackList) {
            // Sort by Artist
            if (sortCriteria == BaseActivity.SORT_BY_ARTIST) {
                sortField = track.getArtist().toLowerCase(Locale.ROOT);
                sortCriteriaList.add(sortField);
                allCaptionList.add(sortField);
            }
            // Sort by Album (titles)
            else if (sortCriteria == BaseActivity.SORT_BY_ALBUM) {
                sortField = track.getAlbum().toLowerCase(Locale.ROOT);
                sortCriteriaList.add(sortField);
                allCaptionList.add(sortField);
            }
            // Sort by Year
            else if (sortCriteria == BaseActivity.SORT_BY_YEAR) {
                sortField = track.getYear().toLowerCase(Locale.ROOT);
                sortCriteriaList.add(sortField);
                allCaptionList.add(sortField);
            }
            // Sort by Date Added
            else if (sortCriteria == BaseActivity.SORT_BY_DATE_ADDED) {
                sortField = track.getDate_added().toLowerCase(Locale.ROOT);
                sortCriteriaList.add(sortField);
                allCaptionList.add(sortField);
            }

            // Real tracks get an empty sort title, since getView draws any row with a non-empty
            // one as a caption.
            track.setSortTitle("");
        }

        // Remove duplicate items from a list in a case-insensitive manner
        Set<String> set = new LinkedHashSet<>();
        // The linked set drops repeated keys but keeps first-seen order, which fixes the order in
        // which captions are inserted.
        set.addAll(sortCriteriaList);
        sortCriteriaList.clear();
        sortCriteriaList.addAll(set);

        // Create Captions to List by merging them within Tracks list
        String ctrlValue = "";
        // For each key, the first row whose raw value matches it ignoring case gets a caption
        // inserted just before it. Example: artists Abba, abba, Queen give keys abba and queen.
        // The result is caption Abba, Abba, abba, caption Queen, Queen, and countCaptions ends at
        // 2.
        for (int catCtr = 0; catCtr < sortCriteriaList.size(); catCtr++) {
            for (int trackCtr = 0; trackCtr < allTrackList.size(); trackCtr++) {
                // Field name should be
                // Artist -> string with artist name
                // Album -> string with Album name
                if (sortCriteria == BaseActivity.SORT_BY_ARTIST)
                    ctrlValue = allTrackList.get(trackCtr).getArtist();
                else if (sortCriteria == BaseActivity.SORT_BY_ALBUM)
                    ctrlValue = allTrackList.get(trackCtr).getAlbum();
                else if (sortCriteria == BaseActivity.SORT_BY_YEAR)
                    ctrlValue = allTrackList.get(trackCtr).getYear();
                else if (sortCriteria == BaseActivity.SORT_BY_DATE_ADDED)
                    ctrlValue = allTrackList.get(trackCtr).getDate_added();

                if (ctrlValue.equalsIgnoreCase(sortCriteriaList.get(catCtr))) {
                    Mp3Info trackTemp = allTrackList.get(trackCtr);
                    // The caption is a copy of the matched track that keeps its id, song id, size,
                    // duration and date added; path, artist, album and year are then blanked.
                    Mp3Info track = new Mp3Info(trackTemp.getId(), trackTemp.getPath(), trackTemp.getArtist(), trackTemp.getTitle(), trackTemp.getAlbum(), trackTemp.getSongId(), trackTemp.getSortTitle(), "", trackTemp.getFileSize(), trackTemp.getDuration(), trackTemp.getYear(), trackTemp.getDate_added());
                    // an empty value is captioned "Unknown", as queryTracksFromDB names it
                    track.setSortTitle(ctrlValue.isEmpty() ? "Unknown" : ctrlValue);
                    track.setPath("");

                    track.setArtist("");
                    track.setAlbum("");
                    track.setYear("");
                    // Inserting at the matched index puts the caption above its group. The break
                    // stops at the first match, so each key gets exactly one caption.
                    allTrackList.add(trackCtr, track);
                    countCaptions++;
                    break;
                }
            }
        }

        return allTrackList;
    }
}
