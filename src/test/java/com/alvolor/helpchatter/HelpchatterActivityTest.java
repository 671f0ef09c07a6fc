/*
 * Tests the chat screen against the local server. It covers sending texts, showing agent replies
 * and typing, resending a message written before connecting, and opening the chat from a reply
 * notification after a simulated process restart.
 */
package com.alvolor.helpchatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class HelpchatterActivityTest extends HelpChatTestBase {

    /**
     * Returns the texts the server stored for this device whose source is 0, in the server's
     * order.
     */
    private List<Object> clientTexts() {
        return server.messagesOf(Helpchatter.getUDID()).stream()
                .filter(m -> ((Number) m.get("source")).intValue() == 0)
                .map(m -> m.get("message")).collect(Collectors.toList());
    }

    @Test
    public void sendsTextsSkipsEmptyOnesAndShowsTheAgentsReply() {
        HelpchatterActivity chat = openLoadedChat();
        // The greeting includes the user's name, PT2 Android User.
        assertTrue(shows("Hi PT2 Android User! How can we help you?"));

        // Empty and blank texts are not sent, so only Hello and Second reach the server, in that
        // order.
        send(chat, "");
        send(chat, "   ");
        send(chat, "Hello");
        send(chat, "Second");
        waitFor(() -> clientTexts().size() == 2);
        assertEquals(List.of("Hello", "Second"), clientTexts());
        // The agent reply is pushed only after the SDK's pending queue has drained.
        waitFor(() -> MessageManager.getInstance().pendingMessages.isEmpty());

        server.agentMessage(Helpchatter.getInstance().getBundleId(), Helpchatter.getUDID(), "How can I help?", null);
        waitFor(() -> shows("How can I help?"));
    }

    @Test
    public void showsTheAgentTypingWithTheCompanyName() {
        HelpchatterActivity chat = openLoadedChat();
        server.agentTyping(Helpchatter.getInstance().getBundleId(), Helpchatter.getUDID(), "Anna");
        waitFor(() -> chat.typingText.getVisibility() == View.VISIBLE);
        // The typing label starts with the agent name and then the company name, as in Anna |
        // Support Team is typing.
        assertTrue(chat.typingText.getText().toString().startsWith("Anna | Support Team is typing"));
    }

    @Test
    public void resendsAMessageWrittenBeforeTheConnection() {
        // Sends at once without waiting for the load, so the message is still marked unsent at the
        // head of the pending queue. The test then waits for it to reach the server and leave the
        // queue.
        HelpchatterActivity chat = openChat().get();
        send(chat, "Written offline");
        assertTrue(MessageManager.getInstance().getFirstPendingMessage().isUnsent());

        waitFor(() -> clientTexts().contains("Written offline"));
        waitFor(() -> MessageManager.getInstance().pendingMessages.isEmpty());
    }

    @Test
    public void aReplyPushTappedInARestartedProcessKeepsTheUsersName() throws Exception {
        // The process restarts: the SDK is not initialised and its preferences are not open.
        ReflectionHelpers.setField(Helpchatter.getInstance(), "initialized", false);
        ReflectionHelpers.setStaticField(SharedPrefs.class, "prefs", null);
        Application app = RuntimeEnvironment.getApplication();
        // A push with hc set to 1 posts a notification, and the test taps the last one posted by
        // reading its content intent.
        Helpchatter.handleFirebaseMessage(app, Map.of("hc", "1", "message", "Anna replied"));
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        Intent tap = shadowOf(posted.get(posted.size() - 1).contentIntent).getSavedIntent();

        // The chat is built straight from the tap intent, with no init call, as after a restart.
        ActivityController<HelpchatterActivity> chat = Robolectric.buildActivity(HelpchatterActivity.class, tap).setup();
        waitFor(() -> chat.get().loadingProgressBar.getVisibility() != View.VISIBLE);
        assertTrue(shows("Hi PT2 Android User! How can we help you?"));
        List<Map<String, String>> updates = server.requestsTo("/api/user/updateUser");
        // The last user update still sends the user's name, so the name was recovered without the
        // usual init.
        assertEquals("PT2 Android User", new JSONObject(updates.get(updates.size() - 1).get("metaData")).getString("name"));
        chat.pause().stop().destroy();
    }
}
