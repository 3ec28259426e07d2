/*
 * Holds the mod's user settings in one ConfigData object, which Gson reads from and writes to
 * mcbtools.json in the Forge config directory as pretty-printed JSON. A single lazily created
 * instance starts with defaults, and load() replaces them from disk. Each setter changes one field
 * and then rewrites the whole file through save(). The API URL is the one value encoded on disk:
 * it is XORed with a fixed key and Base64-encoded behind an enc: prefix, and getApiUrl() decodes
 * it on every read. JSON that fails to parse is renamed to a .bak file and replaced by defaults,
 * while an I/O error leaves the file as it is.
 */
package com.melsalor.mcbtools.c;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.melsalor.mcbtools.j.f;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import net.minecraftforge.fml.common.Loader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigManager {

    private static final Logger LOGGER = LogManager.getLogger("MCBTools");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String CONFIG_FILE_NAME = "mcbtools.json";

    /**
     * Created on first use by getInstance(); the constructor is private, so this is the only
     * instance.
     */
    private static ConfigManager instance;

    /**
     * Volatile so that a ConfigData swapped in by load() on one thread is seen by getters on
     * another thread, which take no lock.
     */
    private volatile ConfigData data;

    // The API endpoint is stored encoded in mcbtools.json so it's not visible as plain text
    // in the config file. The "enc:" prefix signals that this value is encoded.
    private static final String ENC_PREFIX = "enc:";
    // XOR key for light obfuscation. Not a substitute for proper secrecy since the jar is
    // decompilable.
    private static final byte[] ENC_KEY = "ENC_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);

    private static final String DEFAULT_API_URL = f.a;

    /**
     * Starting from defaults lets every getter return usable values even before load() has run.
     */
    private ConfigManager() {
        data = createDefault();
    }

    /**
     * Synchronized so that two threads racing on first use cannot create two instances.
     */
    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    /**
     * Until this is called, all settings are the in-memory defaults; nothing is read from disk.
     */
    public synchronized void load() {
        File configFile = getConfigFile();

        // A missing file is not an error: defaults are written out so the file exists on the next
        // start.
        if (!configFile.exists()) {
            LOGGER.info("No config found, creating default configuration.");
            data = createDefault();
            save();
            return;
        }

        // FileReader here and FileWriter in save() both use the platform default charset, so
        // reading and writing stay consistent.
        try (FileReader reader = new FileReader(configFile)) {
            Type type = new TypeToken<ConfigData>() {}.getType();
            // Gson fills fields by name, and keys absent from the file keep the initial values set
            // in ConfigData.
            ConfigData loaded = GSON.fromJson(reader, type);
            // isValid() always returns true, so the else branch runs only when Gson returns null,
            // as it does for an empty file.
            if (loaded != null && loaded.isValid()) {
                // At most one of the two URL repairs below applies: the first needs a non-empty
                // URL without the prefix, the second a null or empty one.
                data = loaded;
                // Encode the URL if it's stored in plain text.
                if (data.apiUrl != null && !data.apiUrl.isEmpty() && !data.apiUrl.startsWith(ENC_PREFIX)) {
                    // The encoded form is written back at once, so the next load sees the prefix
                    // and skips this step.
                    data.apiUrl = encryptUrl(data.apiUrl);
                    save();
                    LOGGER.info("API URL encrypted in config.");
                }
                // A missing apiUrl falls back to the default endpoint.
                if (data.apiUrl == null || data.apiUrl.isEmpty()) {
                    data.apiUrl = encryptUrl(DEFAULT_API_URL);
                    save();
                    LOGGER.info("API URL defaulted in config.");
                }
                LOGGER.info("Configuration loaded successfully.");
            } else {
                LOGGER.warn("Invalid configuration file, using defaults and backing up old config.");
                backupConfig(configFile);
                data = createDefault();
                save();
            }
        } catch (JsonParseException e) {
            LOGGER.error("Malformed config JSON, backing up and using defaults: {}", e.getMessage());
            backupConfig(configFile);
            data = createDefault();
            save();
        } catch (IOException e) {
            LOGGER.error("Failed to load configuration: {}", e.getMessage());
            data = createDefault();
        }
    }

    /**
     * Writes the complete settings object each time. Failures are only logged, so callers cannot
     * tell whether the write happened.
     */
    public synchronized void save() {
        File configFile = getConfigFile();
        try {
            File parent = configFile.getParentFile();
            // Creates the config directory if it does not exist yet, so the first write does not
            // fail.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            try (FileWriter writer = new FileWriter(configFile)) {
                GSON.toJson(data, writer);
                writer.flush();
            }
        } catch (IOException e) {
            LOGGER.error("Failed to save configuration: {}", e.getMessage());
        }
    }

    private void backupConfig(File configFile) {
        // The backup is named mcbtools.json.bak next to the original.
        File backup = new File(configFile.getParentFile(), configFile.getName() + ".bak");
        // If the rename fails, nothing is logged and the later save() overwrites the invalid file.
        if (configFile.renameTo(backup)) {
            LOGGER.info("Backed up invalid config to {}", backup.getName());
        }
    }

    private File getConfigFile() {
        File configDir = Loader.instance().getConfigDir();
        return new File(configDir, CONFIG_FILE_NAME);
    }

    /**
     * The default URL is stored unencoded, so it reaches disk in plain form on the first save and
     * is encoded by the next load().
     */
    private ConfigData createDefault() {
        ConfigData defaults = new ConfigData();
        defaults.apiUrl = DEFAULT_API_URL;
        return defaults;
    }

    public String getApiUrl() {
        // Decoded on every call; values without the prefix are returned unchanged.
        return decryptUrl(data.apiUrl);
    }

    public void setApiUrl(String apiUrl) {
        // A null or empty URL is stored as given, because encryptUrl returns such values
        // untouched.
        data.apiUrl = encryptUrl(apiUrl);
        save();
    }

    /**
     * XOR + Base64 encode the URL for on-disk storage. The result is prefixed
     * with "enc:" so {@link #decryptUrl} can tell whether the stored value is
     * already encoded.
     */
    private String encryptUrl(String url) {
        // Null and empty are returned without the prefix; load() treats them as missing and
        // substitutes the default.
        if (url == null || url.isEmpty()) return url;
        byte[] bytes = url.getBytes(StandardCharsets.UTF_8);
        byte[] xored = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // The key repeats with i modulo its length, so byte i pairs with the same key byte as
            // byte i minus the key length. XOR is its own inverse, so decryptUrl undoes this with
            // the same loop.
            xored[i] = (byte) (bytes[i] ^ ENC_KEY[i % ENC_KEY.length]);
        }
        return ENC_PREFIX + Base64.getEncoder().encodeToString(xored);
    }

    /**
     * Decode the stored URL. If the value starts with "enc:" it is
     * Base64-decoded then XOR-decoded. Otherwise, or if decoding fails,
     * it is returned as-is.
     */
    private String decryptUrl(String stored) {
        if (stored == null || stored.isEmpty()) return stored;
        if (!stored.startsWith(ENC_PREFIX)) return stored; // plain-text fallback
        try {
            // Invalid Base64 throws IllegalArgumentException, which the catch below handles.
            byte[] xored = Base64.getDecoder().decode(stored.substring(ENC_PREFIX.length()));
            byte[] bytes = new byte[xored.length];
            for (int i = 0; i < xored.length; i++) {
                bytes[i] = (byte) (xored[i] ^ ENC_KEY[i % ENC_KEY.length]);
            }
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // On any decoding failure the caller gets the stored text, enc: prefix included,
            // rather than a URL.
            return stored;
        }
    }

    public boolean isSoundEnabled() {
        return data.soundEnabled;
    }

    public void setSoundEnabled(boolean enabled) {
        data.soundEnabled = enabled;
        save();
    }

    public String getSoundType() {
        return data.soundType;
    }

    public void setSoundType(String soundType) {
        data.soundType = soundType;
        save();
    }

    public boolean isRaidAlertsEnabled() {
        return data.raidAlertsEnabled;
    }

    public void setRaidAlertsEnabled(boolean enabled) {
        data.raidAlertsEnabled = enabled;
        save();
    }

    public boolean isAutoCollectEnabled() {
        return data.autoCollectEnabled;
    }

    public void setAutoCollectEnabled(boolean enabled) {
        data.autoCollectEnabled = enabled;
        save();
    }

    public boolean isAmmoLineEnabled() {
        return data.ammoLineEnabled;
    }

    public void setAmmoLineEnabled(boolean enabled) {
        data.ammoLineEnabled = enabled;
        save();
    }

    public boolean isPmNotifyEnabled() {
        return data.pmNotifyEnabled;
    }

    public void setPmNotifyEnabled(boolean enabled) {
        data.pmNotifyEnabled = enabled;
        save();
    }

    public boolean isNameAlertEnabled() {
        return data.nameAlertEnabled;
    }

    public void setNameAlertEnabled(boolean enabled) {
        data.nameAlertEnabled = enabled;
        save();
    }

    public List<String> getMentionNames() {
        // Returns the stored list itself, so a caller's edits change the settings in memory but
        // reach disk only on a later save().
        return data.mentionNames;
    }

    public void setMentionNames(List<String> names) {
        // A null list is replaced by an empty one; a non-null list is stored by reference.
        data.mentionNames = names != null ? names : new ArrayList<String>();
        save();
    }

    // Coinflip handler
    public boolean isCfAutoResult() {
        return data.cfAutoResult;
    }

    public void setCfAutoResult(boolean autoResult) {
        data.cfAutoResult = autoResult;
        save();
    }

    public String getCfLastSide() {
        return data.cfLastSide;
    }

    public void setCfLastSide(String side) {
        data.cfLastSide = side;
        save();
    }

    public boolean isCfShowResolved() {
        return data.cfShowResolved;
    }

    public void setCfShowResolved(boolean show) {
        data.cfShowResolved = show;
        save();
    }

    // Permanent chat
    public String getPermanentChat() {
        // Null is reported as an empty string, the value that means no mode.
        return data.permanentChat == null ? "" : data.permanentChat;
    }

    public void setPermanentChat(String mode) {
        data.permanentChat = mode == null ? "" : mode;
        save();
    }

    public String getPermanentChatLastServer() {
        return data.permanentChatLastServer == null ? "" : data.permanentChatLastServer;
    }

    public void setPermanentChatLastServer(String ip) {
        data.permanentChatLastServer = ip == null ? "" : ip;
        save();
    }

    // Persisted pending challenge.
    public String getPendingChallenge() {
        return data.pendingChallenge == null ? "" : data.pendingChallenge;
    }

    public void setPendingChallenge(String challenge) {
        data.pendingChallenge = challenge == null ? "" : challenge;
        save();
    }

    // Autocorrect
    public boolean isAutocorrectEnabled() {
        return data.autocorrectEnabled;
    }

    public void setAutocorrectEnabled(boolean enabled) {
        data.autocorrectEnabled = enabled;
        save();
    }

    public String getAutocorrectDict() {
        return data.autocorrectDict == null ? "gb" : data.autocorrectDict;
    }

    public void setAutocorrectDict(String dict) {
        // Anything other than gb in any case becomes us, including null; for example, uk is stored
        // as us.
        data.autocorrectDict = "gb".equalsIgnoreCase(dict) ? "gb" : "us";
        save();
    }

    public boolean isTranslateEnabled() {
        return data.translateEnabled;
    }

    // Incoming message translation.
    public void setTranslateEnabled(boolean enabled) {
        data.translateEnabled = enabled;
        save();
    }

    public String getTranslateTarget() {
        // A null or empty target, whether from the file or elsewhere, reads as en.
        return data.translateTarget == null || data.translateTarget.isEmpty() ? "en" : data.translateTarget;
    }

    public void setTranslateTarget(String code) {
        // Lowercased but not checked against any language list, so DE is stored as de and an
        // unknown code is kept.
        data.translateTarget = code == null || code.isEmpty() ? "en" : code.toLowerCase();
        save();
    }

    // Translated message styling. Single Minecraft colour code, default f (white),
    // plus toggles for bold/italic/underline.
    public String getTranslateColour() {
        return data.translateColour == null || data.translateColour.isEmpty() ? "f" : data.translateColour;
    }

    public void setTranslateColour(String code) {
        if (code == null || code.isEmpty() || code.length() < 1) return;
        String c = code.substring(0, 1);
        // Only lowercase 0 to 9 and a to f are accepted, so c5 stores c, while C or g is ignored
        // and nothing is saved.
        if ("0123456789abcdef".indexOf(c) < 0) return;
        data.translateColour = c;
        save();
    }

    public boolean isTranslateBold() {
        return data.translateBold;
    }

    public void setTranslateBold(boolean b) {
        data.translateBold = b;
        save();
    }

    public boolean isTranslateItalic() {
        return data.translateItalic;
    }

    public void setTranslateItalic(boolean b) {
        data.translateItalic = b;
        save();
    }

    public boolean isTranslateUnderline() {
        return data.translateUnderline;
    }

    public void setTranslateUnderline(boolean b) {
        data.translateUnderline = b;
        save();
    }

    // Outgoing message translation. Off by default.
    public boolean isOutgoingTranslateEnabled() {
        return data.outgoingTranslateEnabled;
    }

    public void setOutgoingTranslateEnabled(boolean enabled) {
        data.outgoingTranslateEnabled = enabled;
        save();
    }

    public String getOutgoingTranslateTarget() {
        return data.outgoingTranslateTarget == null || data.outgoingTranslateTarget.isEmpty() ? "en" : data.outgoingTranslateTarget;
    }

    public void setOutgoingTranslateTarget(String code) {
        data.outgoingTranslateTarget = code == null || code.isEmpty() ? "en" : code.toLowerCase();
        save();
    }

    /**
     * Field names are the JSON keys in mcbtools.json, so renaming a field drops the value already
     * saved under the old key.
     */
    private static class ConfigData {
        String apiUrl;
        boolean soundEnabled = false; // default off
        String soundType = "random.explode";
        boolean raidAlertsEnabled = true; // on by default
        boolean autoCollectEnabled = true; // on by default
        boolean ammoLineEnabled = false; // off by default
        boolean pmNotifyEnabled = true; // on by default - private-message notify
        boolean nameAlertEnabled = true; // on by default - alert when your name is said in chat
        List<String> mentionNames = new ArrayList<String>(); // extra names to watch
        // Coinflip handler defaults
        boolean cfAutoResult = true;
        String cfLastSide = ""; // last side the user picked
        boolean cfShowResolved = true;
        String permanentChat = ""; // empty = none
        String permanentChatLastServer = ""; // last server we were connected to
        String pendingChallenge = ""; // empty = none
        boolean autocorrectEnabled = false; // off by default
        String autocorrectDict = "gb"; // "gb" (UK) or "us"

        boolean translateEnabled = true; // incoming message translation on by default
        String translateTarget = "en";
        // Styling for translated messages. Single colour default f (white).
        String translateColour = "f";
        boolean translateBold = false;
        boolean translateItalic = false;
        boolean translateUnderline = false;
        boolean outgoingTranslateEnabled = false; // outgoing message translation off by default
        String outgoingTranslateTarget = "en";

        /**
         * No rule is checked; every object that Gson produces passes.
         */
        boolean isValid() {
            return true;
        }
    }
}
