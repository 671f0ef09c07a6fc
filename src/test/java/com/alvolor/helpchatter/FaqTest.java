/*
 * Tests the FAQ flow against the local server: the list, search, the opened article and its two
 * helpful buttons.
 */
package com.alvolor.helpchatter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alvolor.helpchatter.faq.FaqContentActivity;
import com.alvolor.helpchatter.faq.FaqMainActivity;
import com.alvolor.shared.helpchatter.KaHelpchatter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FaqTest extends HelpChatTestBase {

    /**
     * The FAQ switch and the search query live in shared singletons, so they are reset to keep
     * other tests on the chat path.
     */
    @After
    public void faqOff() {
        Helpchatter.enableFAQ(false);
        FaqManager.getInstance().searchQuery = "";
    }

    @Test
    public void searchOpensTheTappedFaqWhoseVoteAndContactButtonWork() {
        // Sets up three FAQs with ids 7, 9 and 11, and the list must show all three before
        // searching.
        server.faqs.add(Map.of("appFaqId", 7, "title", "Restore purchases"));
        server.faqs.add(Map.of("appFaqId", 9, "title", "Payment failed"));
        server.faqs.add(Map.of("appFaqId", 11, "title", "Game crashes"));
        FaqManager.getInstance().setBaseUrl(server.baseUrl() + "/faq/");
        Helpchatter.enableFAQ(true);

        // With FAQ enabled, opening the help chat starts the FAQ list, and the test builds that
        // screen from the started intent.
        KaHelpchatter.openHelpchatter();
        ShadowLooper.idleMainLooper();
        FaqMainActivity faq = Robolectric.buildActivity(FaqMainActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        waitFor(() -> faq.adapter.getItemCount() == 3);

        // Only Game crashes matches the search, so it becomes item 0 of the filtered list, and
        // tapping it opens FAQ 11.
        faq.searchEditText.setText("crashes");
        faq.adapter.listener.onItemClick(0);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        FaqContentActivity content = Robolectric.buildActivity(FaqContentActivity.class, opened).setup().get();
        // The article URL is the FAQ base URL, then the app package, then the FAQ id.
        assertEquals(server.baseUrl() + "/faq/" + host.getPackageName() + "/11", shadowOf(content.webView).getLastLoadedUrl());

        // The No button sends an addHelpfulVote with the FAQ id and state 0.
        content.findViewById(R.id.button_helpful_no).performClick();
        waitFor(() -> server.requestsTo("/api/deviceFaq/addHelpfulVote").size() == 1);
        Map<String, String> vote = server.requestsTo("/api/deviceFaq/addHelpfulVote").get(0);
        assertEquals("11", vote.get("appFaqId"));
        assertEquals("0", vote.get("state"));

        // The Yes button is checked only by the next started activity being the chat screen.
        content.findViewById(R.id.button_helpful_yes).performClick();
        assertEquals(HelpchatterActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
