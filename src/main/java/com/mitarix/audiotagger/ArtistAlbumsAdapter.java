package com.mitarix.audiotagger;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mitarix.audiotagger.model.Mp3Info;
import com.mitarix.audiotagger.model.MusicProvider;

import java.util.ArrayList;

/**
 * Horizontal strip of albums above ListTrackActivity's list: on an artist screen (layout 1) one
 * entry per album, whose id holds the album's track count; on album and folder screens the first
 * track. A tap lists that album's tracks in a new ListTrackActivity.
 */
public class ArtistAlbumsAdapter extends RecyclerView.Adapter<ArtistAlbumsAdapter.ViewHolder> {
    Context context;
    MusicProvider provider;
    ArrayList<Mp3Info> list;
    int layoutType;

    public ArtistAlbumsAdapter(Context context, ArrayList<Mp3Info> list, int layoutType) {
        this.context = context;
        this.list = list;
        this.layoutType = layoutType;
        this.provider = MusicProvider.getInstance();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_artist_albums, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final Mp3Info info = list.get(position);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts the album screens opened from this strip, and the artist screens they
                // were opened from, for ListTrackActivity.onBackPressed. The first tap after the
                // sort-by-tag screen reset them records which kind of screen the walk started on.
                if (BaseActivity.cntAlbumActivity == 0 && BaseActivity.cntArtistActivity == 0) {
                    BaseActivity.firstClickedListTrackActivity = layoutType;
                }
                if (layoutType == SortByTagListAdapter.LAYOUT_ARTIST) {
                    BaseActivity.cntArtistActivity++;
                }
                BaseActivity.cntAlbumActivity++;

                Context context = v.getContext();
                Intent intent = new Intent(context, ListTrackActivity.class);
                intent.putExtra("FILTER", info.getAlbum());
                intent.putExtra("ARTIST", info.getArtist());
                intent.putExtra("LAYOUT_TYPE", String.valueOf(SortByTagListAdapter.LAYOUT_ALBUM));
                context.startActivity(intent);
            }
        });

        Bitmap bitmap = provider.getBitmapForApp(context, info.getPath(), info.getSongId());
        if (bitmap != null) {
            holder.cover.setImageBitmap(bitmap);
        } else {
            holder.cover.setImageResource(R.mipmap.album);
        }
        holder.albumname.setText(info.getAlbum());
        if (layoutType == SortByTagListAdapter.LAYOUT_ARTIST) {
            holder.songcount.setText(info.getId() + (info.getId() == 1 ? " track" : " tracks"));
            holder.songcount.setVisibility(View.VISIBLE);
        } else {
            holder.songcount.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        if (list == null) return 0;
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView cover;
        public TextView albumname;
        public TextView songcount;

        public ViewHolder(View view) {
            super(view);
            this.cover = (ImageView) view.findViewById(R.id.coverFrame);
            this.albumname = (TextView) view.findViewById(R.id.albumname);
            this.songcount = (TextView) view.findViewById(R.id.songcount);
        }
    }
}
