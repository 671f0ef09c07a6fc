// Stand-in for Play Games Services v2 (not served): achievements kept in the app's preferences
// ("unlocked:<id>", "steps:<id>"); the achievements screen is an intent for the caller to start.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AchievementsClient {
    private final SharedPreferences prefs;

    AchievementsClient(Context context) {
        prefs = context.getSharedPreferences("playgames_achievements", Context.MODE_PRIVATE);
    }

    public void unlock(String id) {
        if (GamesSignInClient.signedIn) prefs.edit().putBoolean("unlocked:" + id, true).apply();
    }

    /** Steps only grow, as in the service. */
    public void setSteps(String id, int numSteps) {
        if (GamesSignInClient.signedIn && numSteps > prefs.getInt("steps:" + id, 0)) {
            prefs.edit().putInt("steps:" + id, numSteps).apply();
        }
    }

    public Task<Intent> getAchievementsIntent() {
        if (!GamesSignInClient.signedIn) return GamesSignInClient.signInRequired();
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }
}
