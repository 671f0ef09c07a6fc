/*
 * Checks KaFirebaseMessagingService's handling of pushes and of new tokens against the help chat,
 * using the chat test base's fake server and waitFor helper. The push test feeds one chat push and
 * one other push, expects a single notification, opens the chat from its tap intent and waits for
 * the open report. The token test opens a loaded chat and waits for the token to reach the server.
 */
package com.alvolor.shared.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alvolor.helpchatter.HelpChatTestBase;
import com.alvolor.helpchatter.Helpchatter;
import com.alvolor.helpchatter.HelpchatterActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class KaFirebaseMessagingServiceTest extends HelpChatTestBase {

    @Test
    public void chatReplyPushShowsANotificationWhoseTapOpensTheChatAndReportsTheOpen() {
        KaFirebaseMessagingService service = Robolectric.buildService(KaFirebaseMessagingService.class).create().get();
        // The "hc" entry marks a push as a chat reply; the next push has no "hc".
        service.onMessageReceived(new RemoteMessage.Builder("device").setData(
                Map.of("hc", "1", "title", "Support Team", "message", "Anna replied")).build());
        service.onMessageReceived(new RemoteMessage.Builder("device").setData(Map.of("title", "Not for the chat")).build());

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Only the chat push produces a notification, so exactly one is shown.
        assertEquals(1, shown.size());
        assertEquals("Support Team", shadowOf(shown.get(0)).getContentTitle().toString());

        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(HelpchatterActivity.class.getName(), tap.getComponent().getClassName());
        // Opening the chat from the tap intent is what sends the open report waited for below.
        HelpchatterActivity chat = Robolectric.buildActivity(HelpchatterActivity.class, tap).setup().get();
        assertTrue(!chat.isFinishing());
        waitFor(() -> !server.requestsTo("/api/devicePush/openPush").isEmpty());
        // Finishes the chat so it does not outlive the test.
        chat.finish();
    }

    @Test
    public void newTokenReachesTheChatServerWithTheMetadata() throws Exception {
        // The chat must already be loaded before the token arrives, so the update goes to the
        // server.
        openLoadedChat();
        Robolectric.buildService(KaFirebaseMessagingService.class).create().get().onNewToken("token-2");
        waitFor(() -> server.requestsTo("/api/user/updateUser").stream().anyMatch(r -> r.get("metaData").contains("token-2")));
        // The update is tied to the device through its UDID.
        assertEquals(Helpchatter.getUDID(), server.requestsTo("/api/user/updateUser").get(0).get("deviceId"));
    }
}
