/*
 * Runs the crash reporter under Robolectric against a local events server. It checks what reaches
 * the server, what is stored as safedk_crash_ files when sending fails, and that the exception is
 * still handed to the next handler. Uncaught exceptions are checked right after the call, so they
 * must be sent before it returns. Caught exceptions and stored reports are sent in the background,
 * so those tests poll with waitFor. Active mode is static, so it is set back to true before each
 * test.
 */
package com.safedk.android.analytics.reporters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import events.EventsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Throwable> passedOn = new ArrayList<>();
    private EventsServer server;

    @Before
    public void start() throws Exception {
        // Port 0 lets the OS pick a free port, and baseUrl() reads back the port chosen, so no
        // fixed port is needed.
        server = new EventsServer(new InetSocketAddress("127.0.0.1", 0));
        CrashReporter.setActiveMode(true);
    }

    @After
    public void stop() {
        server.stop();
    }

    private CrashReporter reporter() {
        // The second argument records each exception the reporter hands on. The URL is read at
        // each call, so a reporter made after the server is replaced targets the new one.
        return new CrashReporter(context, (thread, ex) -> passedOn.add(ex), server.baseUrl());
    }

    private File[] storedReports() {
        return context.getFilesDir().listFiles((dir, name) -> name.startsWith("safedk_crash_"));
    }

    private JSONObject event(int index) throws Exception {
        return new JSONObject(server.bodies.get(index));
    }

    private static long logged(String msg) {
        // ShadowLog collects android.util.Log output. Only entries under the CrashReporter tag
        // with this exact message are counted.
        return ShadowLog.getLogsForTag("CrashReporter").stream().filter(log -> log.msg.equals(msg)).count();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 250 times, 20 ms apart, for about 5 s. On timeout it returns quietly, and
        // the assert after it reports the failure.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void uncaughtExceptionIsSentThenPassedOn() throws Exception {
        RuntimeException ex = new RuntimeException("uncaught boom");
        reporter().uncaughtException(Thread.currentThread(), ex);

        assertEquals(1, server.bodies.size());
        assertEquals("crash", event(0).getString("type"));
        assertEquals("uncaught boom", event(0).getJSONObject("data").getString("message"));
        assertEquals(List.of(ex), passedOn);
        assertEquals(0, storedReports().length);
    }

    @Test
    public void caughtExceptionIsSentOnce() throws Exception {
        CrashReporter reporter = reporter();
        IllegalStateException ex = new IllegalStateException("caught boom");
        reporter.caughtException(ex);
        waitFor(() -> server.bodies.size() == 1);
        assertEquals("caught_crash", event(0).getString("type"));

        // The same exception object is dropped the second time, so only next boom follows. Had the
        // repeat been sent, body 1 would read caught boom.
        reporter.caughtException(ex);
        reporter.caughtException(new IllegalStateException("next boom"));
        waitFor(() -> server.bodies.size() == 2);
        assertEquals("next boom", event(1).getJSONObject("data").getString("message"));
    }

    @Test
    public void unsentReportIsStoredThenSentLater() throws Exception {
        server.stop();
        // With the server down, the send fails and the report is written to one file instead.
        reporter().uncaughtException(Thread.currentThread(), new RuntimeException("stored boom"));
        assertEquals(1, storedReports().length);

        reporter().sendStoredReports();
        // Two failure logs are expected: one from the send inside uncaughtException and one from
        // this retry. The file must survive the failed retry.
        waitFor(() -> logged("Failed to report crash") == 2);
        assertEquals(1, storedReports().length);

        // The new server gets a new port, which reporter() below picks up. A successful send then
        // deletes the stored file.
        server = new EventsServer(new InetSocketAddress("127.0.0.1", 0));
        reporter().sendStoredReports();
        waitFor(() -> storedReports().length == 0);
        assertEquals(0, storedReports().length);
        assertEquals("stored boom", event(0).getJSONObject("data").getString("message"));
    }

    @Test
    public void uncaughtExceptionAfterASentReportIsStoredWhenUnsent() throws Exception {
        CrashReporter reporter = reporter();
        reporter.caughtException(new IllegalStateException("sent boom"));
        // This log line marks the caught report as delivered before the server goes down.
        waitFor(() -> logged("Crash report response code 200") == 1);
        server.stop();
        reporter.uncaughtException(Thread.currentThread(), new RuntimeException("unsent boom"));
        assertEquals(1, storedReports().length);
    }

    @Test
    public void inactiveModeSendsNothingButPassesOn() {
        // start() sets this back to true before the next test.
        CrashReporter.setActiveMode(false);
        RuntimeException ex = new RuntimeException("inactive boom");
        reporter().uncaughtException(Thread.currentThread(), ex);

        assertTrue(server.bodies.isEmpty());
        assertEquals(List.of(ex), passedOn);
    }

    @Test
    public void sendsAtMostThreeStoredReportsARun() throws Exception {
        for (int i = 0; i < 4; i++) {
            // Writes four minimal JSON reports into the files dir, where storedReports() looks.
            try (FileOutputStream out = context.openFileOutput("safedk_crash_" + i, Context.MODE_PRIVATE)) {
                out.write("{\"type\":\"crash\"}".getBytes());
            }
        }
        reporter().sendStoredReports();
        waitFor(() -> storedReports().length == 1);
        assertEquals(1, storedReports().length);
        // 4 files minus 3 sent and deleted leaves 1 for a later run.
        assertEquals(3, server.bodies.size());
    }
}
