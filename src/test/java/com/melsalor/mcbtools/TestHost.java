package com.melsalor.mcbtools;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import mcbbackend.BackendServer;
import mcbhost.HostMain;
import mcbtranslate.TranslateServer;

/**
 * One console host per JVM (the mod is static), started the way stubs/start.sh does: the backend and
 * translation stand-ins on loopback, config/mcbtools.json pointing at the backend, then the host
 * with --manual-ticks. Tests drive it on the JUnit thread, which is the client thread.
 */
public final class TestHost {
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static HostMain host;
    public static BackendServer backend;
    public static Path gameDir;

    private TestHost() {}

    public static synchronized HostMain get() throws Exception {
        if (host == null) {
            gameDir = Files.createTempDirectory("mcbhost");
            backend = BackendServer.start(0, Paths.get("stubs/backend.json"));
            System.setProperty("mcbtools.translateUrl", "http://127.0.0.1:" + TranslateServer.start(0));
            Files.createDirectories(gameDir.resolve("config"));
            Files.write(gameDir.resolve("config/mcbtools.json"),
                    ("{\"apiUrl\": \"http://127.0.0.1:" + backend.port() + "/api\"}").getBytes(StandardCharsets.UTF_8));
            host = HostMain.start(new String[] {"--gamedir", gameDir.toString(), "--user", "Tester", "--manual-ticks"},
                    new PrintStream(OUT, true, "UTF-8"));
            if (!until(MCBToolsMod::isPublicAccess)) throw new IllegalStateException("no public access:\n" + output(0));
            host.tick(2); // the tick handler registers the public commands and listeners
        }
        return host;
    }

    public static synchronized String output(int from) {
        String all = new String(OUT.toByteArray(), StandardCharsets.UTF_8);
        return all.substring(Math.min(from, all.length()));
    }

    public static int mark() {
        return new String(OUT.toByteArray(), StandardCharsets.UTF_8).length();
    }

    /** Ticks (20 a second of real time, so background replies arrive) until cond holds; false after 5 s. */
    public static boolean until(BooleanSupplier cond) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (cond.getAsBoolean()) return true;
            host.tick(1);
            Thread.sleep(50);
        }
        return cond.getAsBoolean();
    }

    /** Runs one console line and returns what the player saw once `expect` showed up (or after 5 s). */
    public static String run(String line, String expect) throws Exception {
        HostMain h = get();
        int from = mark();
        h.line(line);
        until(() -> output(from).contains(expect));
        return output(from);
    }

    /** Runs one console line, then n ticks; returns what the player saw. */
    public static String run(String line, int ticks) throws Exception {
        HostMain h = get();
        int from = mark();
        h.line(line);
        h.tick(ticks);
        return output(from);
    }
}
