/*
 * Tests that a logged event is sent once to the error-log URL and recorded in the SDK's stored
 * error files.
 */
package com.alvolor.helpchatter;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorReporterTest extends HelpChatTestBase {

    private Object stored(String file) {
        return new ObjectSerializer().load(host, file);
    }

    @Test
    public void sendsAnErrorOnceAndKeepsSentAndPendingErrorsApart() {
        // Points the error reporter at the local server for this test.
        StringDecoder.errorLogUrl = server.baseUrl() + "/errorlog";

        Utilities.getInstance().logEvent("Bad reply", "ServerApiHelper.handleRequestFailure: URL=x");
        waitFor(() -> server.requestsTo("/errorlog").size() == 1);
        Map<String, String> sent = server.requestsTo("/errorlog").get(0);
        assertEquals(host.getPackageName(), sent.get("appName"));
        // The reported description is Helpchatter; followed by the event name.
        assertEquals("Helpchatter;Bad reply", sent.get("errorDescription"));

        // A sent error goes into kaHcErrorCached.sav and leaves kaHcErrorPending.sav as an empty
        // list.
        waitFor(() -> stored("kaHcErrorCached.sav") instanceof List && !((List<?>) stored("kaHcErrorCached.sav")).isEmpty());
        assertEquals("Helpchatter;Bad reply", ((Map<?, ?>) ((List<?>) stored("kaHcErrorCached.sav")).get(0)).get("error"));
        assertEquals(List.of(), stored("kaHcErrorPending.sav"));

        Utilities.getInstance().logEvent("Bad reply", "ServerApiHelper.handleRequestFailure: URL=x");
        // A waitFor with a true condition only idles the main looper once, which gives a second
        // send a chance to appear before the count is checked.
        waitFor(() -> true);
        assertEquals(1, server.requestsTo("/errorlog").size());
    }
}
