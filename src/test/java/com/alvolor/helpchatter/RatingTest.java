/*
 * Checks the two rating bubbles an agent can send: one that asks for a store review and one that
 * is a chat survey. agentSends pushes a message through the stub server and blocks until it shows.
 * The tests then click views inside the bubble found by its text, and check the intent that was
 * opened and the requests the server received.
 */
package com.alvolor.helpchatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RatingTest extends HelpChatTestBase {

    /**
     * Blocking until the text is on screen makes later holderFor lookups find the bubble.
     */
    private void agentSends(String text, Map<String, Object> extra) {
        server.agentMessage(Helpchatter.getInstance().getBundleId(), Helpchatter.getUDID(), text, extra);
        waitFor(() -> shows(text));
    }

    @Test
    public void askRatingBubbleOpensTheStoreAndTagsTheEventOnce() {
        HelpchatterActivity chat = openLoadedChat();
        agentSends("Rate us?", Map.of("askRating", 1));

        RecyclerView.ViewHolder bubble = holderFor(chat, "Rate us?");
        // The bubble body is expected to include the app's name.
        assertTrue(((TextView) bubble.itemView.findViewById(R.id.text_message_body)).getText().toString().contains("Piano Game"));
        bubble.itemView.findViewById(R.id.button_review).performClick();
        // A second click through a fresh holder lookup checks that the event is tagged only once.
        holderFor(chat, "Rate us?").itemView.findViewById(R.id.button_review).performClick();

        Intent store = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.example/store/apps/details?id=" + host.getPackageName(), store.getDataString());
        // Exactly one addEvent request must arrive despite the two clicks.
        waitFor(() -> server.requestsTo("/api/deviceEvent/addEvent").size() == 1);
        assertEquals("_default_rating", server.requestsTo("/api/deviceEvent/addEvent").get(0).get("eventName"));
    }

    @Test
    public void chatSurveyHidesTheInputUntilRatedAndClosed() {
        HelpchatterActivity chat = openLoadedChat();
        agentSends("How did we do?", Map.of("chatSurvey", 8));
        // A survey message hides the chat input box.
        waitFor(() -> chat.findViewById(R.id.layout_chatbox).getVisibility() == View.GONE);

        RecyclerView.ViewHolder survey = holderFor(chat, "How did we do?");
        survey.itemView.findViewById(R.id.button_star4).performClick();
        waitFor(() -> server.requestsTo("/api/deviceChat/ratingConversation").size() == 1);
        // Four stars are sent as the value 4.
        assertEquals("4", server.requestsTo("/api/deviceChat/ratingConversation").get(0).get("chatSurvey"));

        holderFor(chat, "How did we do?").itemView.findViewById(R.id.button_new_conversation).performClick();
        waitFor(() -> chat.findViewById(R.id.layout_chatbox).getVisibility() == View.VISIBLE);
        // Starting a new conversation sends a second rating request, with the value 20, and shows
        // the input again.
        assertEquals("20", server.requestsTo("/api/deviceChat/ratingConversation").get(1).get("chatSurvey"));
    }
}
