/*
 * Runs ConfigManager.load against the host's own config/mcbtools.json in three states: missing,
 * malformed, and holding a plain apiUrl. withConfig saves the file's bytes before each test body,
 * and in its finally block writes them back, deletes any .bak and reloads. This leaves the
 * singleton and the file as the host had them for later tests.
 */
package com.melsalor.mcbtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import com.melsalor.mcbtools.c.ConfigManager;

/**
 * ConfigManager.load paths, on the host's own config/mcbtools.json (the Loader stand-in offers no other
 * config dir): the file is saved first and put back, then reloaded, after each test.
 */
class ConfigManagerTest {

    private interface Body {
        void run(ConfigManager cfg, Path file) throws Exception;
    }

    private static void withConfig(Body body) throws Exception {
        TestHost.get();
        Path file = TestHost.gameDir.resolve("config/mcbtools.json");
        Path bak = TestHost.gameDir.resolve("config/mcbtools.json.bak");
        // readAllBytes needs the file to exist already, so host startup must have written it.
        byte[] saved = Files.readAllBytes(file);
        ConfigManager cfg = ConfigManager.getInstance();
        try {
            body.run(cfg, file);
        } finally {
            Files.write(file, saved);
            Files.deleteIfExists(bak);
            // Reloading makes the singleton's values match the restored file again.
            cfg.load();
        }
    }

    private static JsonObject json(Path file) throws Exception {
        return JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    @Test
    void missingFileIsCreatedWithDefaults() throws Exception {
        withConfig((cfg, file) -> {
            // Deleted so that load has to create the file.
            Files.delete(file);
            cfg.load();
            assertTrue(Files.exists(file));
            assertEquals("gb", json(file).get("autocorrectDict").getAsString());
            assertEquals("random.explode", cfg.getSoundType());
        });
    }

    @Test
    void malformedFileIsBackedUpAndDefaulted() throws Exception {
        withConfig((cfg, file) -> {
            // A truncated JSON object that cannot be parsed.
            Files.write(file, "{ \"soundType\": ".getBytes(StandardCharsets.UTF_8));
            cfg.load();
            Path bak = file.resolveSibling("mcbtools.json.bak");
            // The .bak keeps the bad bytes unchanged, while the main file is rewritten with
            // defaults.
            assertEquals("{ \"soundType\": ", new String(Files.readAllBytes(bak), StandardCharsets.UTF_8));
            assertEquals("random.explode", json(file).get("soundType").getAsString());
            assertEquals("random.explode", cfg.getSoundType());
        });
    }

    @Test
    void plainApiUrlIsStoredEncodedAndDecodesBack() throws Exception {
        withConfig((cfg, file) -> {
            String url = "http://127.0.0.1:9/api";
            // A plain URL goes in; load is expected to rewrite it in the file with an "enc:"
            // prefix while getApiUrl returns the plain form.
            Files.write(file, ("{\"apiUrl\": \"" + url + "\", \"soundType\": \"note.pling\"}").getBytes(StandardCharsets.UTF_8));
            cfg.load();
            String stored = json(file).get("apiUrl").getAsString();
            assertTrue(stored.startsWith("enc:"), stored);
            assertFalse(stored.contains("127.0.0.1"));
            assertEquals(url, cfg.getApiUrl());
            // The other key in the same file still loads.
            assertEquals("note.pling", cfg.getSoundType());
        });
    }
}
