/*
 * Persists a small per-player record, a faction name and a client identifier, as pretty-printed
 * JSON in the Forge config directory through one shared instance. load reads the file or replaces
 * it with defaults, and each setter or identifier change rewrites it through save. getClientId
 * takes its identifier from a bundled resource first, then from c.a(), and only then from the
 * stored value or a new random one.
 */
package com.melsalor.mcbtools.h;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.melsalor.mcbtools.j.c;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.Loader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PlayerStore {
    private static final Logger LOGGER = LogManager.getLogger("MCBTools");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static final String FILE_NAME = "mcbtools_player.json";
    private static PlayerStore instance;
    private PlayerData data;

    // XOR key applied to the bundled ident.dat resource
    private static final byte[] BAKED_KEY = {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
    private static volatile String bakedClientId = null;
    private static volatile boolean bakedClientIdLoaded = false;

    private PlayerStore() {
        this.data = new PlayerData();
    }

    public static PlayerStore getInstance() {
        if (instance == null) instance = new PlayerStore();
        return instance;
    }

    /**
     * A missing file, or one that parses to null, gets fresh defaults written back. Malformed JSON
     * is first renamed to a .bak file beside it, then replaced with defaults. On a read error the
     * defaults stay in memory only, without save, so the existing file is left as it is.
     */
    public void load() {
        File file = getPlayerFile();
        if (!file.exists()) {
            LOGGER.info("No player data found, creating defaults.");
            data = new PlayerData();
            save();
            return;
        }

        try (FileReader reader = new FileReader(file)) {
            PlayerData loaded = GSON.fromJson(reader, PlayerData.class);
            if (loaded != null) {
                data = loaded;
                LOGGER.info("Player data loaded successfully.");
            } else {
                data = new PlayerData();
                save();
            }
        } catch (JsonParseException e) {
            LOGGER.error("Malformed player data JSON, backing up and using defaults: {}", e.getMessage());
            try {
                File backup = new File(file.getParentFile(), file.getName() + ".bak");
                if (file.renameTo(backup)) {
                    LOGGER.info("Backed up corrupt player data to {}", backup.getName());
                }
            } catch (Exception ignored) {
            }
            data = new PlayerData();
            save();
        } catch (IOException e) {
            LOGGER.error("Failed to load player data: {}", e.getMessage());
            data = new PlayerData();
        }
    }

    public synchronized void save() {
        File file = getPlayerFile();
        try {
            File parent = file.getParentFile();
            // Parent directories are created on first write; a failed write is only logged, and
            // the in-memory data keeps its values.
            if (parent != null && !parent.exists()) parent.mkdirs();

            try (FileWriter writer = new FileWriter(file)) {
                GSON.toJson(data, writer);
                writer.flush();
            }
        } catch (IOException e) {
            LOGGER.error("Failed to save player data: {}", e.getMessage());
        }
    }

    public String getMinecraftUsername() {
        try {
            // Any exception from these chained client calls yields "Unknown" instead of
            // propagating.
            return Minecraft.func_71410_x().func_110432_I().func_111285_a();
        } catch (Exception e) {
            return "Unknown";
        }
    }

    public String getMinecraftUuid() {
        try {
            return Minecraft.func_71410_x().func_110432_I().func_148255_b();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Example: if c.a() returns "v2:abc", the id is "hw-abc"; replace removes every "v2:" in the
     * value, not just a leading one. The stored id is rewritten only when it differs, so repeated
     * calls do not write the file.
     */
    public synchronized String getClientId() {
        String baked = readBakedClientId();
        if (baked != null && !baked.isEmpty()) return baked;

        String mac = c.a();
        if (mac != null && !mac.isEmpty()) {
            String newId = "hw-" + mac.replace("v2:", "");
            if (data.clientId == null || !data.clientId.equals(newId)) {
                data.clientId = newId;
                save();
            }
            return newId;
        }
        // The random id is generated once and saved, so later calls with neither other source
        // return the same value.
        if (data.clientId == null || data.clientId.isEmpty()) {
            data.clientId = UUID.randomUUID().toString();
            save();
            LOGGER.debug("Generated new client ID");
        }
        return data.clientId;
    }

    private static String readBakedClientId() {
        // The loaded flag caches every outcome, null included, so the resource is read at most
        // once; the only caller is getClientId, which holds the instance lock.
        if (bakedClientIdLoaded) return bakedClientId;
        try {
            InputStream in = PlayerStore.class.getResourceAsStream("/assets/mcbtools1/ident.dat");
            if (in == null) {
                bakedClientIdLoaded = true;
                return null;
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[256];
            int read;
            while ((read = in.read(chunk)) > 0) buf.write(chunk, 0, read);
            in.close();
            byte[] raw = buf.toByteArray();
            if (raw.length == 0) {
                bakedClientIdLoaded = true;
                return null;
            }
            byte[] out = new byte[raw.length];
            for (int i = 0; i < raw.length; i++) {
                // Byte i is XORed with key byte i % 8, cycling through the key; the result is read
                // as UTF-8 and trimmed, and a blank result counts as absent.
                out[i] = (byte) (raw[i] ^ BAKED_KEY[i % BAKED_KEY.length]);
            }
            String decoded = new String(out, "UTF-8").trim();
            bakedClientId = decoded.isEmpty() ? null : decoded;
            bakedClientIdLoaded = true;
            return bakedClientId;
        } catch (Exception e) {
            LOGGER.debug("No baked-in client ID present: {}", e.getMessage());
            bakedClientIdLoaded = true;
            return null;
        }
    }

    public synchronized String getFactionName() {
        return data.factionName;
    }

    public synchronized void setFactionName(String factionName) {
        data.factionName = factionName;
        save();
        LOGGER.debug("Faction set to: {}", factionName);
    }

    private File getPlayerFile() {
        File configDir = Loader.instance().getConfigDir();
        return new File(configDir, FILE_NAME);
    }

    private static class PlayerData {
        /**
         * Gson builds the object through its no-argument constructor, so fields absent from the
         * JSON keep these empty-string defaults.
         */
        String factionName = "";
        String clientId = "";
    }
}
