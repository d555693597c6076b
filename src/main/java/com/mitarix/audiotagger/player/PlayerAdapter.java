/*
 * Turns the player's song list into list rows showing title, artist, formatted duration and cover
 * art. The list is held by reference, so songs added by the caller appear as rows. Rows are
 * recycled through a ViewHolder stored in each view's tag, and the adapter addresses rows by
 * position only.
 */
package com.mitarix.audiotagger.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitarix.audiotagger.R;
import com.mitarix.audiotagger.model.MusicProvider;
import com.mitarix.audiotagger.util.UtilBasic;

import java.util.ArrayList;

import timber.log.Timber;

public class PlayerAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<PlayerSongInfo> songs;
    private final MusicProvider provider = MusicProvider.getInstance();
    private LayoutInflater inflater;

    public PlayerAdapter(Context c, ArrayList<PlayerSongInfo> theSongs) {
        inflater = LayoutInflater.from(c);
        this.songs = theSongs;
        context = c;
    }

    @Override
    public int getCount() {
        // A null list throws here and is reported as 0 rows.
        try {
            return songs.size();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;

        // A new row view is inflated only when there is none to recycle. Otherwise the holder
        // saved in its tag is reused.
        if (view == null) {

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_track_player, parent, false);

            holder = new ViewHolder();
            holder.cover = view.findViewById(R.id.coverFrame);
            holder.song_title = view.findViewById(R.id.song_title);
            holder.song_artist = view.findViewById(R.id.song_artist);
            holder.song_duration = view.findViewById(R.id.song_duration);

            view.setTag(holder);
        }
        else
            holder = (ViewHolder) view.getTag();

        PlayerSongInfo songInfo = songs.get(position);

        if (songInfo != null) {
            holder.song_title.setText(songInfo.getTitle());
            holder.song_artist.setText(songInfo.getArtist());
            // The duration string is parsed as a long, so a value that is not a number throws.
            holder.song_duration.setText(UtilBasic.convertDurationTime(Long.parseLong(songInfo.getDuration())));
            // Clearing first keeps a recycled row from showing the previous song's cover. Songs
            // with an id of 0 or less keep an empty cover.
            holder.cover.setImageBitmap(null);

            if (songInfo.getSongId() > 0) {
                // Looked up by path and song id each time a row is bound. A null result falls back
                // to the album icon.
                Bitmap bitmap = provider.getBitmapForApp(context, songInfo.getPath(), String.valueOf(songInfo.getSongId()));
                if (bitmap != null) {
                    Timber.d("ztagger7: Glide getBitmapForApp Bitmap OK");
                    holder.cover.setImageBitmap(bitmap);
                } else {
                    Timber.d("ztagger7: Glide getBitmapForApp Bitmap NOT OK");
                    holder.cover.setImageResource(R.mipmap.album);
                }
            }
        }
        return view;
    }

    protected static class ViewHolder {
        protected ImageView cover;
        protected TextView song_title;
        protected TextView song_artist;
        protected TextView song_duration;
    }
}
