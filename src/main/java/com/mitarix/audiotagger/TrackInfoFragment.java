/*
 * Shows technical details of the track that Mp3Activity holds. load() takes the path, size and
 * duration from the Mp3InfoAdvanced model, and the bitrate, sample rate, channels, format, tag
 * version and cover details from the static TagUtil.tagInfo. It then sets a background image and a
 * text color. Every lookup goes through getView(), so load() has to run after onCreateView has
 * returned the inflated layout. Apart from load(), onResume increments a static counter, and the
 * other overrides do nothing of their own.
 */
package com.mitarix.audiotagger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitarix.audiotagger.model.Mp3InfoAdvanced;
import com.mitarix.audiotagger.tagger.TagUtil;
import com.mitarix.audiotagger.util.FileUtil;
import com.mitarix.audiotagger.util.PaletteUtils;
import com.mitarix.audiotagger.util.UtilBasic;

import timber.log.Timber;

public class TrackInfoFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Read once, when the fragment object is built. load() calls Mp3Activity.getInfo() again into
     * a local of the same name, so the values shown come from the model as it is at load time.
     */
    Mp3InfoAdvanced advanced = Mp3Activity.getInfo();
    Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_track_info, container, false);
        context = getActivity();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The counter is a static field on Mp3Activity, so it counts every resume of any instance
        // of this fragment.
        Mp3Activity.counterTrackInfoFragment++;
        Timber.d("LyricsFragment onResume called %d",Mp3Activity.counterTrackInfoFragment);
    }

    @Override
    public void save() {
        super.save();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onItemLongClick(View view) {
        return false;
    }

    @Override
    public void load() {
        Mp3InfoAdvanced advanced = Mp3Activity.getInfo();

        TextView caption_1 = getView().findViewById(R.id.cap_1);
        TextView caption_2 = getView().findViewById(R.id.cap_2);
        TextView caption_3 = getView().findViewById(R.id.cap_3);
        TextView caption_4 = getView().findViewById(R.id.cap_4);
        TextView caption_5 = getView().findViewById(R.id.cap_5);
        TextView caption_6 = getView().findViewById(R.id.cap_6);
        TextView caption_7 = getView().findViewById(R.id.cap_7);
        TextView caption_8 = getView().findViewById(R.id.cap_8);
        TextView caption_9 = getView().findViewById(R.id.cap_9);
        TextView caption_10 = getView().findViewById(R.id.cap_10);

        TextView path = getView().findViewById(R.id.path);
        TextView filesize = getView().findViewById(R.id.filesize);
        TextView duration = getView().findViewById(R.id.duration);
        TextView bitrate = getView().findViewById(R.id.bitrate);
        TextView samplerate = getView().findViewById(R.id.samplerate);
        TextView channels = getView().findViewById(R.id.channels);
        TextView format = getView().findViewById(R.id.format);
        TextView lossless = getView().findViewById(R.id.lossless);
        TextView tagVersion = getView().findViewById(R.id.tagVersion);
        TextView albumArt = getView().findViewById(R.id.albumArt);


        path.setText(advanced.getPath());
        // getFileSize returns "" rather than null when no size was stored, so this check leaves
        // the field blank in that case. A value that is not a whole number still makes parseLong
        // throw.
        if (new String(advanced.getFileSize()).isEmpty() == false)
            filesize.setText(FileUtil.showRoundedFileSizeInMB(Long.parseLong(advanced.getFileSize())) + " MB");
        // Same guard as for the size: the stored duration string is parsed as a long and formatted
        // by UtilBasic.
        if (new String(advanced.getDuration()).isEmpty() == false)
            duration.setText(UtilBasic.convertDurationTime(Long.parseLong(advanced.getDuration())));
        bitrate.setText(TagUtil.tagInfo.getBitrate() + " KB/s");
        samplerate.setText(TagUtil.tagInfo.getSampleRate() + " Hz");
        channels.setText(TagUtil.tagInfo.getChannels());
        format.setText(TagUtil.tagInfo.getAudioFormat());
        lossless.setText(TagUtil.tagInfo.getLosslessAudio());
        tagVersion.setText(TagUtil.tagInfo.getTagVersion());
        // Built from three tagInfo values; for example, width 500, height 500 and size 40000 give
        // "500x500 JPEG Embedded (40000 bytes)".
        albumArt.setText(TagUtil.tagInfo.getImageWidth() + "x" + TagUtil.tagInfo.getImageHeight() + " JPEG Embedded (" + TagUtil.tagInfo.getImageSize() + " bytes)");

        ImageView img_background = (ImageView) getView().findViewById(R.id.img_background);

        Bitmap imageBitmap = null;
        // Nothing in this method changes palette[0], so every text color set below is white.
        final int[] palette = new int[1];
        palette[0] = Color.WHITE;
        // When neither flag is set, the bitmap Mp3Activity already holds is reused. Otherwise a
        // gradient is built from the model's cover, which must then be non-null, since its width
        // and height are read.
        if (Mp3Activity.isAutoTagDialogCalled == false && Mp3Activity.isCoverChanged == false) {
            imageBitmap = Mp3Activity.getInstance().getBackgroundBitmap();
            img_background.setImageBitmap(imageBitmap);
        } else {
            imageBitmap = PaletteUtils.getGradientBitmap(advanced.getCover(), advanced.getCover().getWidth(), advanced.getCover().getHeight());
            img_background.setImageBitmap(imageBitmap);
        }

        // Text is recolored only when a background bitmap was set; with null, the layout's own
        // colors stay.
        if (imageBitmap != null) {
            path.setTextColor(palette[0]);
            filesize.setTextColor(palette[0]);
            duration.setTextColor(palette[0]);
            bitrate.setTextColor(palette[0]);
            samplerate.setTextColor(palette[0]);
            channels.setTextColor(palette[0]);
            format.setTextColor(palette[0]);
            lossless.setTextColor(palette[0]);
            tagVersion.setTextColor(palette[0]);
            albumArt.setTextColor(palette[0]);
        }

    }
}
