/*
 * Drives the shared InfocManager through Robolectric activity lifecycles against a MockWebServer,
 * checking the uploaded JSON, session rules, the report switch, job retries and MessageQueue
 * ordering. Since the manager is a singleton, setUp re-inits it with a new server URL for each
 * test, and tearDown drains its queue and switches reporting back on so no state leaks into the
 * next test.
 */
package com.cm.base.infoc.base;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;

import com.cm.base.infoc.ReportSwitch;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InfocManagerTest {

    private final MockWebServer server = new MockWebServer();
    private final InfocManager manager = InfocManager.getInstance();

    @Before
    public void setUp() throws Exception {
        ((QueueDispatcher) server.getDispatcher()).setFailFast(new MockResponse());
        server.start();
        manager.init(RuntimeEnvironment.getApplication(), server.url("/report").toString());
    }

    @After
    public void tearDown() throws Exception {
        // Drains pending work, uploading any leftover cache, before the server goes away.
        awaitQueue();
        ReportSwitch.setEnabled(true);
        server.shutdown();
    }

    private void awaitQueue() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // checkCache's task runs after everything queued before it, so the latch opening means all
        // earlier work is done.
        manager.checkCache(done::countDown);
        assertTrue(done.await(10, SECONDS));
    }

    private String pause(ActivityController<Activity> activity) throws InterruptedException {
        activity.pause();
        // takeRequest returns null after 10 s without a request, which fails the test with a
        // NullPointerException.
        return server.takeRequest(10, SECONDS).getBody().readUtf8();
    }

    @Test
    public void startSchedulesJobAndPauseUploadsRecord() throws Exception {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        String[] lines = pause(activity).split("\n");
        assertEquals(1, lines.length);
        JSONObject record = new JSONObject(lines[0]);
        // The tracker is expected to report a type 7 record with country "86" and the activity
        // name on pause.
        assertEquals(7, record.getInt("type"));
        assertEquals("86", record.getString("country_code"));
        assertEquals(manager.sessionId, record.getString("session_id"));
        assertEquals(activity.get().getLocalClassName(), record.getString("activity_name"));
        awaitQueue();
        // A 200 answer makes the check delete the cache file.
        assertFalse(manager.cacheFile.exists());
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        assertEquals(MyJobService.class.getName(), scheduler.getAllPendingJobs().get(0).getService().getClassName());
    }

    @Test
    public void switchOffReportsNothingUntilOn() throws Exception {
        ReportSwitch.setEnabled(false);
        // Paused while reporting is off; after the queue drains, the server must have seen no
        // request.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup().pause();
        awaitQueue();
        assertEquals(0, server.getRequestCount());
        ReportSwitch.setEnabled(true);
        // Resuming and pausing again with the switch on must upload a type 7 record.
        assertTrue(pause(activity.resume()).contains("\"type\":7"));
    }

    @Test
    public void newSessionOnlyAfterThirtySeconds() {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        String first = manager.sessionId;
        // An immediate pause and resume must keep the same session.
        activity.pause().resume();
        assertEquals(first, manager.sessionId);
        activity.pause();
        // Moving pauseTime 30001 ms into the past makes the pause look older than 30 s without
        // sleeping, so the next resume must start a new session.
        manager.pauseTime -= 30001;
        activity.resume();
        assertNotEquals(first, manager.sessionId);
    }

    @Test
    public void jobRetriesWithoutReporterElseUploadsRecordKeptAfterFailure() throws Exception {
        Reporter reporter = manager.reporter;
        // With no reporter the job must still finish and ask to be rescheduled.
        manager.reporter = null;
        assertFinishedWithReschedule(Robolectric.setupService(MyJobService.class));
        manager.reporter = reporter;
        // Only the first request gets 500; later ones fall back to the fail-fast 200.
        server.enqueue(new MockResponse().setResponseCode(500));
        // The failed upload leaves this body in the cache for the job to retry.
        String failed = pause(Robolectric.buildActivity(Activity.class).setup());
        MyJobService service = Robolectric.setupService(MyJobService.class);
        assertFinishedWithReschedule(service);
        // The job must resend exactly the body that failed, then delete the cache after the 200.
        assertEquals(failed, server.takeRequest(10, SECONDS).getBody().readUtf8());
        awaitQueue();
        assertFalse(manager.cacheFile.exists());
        // true from onStopJob asks the system to run the job again.
        assertTrue(service.onStopJob(null));
    }

    private static void assertFinishedWithReschedule(MyJobService service) throws InterruptedException {
        assertTrue(service.onStartJob(null));
        // Polls every 100 ms for at most about 10 s.
        for (int i = 0; i < 100 && !shadowOf(service).getIsJobFinished(); i++) {
            Thread.sleep(100);
        }
        assertTrue(shadowOf(service).getIsJobFinished());
        assertTrue(shadowOf(service).getIsRescheduleNeeded());
    }

    @Test
    public void queueHandsItemsInOrderAndRestartsAfterIdle() throws Exception {
        List<Integer> items = new CopyOnWriteArrayList<>();
        MessageQueue.ListenerHolder<Integer> holder = new MessageQueue.ListenerHolder<>();
        holder.listener = items::add;
        MessageQueue<Integer> queue = new MessageQueue<>(holder);
        // Short idle timeout so the worker stops within this test.
        queue.idleTimeoutMs = 100;
        queue.enqueue(1);
        // A null item must be skipped, never delivered to the listener.
        queue.enqueue(null);
        queue.enqueue(2);
        Thread.sleep(2500);
        // The assertions expect nothing delivered after 2.5 s but 1 and 2, in order, by 4 s.
        assertTrue(items.isEmpty());
        Thread.sleep(1500);
        assertEquals(Arrays.asList(1, 2), items);
        // After the idle timeout the worker thread is cleared.
        assertNull(queue.worker);
        queue.enqueue(3);
        // A later item must restart the queue and arrive within 0.5 s.
        Thread.sleep(500);
        assertEquals(Arrays.asList(1, 2, 3), items);
    }
}
