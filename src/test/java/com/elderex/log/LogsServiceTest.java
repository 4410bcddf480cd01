/*
 * Robolectric tests that drive LogsService through LogsManager and check what it leaves behind:
 * the files in the elderex_logs directory, ACTION_PROBLEMATIC_LOG broadcasts, the saved interval
 * and the next task on the main looper. A loopback HttpServer answers by path, and a JVM-wide
 * "unreachable" URL scheme fails every connection. Each test calls LogsManager, then deliver() to
 * hand the started intent to the service, then awaits a condition while idling the main looper,
 * where the next pass is scheduled. Tests advance time with idleFor(INTERVAL) to run the next
 * pass.
 */
package com.elderex.log;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LogsServiceTest {
    /**
     * The gap the tests expect between one pass and the next pass scheduled on the main looper.
     */
    private static final Duration INTERVAL = Duration.ofMinutes(LogsService.DEFAULT_POST_INTERVAL_MINUTES);
    /** Connections of the "unreachable" scheme fail inside the JVM; none leaves this machine. */
    private static final String UNREACHABLE_URL = "unreachable://logs/";
    /**
     * Static because the scheme's handler is registered once per JVM and shared by all tests.
     * Tests read it first and compare differences, e.g. before + 1 after one failed post.
     */
    private static final AtomicInteger unreachableAttempts = new AtomicInteger();
    /**
     * URL.setURLStreamHandlerFactory may be called only once per JVM and throws an Error on a
     * second call, so this flag guards it across tests.
     */
    private static boolean unreachableSchemeRegistered;

    /**
     * Synchronized because the server's handler threads add to it while the test thread reads it.
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Holds the answer to a /slow request until the test or tearDown counts it down.
     */
    private final CountDownLatch slowAnswer = new CountDownLatch(1);
    private HttpServer server;
    private Application app;
    private ServiceController<LogsService> controller;
    private int startId;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, and url() reads the actual one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Recorded as "path body" before any answer is sent, so /slow and /fail requests are
            // counted too.
            received.add(path + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            if (path.equals("/slow")) {
                try {
                    slowAnswer.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            byte[] answer = "{}".getBytes(UTF_8);
            // /fail answers 500 and every other path answers 200, all with the same "{}" body.
            exchange.sendResponseHeaders(path.equals("/fail") ? 500 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        if (!unreachableSchemeRegistered) {
            // Returning null for any other protocol leaves the JVM's default handlers in place, so
            // only "unreachable" URLs get this connection.
            URL.setURLStreamHandlerFactory(protocol -> !"unreachable".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) {
                    return new HttpURLConnection(url) {
                        @Override
                        public OutputStream getOutputStream() throws IOException {
                            // Each post attempt is counted here and then fails as a network error
                            // would, before any byte is sent.
                            unreachableAttempts.incrementAndGet();
                            throw new ConnectException("Network is unreachable");
                        }

                        @Override
                        public void connect() throws IOException {
                            // Routes connect through the same failure, so both entry points count
                            // and fail alike.
                            getOutputStream();
                        }

                        @Override
                        public void disconnect() {
                        }

                        @Override
                        public boolean usingProxy() {
                            return false;
                        }
                    };
                }
            });
            unreachableSchemeRegistered = true;
        }
    }

    @After
    public void tearDown() {
        // Releases a /slow handler that may still be blocked, so that stop(0) does not wait on it.
        slowAnswer.countDown();
        server.stop(0);
    }

    @Test
    public void startSavesTheIntervalAndPassesAtOnce() throws Exception {
        LogsManager.start(app);
        deliver();
        assertEquals(30, savedInterval());
        // The pass ran without the clock moving: it found the vault empty and stopped the service.
        await(this::stoppedBySelf);

        // An explicit 5 replaces the saved 30.
        LogsManager.start(app, 5);
        deliver();
        assertEquals(5, savedInterval());
        await(this::stoppedBySelf);

        // A start without an interval keeps the last saved value, 5, rather than going back to the
        // default.
        LogsManager.start(app);
        deliver();
        assertEquals(5, savedInterval());
        await(this::stoppedBySelf);
    }

    @Test
    public void stopLeavesNoPassScheduled() throws Exception {
        addLog("{\"n\":1}", url("/ok"));
        // Waits until the first pass has posted and emptied the vault and the next pass is one
        // INTERVAL away.
        await(() -> vault().length == 0 && INTERVAL.equals(nextPassIn()));

        LogsManager.stop(app);
        deliver();
        assertTrue(stoppedBySelf());
        // The host destroys a service that stopped itself.
        controller.destroy();
        // Duration.ZERO means nothing is left scheduled on the main looper.
        assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());

        // A pass still in flight when the service is destroyed schedules no other.
        controller = null;
        // With controller null, deliver builds a new service. /slow then blocks the post, so the
        // pass is still running when the service is stopped and destroyed.
        addLog("{\"n\":2}", url("/slow"));
        // Two requests means the first log plus this one. Not idling the main looper keeps
        // anything the service posts there from running before destroy.
        waitFor(() -> received.size() == 2, true);
        LogsManager.stop(app);
        deliver();
        controller.destroy();
        slowAnswer.countDown();
        await(() -> vault().length == 0);
        assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void addLogStoresOneFileEachThenTheLoopPostsAndDeletesThem() throws Exception {
        addLog("{\"n\":1}", url("/ok"));
        addLog("{\"n\":2}", url("/ok"));

        List<String> contents = new ArrayList<>();
        for (File file : vault()) {
            JSONObject stored = stored(file);
            // Each file is named by the id stored in it. listFiles has no defined order, which is
            // why the contents are sorted before they are compared.
            assertEquals(file.getName(), stored.getString("id"));
            assertEquals(url("/ok"), stored.getString("url"));
            assertEquals(0, stored.getJSONArray("tags").length());
            contents.add(stored.getString("content"));
        }
        assertEquals(Arrays.asList("{\"n\":1}", "{\"n\":2}"), sorted(contents));

        // The first add started a pass, which took the vault as it was then.
        await(() -> received.size() == 1 && vault().length == 1);
        // Advances the looper clock by one interval to run the pass scheduled by the first one.
        shadowOf(getMainLooper()).idleFor(INTERVAL);
        await(() -> received.size() == 2 && vault().length == 0);
        assertEquals(Arrays.asList("/ok {\"n\":1}", "/ok {\"n\":2}"), sorted(received));
    }

    @Test
    public void postSendsAtOnceAndStoresOnlyAFailedLog() throws Exception {
        // Each post goes out at once. The vault ends with only the /fail log, since the /ok log is
        // never stored.
        LogsManager.post(app, new LogItem("{\"n\":1}", url("/ok")));
        deliver();
        LogsManager.post(app, new LogItem("{\"n\":2}", url("/fail")));
        deliver();

        await(() -> received.size() == 2 && vault().length == 1);
        JSONObject stored = stored(vault()[0]);
        assertEquals("{\"n\":2}", stored.getString("content"));
    }

    @Test
    public void passDeletesAndReportsFailedLogsPostsTheRestAndStopsOnAnEmptyVault() throws Exception {
        // Four kinds of log: a 500 answer, a refused connection, a success, and content that is
        // not JSON. The first pass takes only the first log, and the next pass takes the other
        // three.
        addLog("{\"n\":1}", url("/fail"));
        addLog("{\"n\":2}", closedPortUrl());
        addLog("{\"n\":3}", url("/ok"));
        addLog("not json", url("/ok"));

        await(() -> problematicLogs().size() == 1 && vault().length == 3);
        shadowOf(getMainLooper()).idleFor(INTERVAL);
        await(() -> problematicLogs().size() == 3 && vault().length == 0);
        assertTrue(received.contains("/ok {\"n\":3}"));
        Map<String, String> errorByContent = new HashMap<>();
        for (Intent problem : problematicLogs()) {
            LogItem log = problem.getParcelableExtra("log_item");
            errorByContent.put(log.getContent(), problem.getStringExtra("error_message"));
            assertTrue(problem.getStringExtra("error_cause").length() > 0);
        }
        assertEquals(Postman.ERROR_BAD_RESPONSE, errorByContent.get("{\"n\":1}"));
        assertEquals(Postman.ERROR_NO_RESPONSE, errorByContent.get("{\"n\":2}"));
        // Content that is not JSON is expected to be reported as a bad response even though its
        // URL is /ok.
        assertEquals(Postman.ERROR_BAD_RESPONSE, errorByContent.get("not json"));
        // The pass that emptied the vault leaves the service running. Only the following pass,
        // finding nothing, stops it.
        assertFalse(stoppedBySelf());

        shadowOf(getMainLooper()).idleFor(INTERVAL);
        await(this::stoppedBySelf);
    }

    @Test
    public void unreachableNetworkKeepsTheLogsAndRetriesAfterTheInterval() throws Exception {
        int before = unreachableAttempts.get();
        addLog("{\"n\":1}", UNREACHABLE_URL);
        addLog("{\"n\":2}", UNREACHABLE_URL);

        await(() -> INTERVAL.equals(nextPassIn()));
        // The first pass made one attempt and kept the log, and the next pass is scheduled one
        // interval later.
        assertEquals(before + 1, unreachableAttempts.get());
        assertEquals(2, vault().length);

        // The next pass takes both logs and drops the second after the first fails.
        shadowOf(getMainLooper()).idleFor(INTERVAL);
        // before + 2 shows that the second pass made only one attempt for two logs.
        await(() -> unreachableAttempts.get() == before + 2 && INTERVAL.equals(nextPassIn()));
        assertEquals(2, vault().length);
        // A network failure is not reported as a problematic log.
        assertTrue(problematicLogs().isEmpty());
    }

    @Test
    public void offlineDeviceKeepsTheLogsWhateverTheCause() throws Exception {
        // No active network makes the device offline. Even a refused port, which would otherwise
        // be reported, then leaves the log stored and unreported.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        addLog("{\"n\":1}", closedPortUrl());

        await(() -> INTERVAL.equals(nextPassIn()));
        assertEquals(1, vault().length);
        assertTrue(problematicLogs().isEmpty());
    }

    @Test
    public void taskRemovedRestartsTheServiceWhileLogsAreStored() throws Exception {
        int before = unreachableAttempts.get();
        addLog("{\"n\":1}", UNREACHABLE_URL);
        await(() -> INTERVAL.equals(nextPassIn()));

        // With a log stored, removing the task starts ACTION_RESTART_SERVICE and sets an
        // ELAPSED_REALTIME alarm 5000 ms ahead that carries the same action.
        controller.get().onTaskRemoved(null);
        assertEquals(LogsService.ACTION_RESTART_SERVICE, shadowOf(app).peekNextStartedService().getAction());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
        assertEquals(SystemClock.elapsedRealtime() + 5000, alarm.triggerAtTime);
        assertEquals(LogsService.ACTION_RESTART_SERVICE, shadowOf(alarm.operation).getSavedIntent().getAction());

        // The host starts a new service for the restart intent.
        controller.destroy();
        controller = null;
        deliver();
        // The new service handles the restart intent by passing at once: one more failed attempt,
        // the log kept and the service still running.
        await(() -> unreachableAttempts.get() == before + 2);
        assertFalse(stoppedBySelf());
        assertEquals(1, vault().length);
    }

    @Test
    public void restartStopsTheServiceWhenTheVaultIsEmpty() throws Exception {
        // A service that was created but never started. Its restart intent goes to a fresh
        // service, which finds the vault empty and stops.
        ServiceController<LogsService> removed = Robolectric.buildService(LogsService.class).create();
        removed.get().onTaskRemoved(null);
        removed.destroy();
        deliver();
        await(this::stoppedBySelf);
    }

    @Test
    public void onBindHandsOutTheService() {
        LogsService service = Robolectric.buildService(LogsService.class).create().get();
        LogsService.LocalBinder binder = (LogsService.LocalBinder) service.onBind(new Intent(app, LogsService.class));
        assertSame(service, binder.getService());
    }

    @Test
    public void readingTheVaultDeletesForeignAndCorruptedFiles() throws Exception {
        File directory = app.getDir("elderex_logs", Context.MODE_PRIVATE);
        Files.write(new File(directory, "notes.txt").toPath(), "{}".getBytes(UTF_8));
        // One file with a foreign name and one JSON file lacking most keys. Both are expected to
        // be deleted.
        Files.write(new File(directory, "1.json").toPath(), "{\"content\":\"{}\"}".getBytes(UTF_8));

        LogsManager.start(app);
        deliver();
        await(this::stoppedBySelf);
        assertEquals(0, vault().length);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A loopback URL on which nothing listens, so a connection to it is refused. */
    private static String closedPortUrl() throws IOException {
        // The port is free while bound and is closed before returning, so a connection to it is
        // expected to be refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    private void addLog(String content, String url) throws InterruptedException {
        int stored = vault().length;
        LogsManager.addLog(app, new LogItem(content, url));
        deliver();
        // Waits until the file count grows, without idling the main looper, and leaves the timing
        // of passes to each test.
        waitFor(() -> vault().length > stored, false);
    }

    /** Hands the intent that the library started to LogsService, as the host would. */
    private void deliver() {
        // Taking the intent removes it from the started-service queue, so every start is delivered
        // once.
        Intent intent = shadowOf(app).getNextStartedService();
        // A service that stopped itself is destroyed and replaced by a new one built with the
        // intent. Otherwise the running service receives the intent.
        if (controller != null && stoppedBySelf()) {
            controller.destroy();
            controller = null;
        }
        controller = controller == null ? Robolectric.buildService(LogsService.class, intent).create() : controller.withIntent(intent);
        // startId rises with each command, as the host would number them.
        controller.startCommand(0, ++startId);
    }

    private static List<String> sorted(List<String> values) {
        List<String> copy = new ArrayList<>(values);
        Collections.sort(copy);
        return copy;
    }

    private boolean stoppedBySelf() {
        return shadowOf(controller.get()).isStoppedBySelf();
    }

    private long savedInterval() {
        // -1 means that no interval was ever saved.
        return app.getSharedPreferences(LogsService.PREF_FILE_NAME, Context.MODE_PRIVATE).getLong(LogsService.PREF_INTERVAL_MINUTES, -1);
    }

    private File[] vault() {
        return app.getDir("elderex_logs", Context.MODE_PRIVATE).listFiles();
    }

    private static JSONObject stored(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
    }

    private List<Intent> problematicLogs() {
        List<Intent> problems = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (LogsService.ACTION_PROBLEMATIC_LOG.equals(intent.getAction())) {
                problems.add(intent);
            }
        }
        return problems;
    }

    private Duration nextPassIn() {
        // The scheduled time is absolute uptime, so subtracting the current uptime gives the time
        // left. Just after a pass is scheduled this equals INTERVAL.
        return shadowOf(getMainLooper()).getNextScheduledTaskTime().minusMillis(SystemClock.uptimeMillis());
    }

    /**
     * Runs the main looper until done, then a little longer, so that the pass has ended and the
     * next test starts with Postman idle.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // The extra twenty idle rounds of 10 ms, about 200 ms in all, let work that is still
        // queued finish.
        waitFor(done, true);
        for (int i = 0; i < 20; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void waitFor(BooleanSupplier done, boolean idleMainLooper) throws InterruptedException {
        // Fails the test with "timed out" after 15 seconds of polling every 10 ms.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (idleMainLooper) {
                shadowOf(getMainLooper()).idle();
            }
            Thread.sleep(10);
        }
    }
}
