/*
 * Turns incoming unformatted chat lines into desktop notifications while the game window is not
 * focused. onChatLine first tries the private-message pattern, then looks for the player's own
 * username or a configured mention name as a whole word, and hands a title and body to fireToast.
 * fireToast applies a shared two-second cooldown and cleans the text. It then runs a PowerShell
 * script on the background executor, which ensureScript copies once from the jar's resources into
 * a temporary file. Compiled mention patterns are cached per lower-cased name, and the script path
 * is cached after the first successful copy.
 */
package com.melsalor.mcbtools.f;

import com.melsalor.mcbtools.MCBToolsMod;
import com.melsalor.mcbtools.c.ConfigManager;
import com.melsalor.mcbtools.h.PlayerStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.Display;

public class ChatNotifier {

    private static final Logger LOGGER = LogManager.getLogger("MCBTools");

    /**
     * Must match the whole line and ignores case. Group 1 is the sender between the '>' after 'PM
     * from' and the first colon; it is lazy, so any later colon stays in the message group. For
     * example '> PM from >Steve : hi' gives 'Steve' and 'hi'.
     */
    private static final Pattern PM_PATTERN = Pattern.compile(
            "(?i)^>\\s*PM from\\s*>(.+?)\\s*:\\s*(.+)$");
    /**
     * Used with find, not matches, so it can start anywhere in the line: the first run of two or
     * more letters, digits or underscores directly followed by optional spaces and a colon is the
     * sender. Both 'Steve: hi' and '[Rank] Steve: hi' yield 'Steve'.
     */
    private static final Pattern CHAT_LINE = Pattern.compile(
            "\\b([A-Za-z0-9_]{2,})\\s*:\\s*(.+)$");

    private static final long COOLDOWN_MS = 2000L;
    /**
     * Time of the last toast that passed the cooldown, shared by PM and mention toasts.
     */
    private static long lastToastAt = 0L;
    /**
     * Absolute path of the extracted script; stays null until ensureScript completes a copy.
     */
    private static String scriptPath = null;

    /**
     * Keyed by the lower-cased name so different casings share one compiled pattern; the pattern
     * itself ignores case.
     */
    private static final Map<String, Pattern> MENTION_PATTERNS
            = new ConcurrentHashMap<String, Pattern>();

    private ChatNotifier() {
    }

    /**
     * Checks run in order: non-empty line, public access, unfocused window, then PM, then
     * mentions. A PM match returns before the mention check, so one line never yields two toasts.
     * The timestamp is taken once and passed down for the cooldown.
     */
    public static void onChatLine(String rawUnformatted) {
        if (rawUnformatted == null || rawUnformatted.isEmpty()) {
            return;
        }
        if (!MCBToolsMod.isPublicAccess()) {
            return;
        }
        // Only notify while the game window is not focused
        if (Display.isActive()) {
            return;
        }
        long now = System.currentTimeMillis();

        if (ConfigManager.getInstance().isPmNotifyEnabled()) {
            Matcher pm = PM_PATTERN.matcher(rawUnformatted);
            if (pm.matches()) {
                String sender = pm.group(1).trim();
                String msg = pm.group(2).trim();
                fireToast("PM from " + sender, msg, now);
                return;
            }
        }

        if (ConfigManager.getInstance().isNameAlertEnabled()) {
            String hit = findMention(rawUnformatted);
            if (hit != null) {
                // A mention is dropped when the extracted sender equals the own username ignoring
                // case, so the player's own lines that contain a watched name raise no alert.
                String sender = extractSender(rawUnformatted);
                String own = PlayerStore.getInstance()
                        .getMinecraftUsername();
                if (sender != null && !sender.isEmpty()
                        && own != null && sender.equalsIgnoreCase(own)) {
                    return;
                }
                // The title is the matched name, and the body gets the sender prefixed when one
                // was found. For own name 'Alex' and the line 'Steve: hi Alex', the body is
                // 'Steve: Steve: hi Alex'.
                fireToast(hit, (sender != null && !sender.isEmpty()
                        ? sender + ": " : "") + rawUnformatted, now);
            }
        }
    }

    /**
     * The own username is checked before the configured names, so it wins when both appear;
     * otherwise the first configured name that matches, in list order, is returned, or null.
     */
    private static String findMention(String line) {
        if (line == null) {
            return null;
        }
        String own = PlayerStore.getInstance()
                .getMinecraftUsername();
        if (own != null && !own.isEmpty() && wordIn(own, line)) {
            return own;
        }
        List<String> names = ConfigManager.getInstance().getMentionNames();
        if (names != null) {
            for (String n : names) {
                if (n != null && !n.isEmpty() && wordIn(n, line)) {
                    return n;
                }
            }
        }
        return null;
    }

    /**
     * Wraps the quoted name in word boundaries, so 'Alex' matches in 'hi Alex!' but not in
     * 'Alexander'.
     */
    private static Pattern mentionPattern(String name) {
        return MENTION_PATTERNS.computeIfAbsent(name.toLowerCase(),
                k -> Pattern.compile(
                        "(?i)\\b" + Pattern.quote(name) + "\\b"));
    }

    private static boolean wordIn(String name, String line) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        return mentionPattern(name).matcher(line).find();
    }

    /**
     * Returns the first word-character run that is followed by a colon, or null when the line has
     * none.
     */
    private static String extractSender(String line) {
        Matcher m = CHAT_LINE.matcher(line);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }

    /**
     * The cooldown check and update happen on the calling thread before any work is queued, so a
     * launch that later fails still uses up the 2000 ms window. The process is started and not
     * waited on; only extraction or start errors are logged.
     */
    private static void fireToast(final String title, final String body,
            long now) {
        if (now - lastToastAt < COOLDOWN_MS) {
            return;
        }
        lastToastAt = now;
        final String safeTitle = sanitiseToastText(title);
        final String safeBody = sanitiseToastText(body);
        MCBToolsMod.getBgExecutor().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = ensureScript();
                    ProcessBuilder pb = new ProcessBuilder(
                            "powershell", "-NoProfile", "-NonInteractive",
                            "-ExecutionPolicy", "Bypass",
                            "-File", path,
                            "-Title", safeTitle,
                            "-Message", safeBody);
                    pb.redirectErrorStream(true);
                    pb.start();
                } catch (Exception e) {
                    LOGGER.warn("Desktop notification failed: {}",
                            e.getMessage());
                }
            }
        });
    }

    /**
     * Removes double quotes, backticks and every control character below 0x20, then strips leading
     * dashes and cuts the result to 120 characters. For example '--"hi"' followed by a newline
     * becomes 'hi'. Null gives an empty string.
     */
    private static String sanitiseToastText(String in) {
        if (in == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(in.length());
        for (int i = 0; i < in.length(); i++) {
            char c = in.charAt(i);
            if (c == '"' || c == '`' || c == '\r' || c == '\n'
                    || c == '\t' || c < 0x20) {
                continue;
            }
            sb.append(c);
        }
        String out = sb.toString();
        // Drop leading dashes so the text cannot be taken as a script parameter
        int i = 0;
        while (i < out.length() && out.charAt(i) == '-') {
            i++;
        }
        out = out.substring(i);
        // Truncation runs after dash stripping, so the 120-character limit counts only kept
        // characters.
        if (out.length() > 120) {
            out = out.substring(0, 120);
        }
        return out;
    }

    /**
     * Synchronized so concurrent background tasks extract the script at most once. If the resource
     * is missing or the copy fails, scriptPath stays null and the next toast tries again with a
     * new temp file.
     */
    private static synchronized String ensureScript() throws IOException {
        if (scriptPath != null) {
            return scriptPath;
        }
        File tmp = File.createTempFile("mcb_toast", ".ps1");
        tmp.deleteOnExit();
        try (InputStream in
                = ChatNotifier.class.getResourceAsStream("/mcb_toast.ps1")) {
            if (in == null) {
                throw new IOException("mcb_toast.ps1 not found in jar");
            }
            Files.copy(in, tmp.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        scriptPath = tmp.getAbsolutePath();
        return scriptPath;
    }
}
