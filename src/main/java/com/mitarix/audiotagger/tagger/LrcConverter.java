package com.mitarix.audiotagger.tagger;

/**
 * LRC lyrics to plain text.
 */
public class LrcConverter {

    /**
     * Drops the time tags ("[mm:ss.xx]", also several per line) and the header lines ("[ar:...]",
     * "[ti:...]", "[offset:...]", ...); the other lines stay in order.
     */
    public static String getPlainLyricFromLrc(String lrc) {
        StringBuilder plain = new StringBuilder();
        for (String line : lrc.split("\r?\n")) {
            String text = line.trim();
            if (text.matches("\\[[A-Za-z#]+:.*]")) continue;
            text = text.replaceAll("^(\\[\\d+:\\d+(?:[.:]\\d+)?]\\s*)+", "");
            plain.append(text.trim()).append('\n');
        }
        return plain.toString().trim();
    }
}
