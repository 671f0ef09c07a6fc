// Stand-in for Play Games Services v2 (not served): each leaderboard's best score kept in the
// app's preferences ("best:<id>"); the leaderboard screen is an intent for the caller to start.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LeaderboardsClient {
    private final SharedPreferences prefs;

    LeaderboardsClient(Context context) {
        prefs = context.getSharedPreferences("playgames_leaderboards", Context.MODE_PRIVATE);
    }

    public void submitScore(String leaderboardId, long score) {
        if (GamesSignInClient.signedIn && score > prefs.getLong("best:" + leaderboardId, Long.MIN_VALUE)) {
            prefs.edit().putLong("best:" + leaderboardId, score).apply();
        }
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        if (!GamesSignInClient.signedIn) return GamesSignInClient.signInRequired();
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
                .putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId));
    }
}
