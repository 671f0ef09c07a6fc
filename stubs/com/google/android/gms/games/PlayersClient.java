// Stand-in for Play Games Services v2 (not served): the signed-in player.
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    private final Context context;

    PlayersClient(Context context) {
        this.context = context;
    }

    public Task<Player> getCurrentPlayer() {
        if (!GamesSignInClient.signedIn) return GamesSignInClient.signInRequired();
        return Tasks.forResult(Player.local(context));
    }
}
