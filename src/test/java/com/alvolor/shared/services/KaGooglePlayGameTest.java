/*
 * Covers KaGooglePlayGame's sign-in, achievements, leaderboards and cloud saves with Play services
 * reported as present. Every native callback is shadowed into a string log, and the last loaded
 * snapshot is kept. signIn runs before each test, so log entry 0 is always the sign-in player
 * report, and tests read the entries after it. Saves and opens run as posted work, which is why
 * each step idles the main looper before checking.
 */
package com.alvolor.shared.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {KaGooglePlayGameTest.Engine.class, KaGooglePlayGameTest.PlayServicesPresent.class},
        instrumentedPackages = "com.google.android.gms.common")
public class KaGooglePlayGameTest {

    /** The device has Play services (they are not part of this machine). */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresent {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /** Records the engine callbacks; the merge joins the two copies, local first. */
    @Implements(KaGooglePlayGame.class)
    public static class Engine {
        /**
         * Ids and tokens are logged only as present or empty, so entries stay the same from run to
         * run.
         */
        static final List<String> calls = new ArrayList<>();
        /**
         * Data from the most recent snapshot load, for byte-level checks.
         */
        static byte[] loaded;

        @Implementation
        protected static byte[] nativeMergeConflict(byte[] oldData, byte[] newData) {
            calls.add("merge " + new String(oldData) + " " + new String(newData));
            // Returns old + "+" + new, e.g. "b" and "a" give "b+a", so tests can see which copy
            // went where.
            return (new String(oldData) + "+" + new String(newData)).getBytes();
        }

        @Implementation
        protected static void updateAuthentication(boolean isAuthenticated, boolean forceEnd) {
            calls.add("auth " + isAuthenticated);
        }

        @Implementation
        protected static void updatePlayerInfo(boolean isAuthenticated, String playerId, String playerName, String token) {
            calls.add("player " + isAuthenticated + " " + !playerId.isEmpty() + " " + !token.isEmpty());
        }

        @Implementation
        protected static void nativeOnSnapshotLoaded(String fileName, byte[] data) {
            calls.add("loaded " + fileName);
            loaded = data;
        }

        @Implementation
        protected static void nativeOnAuthTokenFetched(String token) {
            calls.add("token " + !token.isEmpty());
        }

        @Implementation
        protected static void nativeOnSnapshotOpenFailed() {
            calls.add("open failed");
        }

        @Implementation
        protected static void nativeOnUploadSuccess(int requestId) {
            calls.add("uploaded " + requestId);
        }

        @Implementation
        protected static void nativeOnUploadFailed(int requestId, String reason, int errCode) {
            calls.add("upload failed " + requestId + " " + reason);
        }
    }

    private Activity activity;

    @Before
    public void signIn() {
        Engine.calls.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        KaGooglePlayGame.init(activity);
        KaGooglePlayGame.authenticate();
        // Sign-in completes in posted work, which must run before any test starts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void authenticatesAndReportsPlayerAndServerAccess() {
        // Sign-in reports only the player: authenticated, with a non-empty id and token, and no
        // separate auth entry.
        assertEquals(List.of("player true true true"), Engine.calls);

        KaGooglePlayGame.requestServerSideAccess();
        ShadowLooper.idleMainLooper();
        // The server access token comes in after the sign-in entry at index 0.
        assertEquals("token true", Engine.calls.get(1));
    }

    @Test
    public void keepsAchievementsAndScoresAndShowsTheirScreens() {
        KaGooglePlayGame.unlockAchievement("first_win");
        KaGooglePlayGame.updateAchievement("play_100", 40);
        KaGooglePlayGame.submitScore("high", 900);
        // A lower second score must not replace the stored best of 900.
        KaGooglePlayGame.submitScore("high", 700);
        KaGooglePlayGame.showAchievements();
        KaGooglePlayGame.showLeaderboard("high");
        ShadowLooper.idleMainLooper();

        assertTrue(activity.getSharedPreferences("playgames_achievements", 0).getBoolean("unlocked:first_win", false));
        assertEquals(40, activity.getSharedPreferences("playgames_achievements", 0).getInt("steps:play_100", 0));
        assertEquals(900, activity.getSharedPreferences("playgames_leaderboards", 0).getLong("best:high", 0));
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult board = shadow.getNextStartedActivityForResult();
        assertEquals(9004, board.requestCode);
        // The leaderboard screen is asked for with code 9004 and carries the board id; the
        // achievements screen uses 9003.
        assertEquals("high", board.intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
        assertEquals(9003, shadow.getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void savesAndOpensAGame() {
        int id = KaGooglePlayGame.saveToCloud("slot1", "level 3".getBytes(), 120, "2 min");
        ShadowLooper.idleMainLooper();
        KaGooglePlayGame.openSavedGame("slot1");
        ShadowLooper.idleMainLooper();

        // Entries 1 and 2 follow sign-in: the upload with the id saveToCloud returned, then the
        // load.
        assertEquals(List.of("uploaded " + id, "loaded slot1"), Engine.calls.subList(1, 3));
        assertArrayEquals("level 3".getBytes(), Engine.loaded);
    }

    @Test
    public void mergesARacingSaveThroughTheEngine() {
        KaGooglePlayGame.saveToCloud("slot2", "a".getBytes(), 1, "");
        // Both saves are queued before the looper runs, so they race on slot2.
        KaGooglePlayGame.saveToCloud("slot2", "b".getBytes(), 2, "");
        ShadowLooper.idleMainLooper();
        KaGooglePlayGame.openSavedGame("slot2");
        ShadowLooper.idleMainLooper();

        // The merge receives "b" as old and "a" as new, and its "b+a" result is what gets loaded.
        assertTrue(Engine.calls.contains("merge b a"));
        assertEquals("loaded slot2", Engine.calls.get(Engine.calls.size() - 1));
        assertArrayEquals("b+a".getBytes(), Engine.loaded);
    }

    @Test
    public void saveOverAConflictKeepsItsDescriptionAndReportsAFurtherConflict() {
        for (String data : new String[] {"a", "b", "c"}) {
            KaGooglePlayGame.saveToCloud("slot3", data.getBytes(), 1, "");
        }
        // Three racing saves leave slot3 in conflict.
        ShadowLooper.idleMainLooper();

        int first = KaGooglePlayGame.saveToCloud("slot3", "d".getBytes(), 5, "5 min");
        ShadowLooper.idleMainLooper();
        // Saving over the conflict fails with "snapshot_conflict" under that save's own request
        // id.
        assertEquals("upload failed " + first + " snapshot_conflict", Engine.calls.get(Engine.calls.size() - 1));

        int second = KaGooglePlayGame.saveToCloud("slot3", "e".getBytes(), 6, "6 min");
        ShadowLooper.idleMainLooper();
        assertEquals("uploaded " + second, Engine.calls.get(Engine.calls.size() - 1));
        // The next save goes through and stores its own description, "6 min", for slot3.
        assertEquals("6 min", activity.getSharedPreferences("playgames_snapshots", 0).getString("description:slot3", ""));
        // Neither save ever opened a snapshot that failed.
        assertFalse(Engine.calls.contains("open failed"));
    }
}
