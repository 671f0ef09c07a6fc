package com.ixvotec.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class AppJumpHelper {
    private static final String SPOTIFY_PKG_NAME = "com.spotify.music";

    /**
     * Opens a Spotify URI (e.g. "spotify:track:...") in the Spotify app when it is installed,
     * otherwise in whatever handles it, such as the browser for an open.spotify.com link.
     */
    public static void gotoSpotify(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (Commons.isHasPackage(SPOTIFY_PKG_NAME)) {
            intent.setPackage(SPOTIFY_PKG_NAME);
        }
        Commons.startActivity(context, intent);
    }
}
