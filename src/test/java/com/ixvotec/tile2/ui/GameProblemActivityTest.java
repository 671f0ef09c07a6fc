/*
 * Tests ReportService commands and the game-problem screen they lead to. The Engine shadow records
 * the card shows, card clicks and reports sent to NativeUtil in a static list, which the tests
 * asserting on it clear first. The exit command makes the service start GameProblemActivity, whose
 * try button opens WebViewActivity. Other tests cover the exit check given an equal but distinct
 * string, the report alarm rescheduled 12 hours ahead, and the week-race reward notification.
 * tearDown lets each started service finish its delayed alarm work before the next test.
 */
package com.ixvotec.tile2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.ixvotec.notification.NotificationUtil;
import com.ixvotec.tiles2.R;
import com.ixvotec.util.NativeUtil;
import com.ixvotec.util.SharePreferenceHelper;
import com.ixvotec.util.concurrent.BackgroundThread;
import com.ixvotec.webview.ui.WebViewActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameProblemActivityTest.Engine.class)
public class GameProblemActivityTest {

    /** Records the card shows and clicks the old engine is told of. */
    @Implements(NativeUtil.class)
    public static class Engine {
        /**
         * A plain list that keeps its entries across tests, so the tests that assert on it clear
         * it first.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void setCardShow(int cardId) {
            calls.add("show " + cardId);
        }

        @Implementation
        protected static void setCardClick(String cardJson) {
            calls.add("click " + cardJson);
        }

        @Implementation
        protected static void reportWhitetile2Class(int x, int y, int touchType, int isDragType) {
            calls.add("report " + x + " " + y);
        }
    }

    /** Lets a started service arm its report alarm (due 3 s after its start) while it still runs. */
    @After
    public void tearDown() throws Exception {
        // Advances the main looper by the 3 s delay, so the service's alarm task runs even if the
        // test did not wait for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        CountDownLatch armed = new CountDownLatch(1);
        // Waits up to 5 s for a countdown posted to BackgroundThread, holding the test until that
        // thread reaches a task queued after any alarm work.
        BackgroundThread.post(armed::countDown);
        assertTrue(armed.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void exitCommandShowsTheCardAndTryItOpensItsPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Engine.calls.clear();
        // The card carries card_id 7 and a button text in two parts split by ||. The test expects
        // the button to show the part after the separator, and the title to come from a string
        // resource rather than the card's title field.
        String card = "{\"card_id\":7,\"scene_type\":3,\"title\":\"&& MB\",\"subtitle\":\"## faster\","
                + "\"button_txt\":\"Later||Boost\",\"url\":\"https://boost.example/\"}";
        Intent command = new Intent(app, ReportService.class)
                .putExtra(ReportService.COMMAND_START_REPORT_KEY, ReportService.COMMAND_START_GAMEPROBLEM_EXIT)
                .putExtra(ReportService.COMMAND_START_GAMEPROBLEM_ADNAME, card);
        ReportService service = Robolectric.buildService(ReportService.class, command).create().startCommand(0, 1).get();
        // 100 ms of main-looper time lets the service run the work that starts the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        GameProblemActivity activity = Robolectric.buildActivity(GameProblemActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(app.getString(R.string.gameboxproblem_gameboost),
                ((TextView) activity.findViewById(R.id.title_layout)).getText().toString());
        Button tryIt = activity.findViewById(R.id.activity_gameproble_tryitbtn);
        assertEquals("Boost", tryIt.getText().toString());
        tryIt.performClick();

        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://boost.example/", page.getStringExtra(WebViewActivity.WEBVIEW_URL));
        assertTrue(activity.isFinishing());
        // The click is compared with the card JSON parsed and printed again, not with the raw
        // string, so key order and escaping follow JSONObject's output.
        assertEquals(List.of("show 7", "click " + new JSONObject(card)), Engine.calls);

        // The service arms its report alarm 3 s after it was created.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AlarmManager alarms = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
        // The alarm is armed off the main thread, so the test polls up to 100 times at 50 ms
        // before asserting it exists.
        for (int i = 0; i < 100 && shadowOf(alarms).peekNextScheduledAlarm() == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void exitCheckReportsAnExitTypeThatIsAnotherStringObject() {
        Application app = RuntimeEnvironment.getApplication();
        // A type handed in from the engine is equal to TYPE_EXIT, not the same object.
        assertNull(GameProblemLayout.isNeedShowGameProblem(new String("exit")));
        // The check also starts ReportService with the disproblem command and an error type of 2,
        // which the next assertions read from the intent.
        Intent report = shadowOf(app).getNextStartedService();
        assertEquals(ReportService.COMMAND_START_GAMEPROBLEM_DISPROBLEM, report.getStringExtra(ReportService.COMMAND_START_REPORT_KEY));
        assertEquals(2, report.getIntExtra(ReportService.COMMAND_START_GAMEPROBLEM_ERROTYPE, 0));
    }

    @Test
    public void reportAlarmIsArmedAgainTwelveHoursAhead() {
        Application app = RuntimeEnvironment.getApplication();
        Intent alarm = new Intent(app, ReportService.class)
                .putExtra(ReportService.COMMAND_START_REPORT_KEY, ReportService.COMMAND_START_REPORT_VALUE);
        Robolectric.buildService(ReportService.class, alarm).create().startCommand(0, 1);

        long next = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().triggerAtTime;
        // The next alarm must fall 12 hours after the shadow clock's current time, within 1000 ms.
        assertEquals(ShadowSystem.currentTimeMillis() + Duration.ofHours(12).toMillis(), next, 1000);
    }

    @Test
    public void weekRaceCommandNotifiesTheUnclaimedReward() {
        Application app = RuntimeEnvironment.getApplication();
        Engine.calls.clear();
        // The just-ended race id is stored first. The notification text is formatted from it, and
        // the command also sends one report call with 605 and 1 to the engine.
        SharePreferenceHelper.setString(SharePreferenceHelper.KEY_WEEK_RACE_ID_JUST_END, "12");
        Intent command = new Intent(app, ReportService.class)
                .putExtra(ReportService.COMMAND_START_REPORT_KEY, ReportService.COMMAND_START_SHOW_GET_WEEK_RACE_DIAMOND);
        Robolectric.buildService(ReportService.class, command).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(NotificationUtil.NOTIFICATION_ID_GET_WEEK_RACE_DIAMOND_MESSAGE);
        assertEquals(app.getString(R.string.class_message_awards_detail, "12"), shadowOf(shown).getContentText().toString());
        assertEquals(List.of("report 605 1"), Engine.calls);
    }
}
