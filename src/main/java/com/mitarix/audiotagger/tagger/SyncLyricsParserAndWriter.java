package com.mitarix.audiotagger.tagger;

import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.id3.AbstractID3v2Frame;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;
import org.jaudiotagger.tag.id3.ID3v22Tag;
import org.jaudiotagger.tag.id3.framebody.FrameBodySYLT;
import org.jaudiotagger.tag.id3.valuepair.TextEncoding;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Synced lyrics of ID3v2 tags: LRC text ("[mm:ss.xx]text" lines) to and from a SYLT frame with
 * millisecond time stamps (format 2) and lyrics content (type 1).
 */
public class SyncLyricsParserAndWriter {

    private static final Pattern TIME_TAG = Pattern.compile("^\\[(\\d+):(\\d+)(?:[.:](\\d+))?]");
    private static final int TIMESTAMP_MS = 2;
    private static final int CONTENT_LYRICS = 1;

    /**
     * Writes the LRC text as the tag's SYLT frame, replacing any there. Text without time tags
     * (e.g. "") removes the frame.
     */
    public static Tag addSyncedLyrics(Tag tag, String lrc) {
        AbstractID3v2Tag id3Tag = (AbstractID3v2Tag) tag;
        String frameId = frameId(id3Tag);
        List<Line> lines = parseLrc(lrc);
        if (lines.isEmpty()) {
            id3Tag.removeFrame(frameId);
            return tag;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // jaudiotagger writes the empty description with a one-byte terminator whatever the
        // encoding; this byte completes the two-byte UTF-16 terminator other readers expect.
        data.write(0);
        for (Line line : lines) {
            // UTF-16 with byte order mark, as ID3v2.3 and 2.4 both allow; the terminator is 00 00
            byte[] text = line.text.getBytes(StandardCharsets.UTF_16);
            data.write(text, 0, text.length);
            data.write(0);
            data.write(0);
            data.write((int) (line.time >>> 24));
            data.write((int) (line.time >>> 16));
            data.write((int) (line.time >>> 8));
            data.write((int) line.time);
        }
        AbstractID3v2Frame frame = id3Tag.createFrame(frameId);
        frame.setBody(new FrameBodySYLT(TextEncoding.UTF_16, "eng", TIMESTAMP_MS, CONTENT_LYRICS, "", data.toByteArray()));
        id3Tag.setFrame(frame);
        return tag;
    }

    /**
     * The tag's SYLT frame body, null when there is none.
     */
    public static FrameBodySYLT readSyltFrame(Tag tag) {
        AbstractID3v2Tag id3Tag = (AbstractID3v2Tag) tag;
        AbstractID3v2Frame frame = id3Tag.getFirstField(frameId(id3Tag));
        if (frame != null && frame.getBody() instanceof FrameBodySYLT) {
            return (FrameBodySYLT) frame.getBody();
        }
        return null;
    }

    /**
     * The frame as LRC text, one "[mm:ss.xx]text" line per entry; "" for no frame.
     */
    public static String convertToLrcFormat(FrameBodySYLT body) {
        if (body == null || body.getLyrics() == null) return "";
        byte[] data = body.getLyrics();
        int encoding = body.getTextEncoding();
        boolean wide = encoding == TextEncoding.UTF_16 || encoding == TextEncoding.UTF_16BE;
        Charset charset = encoding == TextEncoding.UTF_16 ? StandardCharsets.UTF_16
                : encoding == TextEncoding.UTF_16BE ? StandardCharsets.UTF_16BE
                : encoding == TextEncoding.UTF_8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
        int step = wide ? 2 : 1;
        StringBuilder lrc = new StringBuilder();
        // UTF-16 entries have even lengths: an odd total starts with the rest of the description's
        // two-byte terminator (jaudiotagger reads the description up to the first zero byte).
        int pos = wide && data.length % 2 == 1 ? 1 : 0;
        while (pos < data.length) {
            int end = pos;
            while (end + step <= data.length && !(data[end] == 0 && (!wide || data[end + 1] == 0))) {
                end += step;
            }
            if (end + step + 4 > data.length) break;
            String text = new String(data, pos, end - pos, charset).replace("\r", "").replace("\n", "");
            pos = end + step;
            long time = ((data[pos] & 0xFFL) << 24) | ((data[pos + 1] & 0xFF) << 16)
                    | ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
            pos += 4;
            if (lrc.length() > 0) lrc.append('\n');
            lrc.append(String.format(Locale.US, "[%02d:%02d.%02d]", time / 60000, time / 1000 % 60, time % 1000 / 10))
                    .append(text);
        }
        return lrc.toString();
    }

    /**
     * The timed lines of the LRC text in time order; a line with several time tags gives one entry
     * per tag. Header and untimed lines are left out.
     */
    private static List<Line> parseLrc(String lrc) {
        List<Line> lines = new ArrayList<>();
        for (String row : lrc.split("\r?\n")) {
            List<Long> times = new ArrayList<>();
            String text = row.trim();
            Matcher matcher = TIME_TAG.matcher(text);
            while (matcher.find()) {
                String fraction = matcher.group(3) == null ? "0" : (matcher.group(3) + "00").substring(0, 3);
                times.add(Long.parseLong(matcher.group(1)) * 60000 + Long.parseLong(matcher.group(2)) * 1000
                        + Long.parseLong(fraction));
                text = text.substring(matcher.end());
                matcher = TIME_TAG.matcher(text);
            }
            for (long time : times) lines.add(new Line(time, text));
        }
        lines.sort((a, b) -> Long.compare(a.time, b.time));
        return lines;
    }

    private static String frameId(AbstractID3v2Tag tag) {
        return tag instanceof ID3v22Tag ? "SLT" : "SYLT";
    }

    private static class Line {
        final long time;
        final String text;

        Line(long time, String text) {
            this.time = time;
            this.text = text;
        }
    }
}
