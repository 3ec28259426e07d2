/*
 * Exercises the backend client against a local BackendServer loaded from a JSON file, and against
 * a port where nothing listens. A helper turns the asynchronous getTasks callback into a blocking
 * call that returns the callback's three arguments.
 */
package com.melsalor.mcbtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.melsalor.mcbtools.a.a;
import mcbbackend.BackendServer;

/** The backend client a.a against a backend stand-in of its own, and with the backend down. */
class ApiClientTest {

    private static BackendServer backend;
    private static String url;

    @BeforeAll
    static void start() throws Exception {
        TestHost.get(); // the mod's background executor, on which a.a calls back
        // Port 0 lets the server pick a free port, which port() reports for the URL.
        backend = BackendServer.start(0, Paths.get("stubs/backend.json"));
        url = "http://127.0.0.1:" + backend.port() + "/api";
    }

    @AfterAll
    static void stop() {
        backend.stop();
    }

    /** Reads the tasks once; {ok, error, tasks}. */
    private static Object[] tasks(a client, String user) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Object[]> reply = new AtomicReference<>();
        // The latch releases the waiting test thread once the callback fires, and the reference
        // carries its arguments across threads.
        client.getTasks(user, "cid-test", (ok, error, data) -> {
            reply.set(new Object[] {ok, error, data});
            done.countDown();
        });
        // Fails instead of hanging when no callback arrives within 15 seconds.
        assertTrue(done.await(15, TimeUnit.SECONDS));
        return reply.get();
    }

    @Test
    @SuppressWarnings("unchecked")
    void reportedTaskIsReadBack() throws Exception {
        a client = new a(url + "/");
        assertNotNull(client.authenticate("TaskUser", "1.0.0", "", "cid-test"));
        client.updateTask("TaskUser", "cid-test", 7, "Mine 64 iron ore");
        // The read-back is retried for up to 5 seconds in case the update is not visible at once,
        // and it stops as soon as a non-empty list arrives.
        long end = System.currentTimeMillis() + 5000;
        List<a.Task> got;
        do {
            Object[] reply = tasks(client, "TaskUser");
            // Every attempt must report success, and the error text becomes the failure message.
            assertEquals(true, reply[0], String.valueOf(reply[1]));
            got = (List<a.Task>) reply[2];
        } while (got.isEmpty() && System.currentTimeMillis() < end);
        assertEquals(1, got.size());
        assertEquals(7, got.get(0).number);
        assertEquals("Mine 64 iron ore", got.get(0).task);
    }

    @Test
    void backendDownGivesNullAndFailedCallback() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once yields a port that is most likely free, so
        // connections to it are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        a client = new a("http://127.0.0.1:" + port + "/api");
        // With no server reachable, authentication yields null and stores no result.
        assertNull(client.authenticate("DownUser", "1.0.0", "", "cid-test"));
        assertNull(client.getLastAuthResult());
        Object[] reply = tasks(client, "DownUser");
        assertEquals(false, reply[0]);
        assertNotNull(reply[1]);
        assertFalse(((String) reply[1]).isEmpty());
        assertNull(reply[2]);
    }
}
