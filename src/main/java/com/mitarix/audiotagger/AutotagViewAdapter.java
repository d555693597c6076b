/*
 * Shows a list of track tag results in a RecyclerView using one of four row layouts, chosen once
 * for the whole adapter by the type passed to the constructor. Every row reports that same view
 * type, so onCreateViewHolder inflates the matching layout and onBindViewHolder fills only the
 * views that layout uses, loading covers asynchronously through LoadImage. A row click copies that
 * row's current cover bitmap into a static holder, readable through getBitmap, before passing the
 * position to the registered ItemClickListener.
 */
package com.mitarix.audiotagger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mitarix.audiotagger.model.TrackInfoAdvanced;
import com.mitarix.audiotagger.util.LoadImage;

import java.util.ArrayList;
import java.util.List;

public class AutotagViewAdapter extends RecyclerView.Adapter<AutotagViewAdapter.ViewHolder> {

    /**
     * The constructor replaces this with the caller's list by reference. A null list is treated as
     * empty by getItemCount.
     */
    List<TrackInfoAdvanced> mList = new ArrayList<>();
    private int layoutType = 0;
    private final LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    /**
     * Static, so it is shared by every adapter instance. ViewHolder.onClick and setBitmap write
     * it, and getBitmap reads it.
     */
    private static Bitmap bitmapHolder;
    // data is passed into the constructor

    // 1 - Covers and tags
    // 2 - Tags only
    // 3 - Covers only view
    // 4 - Artist albums scheme

    AutotagViewAdapter(Context context, List<TrackInfoAdvanced> data, int type) {
        this.mInflater = LayoutInflater.from(context);
        this.mList = data;
        layoutType = type;
    }

    /**
     * Every position returns the same type, so RecyclerView passes it to onCreateViewHolder, and
     * holder.getItemViewType() in onBindViewHolder lands in one fixed switch case.
     */
    @Override
    public int getItemViewType(int position) {
        return layoutType;
    }

    public int getLayoutTypeType() {
        return layoutType;
    }
    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // Only types 1 to 4 have a layout. Any other value passed to the constructor throws when
        // the first row is created, not at construction.
        if(layoutType == 1) {
            view = mInflater.inflate(R.layout.item_autotag_coverstags, parent, false);
        }else if(layoutType == 2) {
            view = mInflater.inflate(R.layout.item_autotag_tags, parent, false);
        }else if(layoutType == 3) {
            view = mInflater.inflate(R.layout.item_autotag_covers, parent, false);
        }else if(layoutType == 4) {
            view = mInflater.inflate(R.layout.item_autotag_artist_albums, parent, false);
        }else{
            throw new RuntimeException("The type has to be ONE or TWO");
        }

        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // For an invalid position, getItem prints the exception and returns null instead of
        // throwing.
        TrackInfoAdvanced info = getItem(position);

        switch (holder.getItemViewType()) {
            case 1:
                holder.cover.setClipToOutline(true); // This is required for rounded corners
                // Starts an asynchronous load of the cover URL into this ImageView. The text
                // fields below are set straight away without waiting for it.
                new LoadImage(holder.cover).execute(info.getCoverURL());
                holder.trackName.setText(info.getTitle());
                holder.artist.setText(info.getArtist());
                holder.album.setText(info.getAlbum());
                // Labels are prefixed to the raw value, so year 2001 is shown as "Year: 2001".
                holder.year.setText("Year: " + info.getYear());
                holder.genre.setText("Genre: " + info.getGenre());
                holder.trackNumber.setText("Track: " + info.getTrack());
                holder.discNumber.setText("Discs total: " + info.getDiscCount());
                holder.totalTracks.setText("Tracks total: " + info.getTrackCount());
                break;
            case 2:
                holder.trackName.setText(info.getTitle());
                holder.artist.setText(info.getArtist());
                holder.album.setText(info.getAlbum());
                holder.year.setText("Year: " + info.getYear());
                holder.genre.setText("Genre: " + info.getGenre());
                holder.trackNumber.setText("Track: " + info.getTrack());
                holder.discNumber.setText("Discs total: " + info.getDiscCount());
                holder.totalTracks.setText("Tracks total: " + info.getTrackCount());
                break;
            case 3:
                holder.cover.setClipToOutline(true); // This is required for rounded corners
                new LoadImage(holder.cover).execute(info.getCoverURL());
                break;
            // Artist-album rows set only the cover, album and artist views.
            case 4:
                holder.cover.setClipToOutline(true); // This is required for rounded corners
                new LoadImage(holder.cover).execute(info.getCoverURL());
                holder.album.setText(info.getAlbum());
                holder.artist.setText(info.getArtist());
                break;
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {

        // A null list counts as zero rows, so an adapter built with null data shows nothing.
        if(mList == null) {
            return 0;
        }else {
            return mList.size();
        }
    }

    /**
     * Returns the bitmap from the last clicked row or the last setBitmap call. It is null until
     * one of those happens.
     */
    public static Bitmap getBitmap() {
        try {
            return bitmapHolder;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void setBitmap(Bitmap value) {
        try {
            bitmapHolder = value;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // convenience method for getting data at click position
    public TrackInfoAdvanced getItem(int id) {
        // Any exception from the list, such as an index of -1 or one equal to its size, or a null
        // list, is printed, and the method returns null.
        try {
            return mList.get(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        // Must be set before any row is clicked, because onClick calls the listener directly.
        this.mClickListener = itemClickListener;
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView trackName, artist, album, year, genre, trackNumber, discNumber, totalTracks; // trackNumber - Track: 5
        ImageView cover;

        /**
         * All nine views are looked up for every layout. Views that the inflated layout lacks come
         * back null, which is why each bind case touches only its layout's views.
         */
        ViewHolder(View itemView) {
            super(itemView);
            trackName = itemView.findViewById(R.id.trackName);
            artist = itemView.findViewById(R.id.artist);
            album = itemView.findViewById(R.id.album);
            year = itemView.findViewById(R.id.year);
            trackNumber = itemView.findViewById(R.id.trackNumber);
            genre = itemView.findViewById(R.id.genre);
            discNumber = itemView.findViewById(R.id.discNumber);
            totalTracks = itemView.findViewById(R.id.totalTracks);
            cover = itemView.findViewById(R.id.coverFrame);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int pos = getAdapterPosition();
            try {
                // If cover is null or its drawable is not a BitmapDrawable, the exception is
                // printed and bitmapHolder keeps its previous value.
                BitmapDrawable bitmap = (BitmapDrawable) cover.getDrawable();
                if(bitmap != null) {
                    bitmapHolder = bitmap.getBitmap();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The listener runs after the bitmap is captured, so it can already read the clicked
            // cover through getBitmap.
            mClickListener.onItemClick(view, pos);
        }
    }

    @Override
    public long getItemId(int id) {
        // The position itself is used as the stable id.
        return id;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
