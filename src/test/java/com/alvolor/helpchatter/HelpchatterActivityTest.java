package com.alvolor.helpchatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class HelpchatterActivityTest extends HelpChatTestBase {

    private List<Object> clientTexts() {
        return server.messagesOf(Helpchatter.getUDID()).stream()
                .filter(m -> ((Number) m.get("source")).intValue() == 0)
                .map(m -> m.get("message")).collect(Collectors.toList());
    }

    @Test
    public void sendsTextsSkipsEmptyOnesAndShowsTheAgentsReply() {
        HelpchatterActivity chat = openLoadedChat();
        assertTrue(shows("Hi PT2 Android User! How can we help you?"));

        send(chat, "");
        send(chat, "   ");
        send(chat, "Hello");
        send(chat, "Second");
        waitFor(() -> clientTexts().size() == 2);
        assertEquals(List.of("Hello", "Second"), clientTexts());
        waitFor(() -> MessageManager.getInstance().pendingMessages.isEmpty());

        server.agentMessage(Helpchatter.getInstance().getBundleId(), Helpchatter.getUDID(), "How can I help?", null);
        waitFor(() -> shows("How can I help?"));
    }

    @Test
    public void showsTheAgentTypingWithTheCompanyName() {
        HelpchatterActivity chat = openLoadedChat();
        server.agentTyping(Helpchatter.getInstance().getBundleId(), Helpchatter.getUDID(), "Anna");
        waitFor(() -> chat.typingText.getVisibility() == View.VISIBLE);
        assertTrue(chat.typingText.getText().toString().startsWith("Anna | Support Team is typing"));
    }

    @Test
    public void resendsAMessageWrittenBeforeTheConnection() {
        HelpchatterActivity chat = openChat().get();
        send(chat, "Written offline");
        assertTrue(MessageManager.getInstance().getFirstPendingMessage().isUnsent());

        waitFor(() -> clientTexts().contains("Written offline"));
        waitFor(() -> MessageManager.getInstance().pendingMessages.isEmpty());
    }
}
