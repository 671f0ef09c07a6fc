/*
 * Robolectric tests of the chat history against the local help-chat server. They cover paging in
 * older messages, keeping the draft and sent messages across openings, and the user update sent on
 * opening.
 */
package com.alvolor.helpchatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChatHistoryTest extends HelpChatTestBase {

    @Test
    public void pullingDownLoadsTheOlderMessages() {
        // Twenty-five agent messages exist before the chat opens, which is more than its first
        // load shows. The newest, Old 24, is there, but Old 4 is not.
        for (int i = 0; i < 25; i++) {
            server.agentMessage(Helpchatter.getInstance().getBundleId(), Helpchatter.getUDID(), "Old " + i, null);
        }
        HelpchatterActivity chat = openLoadedChat();
        assertTrue(shows("Old 24"));
        assertFalse(shows("Old 4"));

        // Asks for older messages as a pull-down would. The test passes once the oldest one has
        // arrived and the refresh spinner is off.
        chat.loadOlderMessages();
        waitFor(() -> shows("Old 0"));
        assertFalse(chat.swipeContainer.isRefreshing());
    }

    @Test
    public void keepsTheDraftAndTheConversationForTheNextOpening() {
        Helpchatter.setChatInputText("Draft");
        ActivityController<HelpchatterActivity> first = openChat();
        HelpchatterActivity chat = first.get();
        assertEquals("Draft", chat.chatInput.getText().toString());
        waitFor(() -> chat.loadingProgressBar.getVisibility() != android.view.View.VISIBLE);
        send(chat, "Kept");
        waitFor(() -> MessageManager.getInstance().pendingMessages.isEmpty());
        chat.findViewById(R.id.layout_chat_back).performClick();
        // The server is stopped after the first screen is destroyed, so Kept can only reach the
        // second opening from what the SDK kept on the device.
        first.pause().stop().destroy();
        server.stop();

        openChat();
        assertTrue(shows("Kept"));
    }

    @Test
    public void uploadsTheDeviceMetadata() throws Exception {
        openLoadedChat();
        Map<String, String> update = server.requestsTo("/api/user/updateUser").get(0);
        assertEquals(host.getPackageName(), update.get("bundleId"));
        assertEquals(Helpchatter.getUDID(), update.get("deviceId"));
        JSONObject meta = new JSONObject(update.get("metaData"));
        assertEquals("PT2 Android User", meta.getString("name"));
        assertEquals("Non-VIP", meta.getString("vip"));
        assertTrue(meta.has("deviceModel") && meta.has("os") && meta.has("languageCode"));
    }
}
