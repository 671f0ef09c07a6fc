// Stand-in for Play Games Services v2 (not served): the device's local player, whose id is made
// once and kept in the app's preferences.
package com.google.android.gms.games;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class Player {
    private final String playerId;

    private Player(String playerId) {
        this.playerId = playerId;
    }

    static Player local(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("playgames", Context.MODE_PRIVATE);
        String id = prefs.getString("player_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("player_id", id).apply();
        }
        return new Player(id);
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return "Player " + playerId.substring(0, 8);
    }

    public boolean isDataValid() {
        return true;
    }
}
