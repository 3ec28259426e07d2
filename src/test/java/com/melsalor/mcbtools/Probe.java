package com.melsalor.mcbtools;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import com.google.gson.JsonParser;
import com.melsalor.mcbtools.a.a;
import com.melsalor.mcbtools.f.ChatState;
import com.melsalor.mcbtools.h.PlayerStore;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiScreen;

/** What the tests read back: the open screen's text, the backend through the mod's API client, the inventory. */
final class Probe {

    private Probe() {}

    /** The texts (colour codes stripped) the open screen lays out in one frame: every string it measures to draw. */
    static String shown() {
        GuiScreen screen = Minecraft.func_71410_x().field_71462_r;
        if (screen == null) return "";
        List<String> seen = new ArrayList<>();
        FontRenderer font = screen.field_146289_q;
        screen.field_146289_q = new FontRenderer() {
            @Override
            public int func_78256_a(String text) {
                if (text != null) seen.add(text.replaceAll("\u00a7.", ""));
                return super.func_78256_a(text);
            }
        };
        try {
            screen.func_73863_a(0, 0, 0F);
        } finally {
            screen.field_146289_q = font;
        }
        return String.join(" | ", seen);
    }

    /**
     * Makes the faction the player's own through the server's "/f create" reply (a quoted faction
     * name) and waits until the backend has it.
     */
    static void ownFaction(String faction) throws Exception {
        TestHost.run("[Faction] Faction '" + faction + "' created.", 0);
        assertTrue(untilSlow(() -> faction.equals(factoryParts().faction)), faction);
    }

    /**
     * Answers the own-faction "/f info" that the factory screens send on opening, as the server
     * does, then waits until the mod has read the reply (3 s after its last line).
     */
    static void answerOwnFactionInfo(String faction) throws Exception {
        TestHost.run("[Faction] Faction " + faction, 0);
        TestHost.run("  Members:", 0);
        TestHost.run("  - Tester", 0);
        assertTrue(TestHost.until(() -> !ChatState.isRosterHideActive()), TestHost.output(0));
    }

    /** Like TestHost.until, but checks only every 10 ticks (for conditions that ask the backend, which rate-limits). */
    static boolean untilSlow(BooleanSupplier cond) throws Exception {
        for (int i = 0; i < 10; i++) {
            if (cond.getAsBoolean()) return true;
            int[] ticks = {0};
            TestHost.until(() -> ++ticks[0] > 10);
        }
        return cond.getAsBoolean();
    }

    static String user() {
        return PlayerStore.getInstance().getMinecraftUsername();
    }

    static String cid() {
        return PlayerStore.getInstance().getClientId();
    }

    /** Runs one read of the mod's API client and returns its data. */
    static <T> T read(Consumer<a.Cb<T>> request) {
        CompletableFuture<T> f = new CompletableFuture<>();
        request.accept((ok, error, data) -> {
            if (ok) f.complete(data);
            else f.completeExceptionally(new AssertionError(error));
        });
        try {
            return f.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs one write of the mod's API client. */
    static void write(Consumer<a.Done> request) {
        read(cb -> request.accept((ok, error) -> cb.on(ok, error, null)));
    }

    /** The factory parts of the player's group, as the backend has them. */
    static a.FactoryParts factoryParts() {
        return read(cb -> MCBToolsMod.getApiClient().getFactoryParts(user(), cid(), cb));
    }

    /** A value of the backend's authenticate reply for the player (e.g. the totals reports add to). */
    static double backendTotal(String key) {
        String body = "{\"user\": \"" + user() + "\", \"version\": \"" + MCBToolsMod.VERSION + "\"}";
        HttpRequest req = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestHost.backend.port() + "/api/authenticate"))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        try {
            String reply = HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString()).body();
            return JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("data").get(key).getAsDouble();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
