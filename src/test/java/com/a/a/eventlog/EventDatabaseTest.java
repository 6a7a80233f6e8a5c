/*
 * Tests the event upload path, in which records stored in EventDatabase are sent by
 * RecordUploadTask. RecordUploadTask.client is an OkHttpClient whose interceptor sends every
 * request to a local HttpServer. Records are kept when that server answers 500 and deleted after a
 * 200. A second test checks that creating an EventUploader starts threads, and that destroy ends
 * them and shuts its executor down. The first test sets up the static EventDatabase and
 * RecordUploadTask.client itself before running the task.
 */
package com.a.a.eventlog;

import com.analytics.sdk.AppSdk;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EventDatabaseTest {

    @Test
    public void recordsAreKeptOnFailureAndDeletedAfter2xx() throws Exception {
        AppSdk.getInstance().init(RuntimeEnvironment.getApplication());
        EventDatabase.open();
        assertTrue(EventDatabase.isOpen());
        EventDatabase.insertRecord("userEvent", "{\"id\":\"home_world\"}".getBytes("UTF-8"));
        EventDatabase.insertRecord("userEvent", "{\"id\":\"topic_create\"}".getBytes("UTF-8"));
        assertEquals(2, EventDatabase.recordCount());

        // A one-element array lets the handler lambda read a status that the test changes between
        // runs; it starts at 500, so the first upload fails.
        final int[] status = {500};
        final List<String> received = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Each request is logged as its path, a space and the whole body; the \\A delimiter
            // makes next() read the body as a single token.
            received.add(exchange.getRequestURI().getPath() + " "
                    + new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
            exchange.sendResponseHeaders(status[0], -1);
            exchange.close();
        });
        server.start();
        // Port 0 asked the system for a free port; the real port is read back here for the
        // interceptor.
        int port = server.getAddress().getPort();
        // The analytics host, reached on the local server.
        RecordUploadTask.client = new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(
                chain.request().newBuilder().url(chain.request().url().newBuilder()
                        .scheme("http").host("127.0.0.1").port(port).build()).build())).build();
        try {
            RecordUploadTask task = new RecordUploadTask(new EventUploader());
            task.run();
            // After the 500 both records are still stored, so the second run sends them again.
            assertEquals(2, EventDatabase.recordCount());
            status[0] = 200;
            task.run();
            assertEquals(0, EventDatabase.recordCount());
        } finally {
            server.stop(0);
        }
        // The two requests are the failed one and the successful retry; the retry's body lists
        // both records in insertion order, so index 1 is the second one inserted.
        assertEquals(2, received.size());
        assertTrue(received.get(1).startsWith("/analytics/upload "));
        JSONObject body = new JSONObject(received.get(1).substring(received.get(1).indexOf(' ') + 1));
        assertEquals(2, body.getJSONArray("records").length());
        assertEquals("topic_create", body.getJSONArray("records").getJSONObject(1)
                .getJSONObject("data").getString("id"));
    }

    @Test
    public void destroyEndsTheUploaderThreads() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        EventUploader uploader = new EventUploader();
        // Threads present now but absent before are taken to be the ones the new uploader started.
        List<Thread> started = new ArrayList<>(Thread.getAllStackTraces().keySet());
        started.removeAll(before);
        assertFalse(started.isEmpty());
        uploader.destroy();
        for (Thread t : started) {
            t.join(5000);
            assertFalse(t.getName(), t.isAlive());
        }
        assertTrue(uploader.uploadExecutor.isShutdown());
    }
}
