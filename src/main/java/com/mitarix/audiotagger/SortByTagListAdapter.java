/*
 * Shows one RecyclerView row per Mp3TagInfo group, in one of three layouts (artist, album or
 * folder) fixed by layoutType in the constructor. Rows come from mfilteredSortList. filterResult
 * rebuilds that list from the static SortByTagActivity.tagList by matching search text against the
 * field the layout groups by, then swaps it in through setSortItems. Tapping a row opens
 * ListTrackActivity with a FILTER extra and the layout code as a string, so the next screen can
 * list the tracks of that artist, album or folder. Folder paths are first mapped back through
 * SortByTagActivity's parallel volumeCustomName and volumePath lists.
 */
package com.mitarix.audiotagger;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mitarix.audiotagger.model.MusicProvider;

import java.util.ArrayList;

import timber.log.Timber;

@SuppressWarnings("DefaultFileTemplate")
public class SortByTagListAdapter extends RecyclerView.Adapter<SortByTagListAdapter.ViewHolder> {
    /**
     * Layout codes; the same value also goes to ListTrackActivity as the LAYOUT_TYPE extra, as a
     * decimal string such as "2" for albums.
     */
    public static final int LAYOUT_ARTIST = 1;
    public static final int LAYOUT_ALBUM = 2;
    public static final int LAYOUT_FOLDER = 3;
    Context context;
    MusicProvider provider;
    ArrayList<Mp3TagInfo> list;
    /**
     * Scratch list that filterResult replaces with a new list on every call; after a filter it is
     * the same object as mfilteredSortList.
     */
    ArrayList<Mp3TagInfo> filteredSortList = new ArrayList<>();
    /**
     * The rows actually displayed and counted; it may be null, which getItemCount treats as zero
     * rows.
     */
    ArrayList<Mp3TagInfo> mfilteredSortList;
    /**
     * Set once in the constructor. onCreateViewHolder, onBindViewHolder, ViewHolder and
     * filterResult all branch on it, so it must be one of the three LAYOUT_ constants.
     */
    int layoutType;
    Boolean isPlayerIconActive;

    // data is passed into the constructor
    public SortByTagListAdapter(Context context, ArrayList<Mp3TagInfo> mfilteredSortList, int layoutType, Boolean isPlayerIconActive) {
        this.mfilteredSortList = mfilteredSortList;
        this.context = context;
        this.layoutType = layoutType;
        this.isPlayerIconActive = isPlayerIconActive;
        // Shared provider, used in binding to load cover bitmaps.
        this.provider = MusicProvider.getInstance();
    }

    // create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The layout is chosen by layoutType rather than viewType, so every holder of one adapter
        // inflates the same item layout; any other value fails at once with a RuntimeException.
        View view = null;
        if (layoutType == LAYOUT_ARTIST) {
            view = inflater.inflate(R.layout.item_sortbytag_artist, parent, false);
        } else if (layoutType == LAYOUT_ALBUM) {
            view = inflater.inflate(R.layout.item_sortbytag_album, parent, false);
        } else if (layoutType == LAYOUT_FOLDER) {
            view = inflater.inflate(R.layout.item_sortbytag_folder, parent, false);
        } else {
            throw new RuntimeException("The type has to be ONE or TWO");
        }

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // position indexes mfilteredSortList, the same list getItemCount measures, so the two must
        // not be changed apart.
        final Mp3TagInfo mp3TagInfo = mfilteredSortList.get(position);

        // The listener is set again on each bind so it captures this position's mp3TagInfo; a
        // recycled holder never keeps the old row's item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                if (layoutType == LAYOUT_ARTIST) {
                    Intent intent = new Intent(context, ListTrackActivity.class);
                    intent.putExtra("FILTER", mp3TagInfo.getArtist());
                    intent.putExtra("LAYOUT_TYPE", String.valueOf(LAYOUT_ARTIST));
                    context.startActivity(intent);
                }
                if (layoutType == LAYOUT_ALBUM) {
                    Intent intent = new Intent(context, ListTrackActivity.class);
                    intent.putExtra("FILTER", mp3TagInfo.getAlbum());
                    intent.putExtra("ARTIST", mp3TagInfo.getArtist());
                    intent.putExtra("LAYOUT_TYPE", String.valueOf(LAYOUT_ALBUM));
                    context.startActivity(intent);
                }
                // Folder rows rewrite the path: the first volumeCustomName entry found in it is
                // replaced by the volumePath entry at the same index, so the two lists must stay
                // parallel. For example, "Card/Music" with name "Card" and path "/storage/x"
                // becomes "/storage/x/Music". If no name matches, FILTER is the row's path as it
                // is. If volumeCustomName is null, the click does nothing.
                if (layoutType == LAYOUT_FOLDER && SortByTagActivity.volumeCustomName != null) {
                    String folderPath = mp3TagInfo.getPath();
                    for (int i = 0; i < SortByTagActivity.volumeCustomName.size(); i++) {
                        if (mp3TagInfo.getPath().contains(SortByTagActivity.volumeCustomName.get(i))) {
                            folderPath = mp3TagInfo.getPath().replace(SortByTagActivity.volumeCustomName.get(i), SortByTagActivity.volumePath.get(i));
                            break;
                        }
                    }

                    Intent intent = new Intent(context, ListTrackActivity.class);
                    intent.putExtra("FILTER", folderPath);
                    intent.putExtra("LAYOUT_TYPE", String.valueOf(LAYOUT_FOLDER));
                    context.startActivity(intent);
                }
            }
        });

        if (layoutType == LAYOUT_ARTIST) {
            String path = mp3TagInfo.getPath();
            String songId = mp3TagInfo.getSongId();
            // Cover lookup takes the track path and song id; a null bitmap falls back to the
            // bundled album icon, so every artist row shows an image.
            Bitmap bitmap = provider.getBitmapForApp(context, path, songId);
            if (bitmap != null) {
                holder.cover.setImageBitmap(bitmap);
            } else {
                holder.cover.setImageResource(R.mipmap.album);
            }
            // The two spaces on each side are part of the displayed text, e.g. artist "Abba" shows
            // as "  Abba  ".
            holder.artistname.setText("  " + mp3TagInfo.getArtist() + "  ");
            holder.songcount.setText("  " + mp3TagInfo.getSongCount() + "  ");
        } else if (layoutType == LAYOUT_ALBUM) {
            String path = mp3TagInfo.getPath();
            String songId = mp3TagInfo.getSongId();
            // Same cover lookup and icon fallback as artist rows.
            Bitmap bitmap = provider.getBitmapForApp(context, path, songId);
            if (bitmap != null) {
                holder.cover.setImageBitmap(bitmap);
            } else {
                holder.cover.setImageResource(R.mipmap.album);
            }
            holder.albumname.setText("  " + mp3TagInfo.getAlbum() + "  ");
            holder.artistname.setText("  " + mp3TagInfo.getArtist() + "  ");
            holder.songcount.setText("  " + mp3TagInfo.getSongCount() + "  ");
        } else if (layoutType == LAYOUT_FOLDER) {
            // Folder rows show the getters' values as they are, without the padding used by the
            // other layouts.
            holder.artistname.setText(mp3TagInfo.getArtist());
            holder.songcount.setText(mp3TagInfo.getSongCount());
            holder.sizecount.setText(mp3TagInfo.getSize());
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // A null list means zero rows, so the adapter can be attached before any list is set.
        if (mfilteredSortList == null) return 0;
        else
        return mfilteredSortList.size();
    }

    /**
     * Replaces the shown list by reference, without copying and without notifying observers, so
     * the caller has to request a redraw.
     */
    public void setSortItems(ArrayList<Mp3TagInfo> filteredItems) {
        mfilteredSortList = filteredItems;
    }

    /**
     * Matching is a case-insensitive substring test. Text is lowercased and compared with the
     * lowercased artist (artist layout), path (folder layout), or album or artist (album layout).
     * For example, "ab" in album layout keeps an item whose artist is "ABBA" even if its album has
     * no match. Empty text keeps every item. Any exception, such as null text, a null tagList or a
     * null field, is logged and leaves the shown list unchanged, because setSortItems runs last.
     */
    public void filterResult(String text) {
        try {
            text = text.toLowerCase();
            filteredSortList = new ArrayList<>();
            ArrayList<Mp3TagInfo> items = SortByTagActivity.tagList;

            if (!text.isEmpty()) {
                for (Mp3TagInfo item : items) {
                    if (layoutType == LAYOUT_ARTIST) {
                        if (item.getArtist().toLowerCase().contains(text))
                            filteredSortList.add(item);
                    } else if (layoutType == LAYOUT_FOLDER) {
                        if (item.getPath().toLowerCase().contains(text)) {
                            filteredSortList.add(item);
                        }
                    } else if (layoutType == LAYOUT_ALBUM) {
                        if (item.getAlbum().toLowerCase().contains(text) ||
                                item.getArtist().toLowerCase().contains(text)) {
                            filteredSortList.add(item);
                        }
                    }
                }

                setSortItems(filteredSortList);
            } else {
                // An empty query copies all of tagList into the fresh list rather than sharing
                // tagList itself.
                for (Mp3TagInfo item : items) {
                    filteredSortList.add(item);
                }
                setSortItems(filteredSortList);
            }
        } catch (Exception e) {
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
        }
    }

    /**
     * Looks up only the views the current layout contains; fields for other layouts stay null,
     * e.g. albumname is set only for album rows. As an inner class it reads layoutType, and it
     * also overwrites the adapter's context with the row view's context.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView cover;
        public TextView albumname;
        public TextView artistname;
        public TextView songcount;
        public TextView sizecount;
        public Button playericon;

        public ViewHolder(View view) {
            super(view);
            context = view.getContext();
            if (layoutType == LAYOUT_ARTIST) {
                this.artistname = (TextView) view.findViewById(R.id.artistname);
                this.songcount = (TextView) view.findViewById(R.id.songcount);
                this.cover = (ImageView) view.findViewById(R.id.coverFrame);
            } else if (layoutType == LAYOUT_ALBUM) {
                this.cover = (ImageView) view.findViewById(R.id.coverFrame);
                this.albumname = (TextView) view.findViewById(R.id.albumname);
                this.artistname = (TextView) view.findViewById(R.id.artistname);
                this.songcount = (TextView) view.findViewById(R.id.songcount);

            } else if (layoutType == LAYOUT_FOLDER) {
                this.cover = (ImageView) view.findViewById(R.id.coverFrame);
                this.artistname = (TextView) view.findViewById(R.id.artistname);
                this.songcount = (TextView) view.findViewById(R.id.songcount);
                this.sizecount = (TextView) view.findViewById(R.id.totalsize);
            }
        }
    }
}
