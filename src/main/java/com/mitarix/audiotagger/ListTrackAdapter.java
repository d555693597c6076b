/*
 * Binds a list of Mp3Info tracks to ListView rows and manages multi-selection of them. The
 * displayed list and the selection set are static, so every adapter instance and static helpers
 * such as getFilteredTracks, countChecked and setListTrackItem share them, and constructing a new
 * adapter replaces the list. A click on a row's checkbox goes through toggleCheck, which updates
 * the selection, gives each newly selected track its position as id, and drives the bottom sheet
 * and the selected count on ListTrackActivity. getSelectedPaths returns the selection sorted back
 * into list order, and filterResult rebuilds the displayed list from ListTrackActivity's list
 * using a search string.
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
import java.util.Set;

import timber.log.Timber;

public class ListTrackAdapter extends BaseAdapter {
    /**
     * Selected tracks in insertion order; membership follows Mp3Info equality, and tracks with a
     * non-empty sort title are never added.
     */
    static Set<Mp3Info> checked = new LinkedHashSet<>();
    List<Mp3Info> list = new ArrayList<>();
    Set<String> names = new LinkedHashSet<>();
    List<Mp3Info> arrayList = new ArrayList<>();

    /**
     * Rows served by getCount, getItem and getView; it is static and shared, and the constructor,
     * setTracks and filterResult each replace it.
     */
    static List<Mp3Info> filteredMp3List = new ArrayList<>();
    /**
     * Keeps the list given to the constructor even after setTracks or filterResult replace the
     * shared list.
     */
    List<Mp3Info> tracklist;
    boolean checkMode;
    static int sortType;
    final Context context;
    /**
     * Cover of the row most recently bound by getView; one field serves all rows.
     */
    Bitmap bitmap = null;
    ListTrackAdapter adapter;
    Handler handler;
    HandlerThread thread;
    final MusicProvider provider = MusicProvider.getInstance();
    final Handler uiHandler = new Handler();
    View adapterView;
    Boolean isconverView = false;
    int layoutType;
    final LayoutInflater inflater;
    /**
     * Position of the most recent getItem call; toggleCheck reads it to set the id of a track it
     * selects.
     */
    static int listPosition;


    /**
     * Caches a row's child views in the row's tag so that recycled rows skip findViewById.
     */
    private class ViewHolder {
        TextView title;
        TextView artist;
        TextView album;
        TextView size_duration;
        CheckBox check;
        ImageView icon;
        TextView caption;
    }


    /**
     * Assigns the static list, so the most recently constructed adapter decides what every
     * instance displays; layoutType is stored, but getView always inflates item_mp3.
     */
    public ListTrackAdapter(Context ctx, List<Mp3Info> filteredMp3List, int layoutType) {
        this.layoutType = layoutType;
        this.inflater = LayoutInflater.from(ctx);
        ListTrackAdapter.filteredMp3List = filteredMp3List;
        this.tracklist = filteredMp3List;
        this.context = ctx;
    }


    /**
     * Returns 0 while no list is set.
     */
    public int getCount() {
        int count = 0;
        try {
            if (filteredMp3List != null) {
                count = filteredMp3List.size();
            }
        } catch (Exception e) {
        }
        return count;
    }


    /**
     * Sets listPosition as a side effect; a null list or an out-of-range position gives null
     * instead of throwing.
     */
    public Object getItem(int position) {
        try {
            listPosition = position;
        return filteredMp3List.get(position);
        } catch (Exception e){
            Timber.d("EXCEPTION : Object getItem");
            return null;
        }

    }


    public long getItemId(int arg0) {
        return arg0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        // Null for a stale position, in which case the row is returned without being bound.
        final Mp3Info currentItem = (Mp3Info) getItem(position);
        ViewHolder holder = null;
        // New rows are inflated and their holder is stored in the tag, while recycled rows reuse
        // that holder, so every property below is reset on each bind.
        if (convertView == null) {
            isconverView = false;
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
            adapterView = convertView;
        } else {
            isconverView = true;
            holder = (ViewHolder) convertView.getTag();
        }

        if (currentItem != null) {
            // Visibilities are reset because a recycled row can arrive in any earlier state.
            holder.caption.setVisibility(View.GONE);
            holder.icon.setVisibility(View.VISIBLE);
            holder.title.setVisibility(View.VISIBLE);
            holder.artist.setVisibility(View.VISIBLE);
            holder.album.setVisibility(View.VISIBLE);
            holder.size_duration.setVisibility(View.VISIBLE);
            holder.check.setVisibility(View.VISIBLE);
            // The field still holds the cover of the previously bound row here; it is replaced
            // below once this row's cover is looked up.
            holder.icon.setImageBitmap(bitmap);
            holder.title.setText(currentItem.getTitle());
            holder.artist.setText(currentItem.getArtist());
            holder.album.setText(currentItem.getAlbum());
            holder.size_duration.setText(currentItem.getSongDurationAndFileSize());
            holder.check.setTag(currentItem);
            // This second setTag replaces the first, so the checkbox ends up tagged with the
            // position.
            holder.check.setTag(position);
            // On click: toggle this position, show the new count in the sheet header, reset
            // everything when nothing is left selected, and expand the bottom sheet while any
            // track is selected or hide it otherwise.
            holder.check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleCheck(position);
                    ((TextView) ListTrackActivity.getInstance().findViewById(R.id.sheet_count_selected)).setText(String.valueOf(countCheckedItems()));
                    if (checked.size() == 0) {
                        resetChecks();
                    }
                    if (isTracksChecked()) {
                        ListTrackActivity.getInstance().getBottomSheet().setState(BottomSheetBehavior.STATE_EXPANDED);
                    } else ListTrackActivity.getInstance().getBottomSheet().setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            });

            // Checkboxes stay hidden unless the global flag shows them, and their checked state is
            // synced with the selection only after a long click.
            if (!BaseActivity.isShowCheckboxes)
                holder.check.setVisibility(View.GONE);
            else if (BaseActivity.isItemLongClicked) {
                holder.check.setVisibility(View.VISIBLE);
                holder.check.setChecked(checked.contains(currentItem));
            }
            // The background is set in both cases so that a recycled row does not keep another
            // track's highlight.
            if (checked.contains(currentItem)) {
                convertView.setBackground(ContextCompat.getDrawable(context,R.drawable.rounded_item));
            } else {
                convertView.setBackgroundResource(R.color.AppBackground);
            }

            // Cover is looked up by path and song id; null falls back to the default album icon.
            bitmap = provider.getBitmapForApp(context, currentItem.getPath(), String.valueOf(currentItem.getSongId()));

            if (bitmap != null) {
                holder.icon.setImageBitmap(bitmap);
            } else {
                holder.icon.setImageResource(R.mipmap.album);
            }
        }
        return convertView;
    }

    /**
     * Copies the selection and sorts it by id, which toggleCheck and toggleAllChecks set to the
     * list position, so the result follows list order and not click order: selecting row 5 and
     * then row 2 leaves ids 5, 2 in the set and returns them as [2, 5].
     */
    public List<Mp3Info> getSelectedPaths() {
        if(checked!=null){
            List<Mp3Info> filteredMp3List = new ArrayList<>(checked);
            filteredMp3List.sort(new Comparator<Mp3Info>() {
                @Override
                public int compare(Mp3Info t1, Mp3Info t2) {
                    return Integer.compare(t1.getId(),t2.getId());
                }
            });
            return filteredMp3List;
        } else {
            return null;
        }

    }

    public List<Mp3Info> getTracks() {
        return filteredMp3List;
    }

    public void setTracks(List<Mp3Info> tracks) {
        ListTrackAdapter.filteredMp3List = tracks;
    }
    /**
     * Replaces one element in place; the position must lie within the current shared list.
     */
    public void setTracks(int Position, Mp3Info currentItem) {
        ListTrackAdapter.filteredMp3List.set(Position, currentItem);
    }
    /**
     * Removes the row and invalidates the view; ids already given to selected tracks are not
     * renumbered.
     */
    public void deleteTrack(int position){
        filteredMp3List.remove(position);
        this.notifyDataSetInvalidated();
    }


    /**
     * Starts a background looper thread named get-images with a Handler that posts to it; stop
     * ends that thread.
     */
    public void start() {
        try {
            thread = new HandlerThread("get-images");
            thread.start();
            handler = new Handler(thread.getLooper());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Quits the looper and waits for the thread to end; called before start, the thread is null
     * and the catch only prints the exception.
     */
    public void stop() {
        try {
            thread.quit();
            thread.join();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public ListTrackAdapter getAdapter() {
        return adapter;
    }


    /**
     * Sets checkMode to whether any track is selected and returns it.
     */
    public boolean isTracksChecked() {
        if (checked.size() == 0)
            checkMode = false;
        else
            checkMode = true;
        return checkMode;
    }


    /**
     * Clears checkMode once the selection is empty, but turns it on whenever checkboxes are shown
     * globally, and that check comes last, so it wins.
     */
    public boolean isCheckMode() {
        if (checkMode && checked.size() == 0)
            checkMode = false;
        if(BaseActivity.isShowCheckboxes)
            checkMode = true;
        return checkMode;
    }

    /**
     * Any change of mode also clears the selection and hides the sheet menu through resetChecks.
     */
    public void setCheckMode(boolean mode) {
        this.checkMode = mode;
        resetChecks();
        notifyDataSetChanged();
    }

    /**
     * Only tracks with an empty sort title can be selected or deselected; clicks on other tracks
     * change nothing. The getItem call sets listPosition to this position, which becomes the
     * track's id: clicking an eligible, unselected row 3 adds it with id 3, a second click removes
     * it, and an empty set then triggers resetChecks.
     */
    public void toggleCheck(int position) {
        Mp3Info currentItem = (Mp3Info) getItem(position);
        Timber.d("ztagger1: Mp3ListAdapter LsitView position %d",listPosition);
        if (checked.contains(currentItem) && currentItem.getSortTitle().isEmpty()) {
            checked.remove(currentItem);
        } else {
            if(currentItem.getSortTitle().isEmpty()){
                checked.add(currentItem);
                currentItem.setId(listPosition);
            }
        }
        notifyDataSetChanged();

        if (checked.isEmpty()) {
            resetChecks();
        }
    }

    /**
     * Needs ListTrackActivity.getInstance() to be non-null. Restores checkbox visibility from the
     * pref_Checkboxes preference (false when absent), clears the long-click flag and the
     * selection, then redraws.
     */
    public void resetChecks() {
        ListTrackActivity.getInstance().hideSheetMenu();
        BaseActivity.isShowCheckboxes = BaseActivity.mSharedPreferences.getBoolean("pref_Checkboxes", false);
        BaseActivity.isItemLongClicked = false;
        checked.clear();
        notifyDataSetChanged();
    }



    /**
     * Adds every eligible track with its index as id; it only adds, so it never deselects
     * anything.
     */
    public void toggleAllChecks() {
        for (int i = 0; i < filteredMp3List.size(); i++) {
            if(filteredMp3List.get(i).getSortTitle().isEmpty()){
                checked.add(filteredMp3List.get(i));
                filteredMp3List.get(i).setId(i);
            }
        }
        notifyDataSetChanged();
    }

    private void notifyCheckers() {
    }
    public int countCheckedItems() {
        return checked.size();
    }

    public static List<Mp3Info> getFilteredTracks() {
        return filteredMp3List;
    }

    public static int countChecked() {
        return checked.size();
    }

    /**
     * Matches case-insensitively against artist, title and album and always scans
     * ListTrackActivity's full list, so each search starts fresh instead of narrowing the last
     * result; an empty string keeps every track. It replaces the shared list without notifying the
     * view, and when the activity's list is null the shared list is left as it was.
     */
    void filterResult(String text) {
        if (ListTrackActivity.getInstance().filteredMp3List != null) {
            text = text.toLowerCase();
            filteredMp3List = new ArrayList<Mp3Info>();
            for (Mp3Info mp3Info : ListTrackActivity.getInstance().filteredMp3List) {
                String artist = mp3Info.getArtist();
                String title = mp3Info.getTitle();
                String album = mp3Info.getAlbum();
                if (artist.toLowerCase().contains(text) ||
                        title.toLowerCase().contains(text) ||
                        album.toLowerCase().contains(text)
                ) {
                    filteredMp3List.add(mp3Info);
                }
            }
        }
    }
    /**
     * Static counterpart of setTracks(int, Mp3Info) for callers that hold no adapter instance.
     */
    static void setListTrackItem(int position, Mp3Info currentItem) {
        filteredMp3List.set(position, currentItem);
    }

}
