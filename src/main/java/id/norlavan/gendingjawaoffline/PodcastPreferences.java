/*
 * Reads the chosen player type from the default shared preferences and falls back to STREAM, so a
 * missing or unrecognised stored name never throws.
 */
package id.norlavan.gendingjawaoffline;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's playback settings. */
public final class PodcastPreferences {

    private PodcastPreferences() {}

    /** The PlayerType named by the default preference "playerType"; STREAM when unset or unknown. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playerType", PlayerType.STREAM.name());
        // valueOf matches a constant's name exactly, case included, and throws
        // IllegalArgumentException for any other text.
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
