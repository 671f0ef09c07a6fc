/*
 * Checks the analytics log queue against the local server. A batch the server rejects several
 * times is resent until it is accepted, and each event then arrives exactly once. A send that
 * cannot be made at all leaves the queued event in place for a later upload.
 */
package com.miterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alvolor.shared.analytics.KaPhoenix;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class LogQueueTest {

    @After
    public void tearDown() {
        PhoenixLaunch.finish();
    }

    private static long count(String name) {
        return PhoenixLaunch.server.logs.stream()
                .filter(l -> l.has("name") && l.get("name").getAsString().equals(name)).count();
    }

    private static void awaitEvent(String name) throws InterruptedException {
        JsonObject log = PhoenixLaunch.server.awaitLog(l -> l.has("name") && l.get("name").getAsString().equals(name), 20000);
        assertNotNull(name, log);
    }

    @Test
    public void batchIsRetriedUntilServerTakesItWithoutLossOrDuplicates() throws Exception {
        PhoenixLaunch.launch();
        // The server fails its next three posts, so the queued events must survive three rejected
        // attempts before one of the 200 ms periodic uploads gets them through.
        PhoenixLaunch.server.failNext(3);
        for (String name : new String[] {"a", "b", "c"}) {
            KaPhoenix.logEvent(name, new HashMap<>(), new HashMap<>());
        }

        for (String name : new String[] {"a", "b", "c"}) {
            awaitEvent(name);
            // A count of one after arrival shows that no retry resent an event the server had
            // already stored.
            assertEquals(1, count(name));
        }
    }

    @Test
    public void sendThatCannotBeMadeKeepsTheQueue() throws Exception {
        PhoenixLaunch.launch();
        KaPhoenix.logEvent("kept", new HashMap<>(), new HashMap<>());
        PhoenixLaunch.awaitIdle();
        EndPoints endPoints = PhoenixCloud.getEndpoints();
        String postLog = endPoints.postLog;
        String postLogBatch = endPoints.postLogBatch;
        // With mailto URLs the immediate send cannot reach the server; the real endpoints are
        // saved above so they can be restored afterwards.
        endPoints.postLog = "mailto:analytics";
        endPoints.postLogBatch = "mailto:analytics";

        PhoenixCloud.sendLogsNow();
        PhoenixLaunch.awaitIdle();
        endPoints.postLog = postLog;
        endPoints.postLogBatch = postLogBatch;

        // After the endpoints are restored, the periodic upload delivers the event, which shows
        // the failed send did not drop it from the queue.
        awaitEvent("kept");
    }
}
