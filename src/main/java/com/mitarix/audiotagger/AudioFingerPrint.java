package com.mitarix.audiotagger;

import android.content.Context;

import com.mitarix.audiotagger.util.UtilBasic;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import timber.log.Timber;

/**
 * Acoustic fingerprint of an audio file, computed by Chromaprint's fpcalc, and the AcoustID lookup
 * of the recording it belongs to. Both block: call them off the UI thread.
 */
public class AudioFingerPrint {

    public static class Fingerprint {
        private final int duration;
        private final String fingerprint;

        private Fingerprint(int duration, String fingerprint) {
            this.duration = duration;
            this.fingerprint = fingerprint;
        }

        /**
         * Runs fpcalc on the file and reads the DURATION= and FINGERPRINT= lines it prints.
         * Returns null when fpcalc cannot be run or prints no fingerprint.
         */
        public static Fingerprint getFingerprintForFile(Context context, String path) {
            int duration = 0;
            String fingerprint = null;
            try {
                Process process = new ProcessBuilder("fpcalc", path).redirectErrorStream(true).start();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("DURATION=")) {
                        duration = (int) Double.parseDouble(line.substring("DURATION=".length()).trim());
                    } else if (line.startsWith("FINGERPRINT=")) {
                        fingerprint = line.substring("FINGERPRINT=".length()).trim();
                    }
                }
                reader.close();
                // fpcalc may exit with an error after printing a usable result (a damaged last
                // frame), so what it printed decides.
                process.waitFor();
            } catch (Exception e) {
                Timber.d("ztagger9 - EXCEPTION fpcalc %s ", e.getLocalizedMessage());
                return null;
            }
            return fingerprint == null ? null : new Fingerprint(duration, fingerprint);
        }

        public boolean isValid() {
            return duration > 0 && !fingerprint.isEmpty();
        }

        /** Length of the audio in whole seconds. */
        public int getDuration() {
            return duration;
        }

        /** Chromaprint's compressed fingerprint, URL-safe base64. */
        public String getFingerprint() {
            return fingerprint;
        }
    }

    public static class AcusticID {
        // AcoustID asks each application for a client key. This app has no real key; the
        // stand-in server in stubs/ does not check it.
        private static final String CLIENT_KEY = "audiotagger-client-key";
        private static final String LOOKUP_URL = "https://api.acoustid.org/v2/lookup";
        private static String title = "";
        private static String artist = "";

        public AcusticID() {
        }

        /**
         * Looks the fingerprint up and keeps the title and first artist of the first recording of
         * the best scoring result. Returns whether such a recording with a title was found.
         */
        public boolean getTrackInfo(int duration, String fingerprint) {
            title = "";
            artist = "";
            // The fingerprint is URL-safe base64, so it goes into the query as it is.
            String response = UtilBasic.getHttpContent(LOOKUP_URL + "?client=" + CLIENT_KEY
                    + "&meta=recordings&duration=" + duration + "&fingerprint=" + fingerprint);
            if (response.isEmpty()) {
                return false;
            }
            try {
                JSONObject json = new JSONObject(response);
                if (!"ok".equals(json.optString("status"))) {
                    Timber.d("ztagger9 - AcoustID error %s ", json.optString("error"));
                    return false;
                }
                JSONArray results = json.optJSONArray("results");
                double bestScore = -1;
                for (int i = 0; results != null && i < results.length(); i++) {
                    JSONObject result = results.getJSONObject(i);
                    JSONArray recordings = result.optJSONArray("recordings");
                    double score = result.optDouble("score", 0);
                    if (recordings == null || recordings.length() == 0 || score <= bestScore) {
                        continue;
                    }
                    JSONObject recording = recordings.getJSONObject(0);
                    if (recording.optString("title").isEmpty()) {
                        continue;
                    }
                    bestScore = score;
                    title = recording.optString("title");
                    JSONArray artists = recording.optJSONArray("artists");
                    artist = artists != null && artists.length() > 0 ? artists.getJSONObject(0).optString("name") : "";
                }
            } catch (JSONException e) {
                Timber.d("ztagger9 - EXCEPTION AcoustID %s ", e.getLocalizedMessage());
                title = "";
                artist = "";
            }
            return !title.isEmpty();
        }

        public static String getTitle() {
            return title;
        }

        public static String getArtist() {
            return artist;
        }
    }
}
