/*
 * Spell-checks the chat input line while the chat screen is open. A dictionary resource is loaded
 * once into a word set and into buckets keyed by length and first letter. Whenever the chat text
 * changes, it is split into words of letters and apostrophes, and each word with a confident close
 * dictionary match becomes an issue. The client tick handler rescans the text, steps a suggestion
 * popup from issue to issue in a walkthrough, and turns fresh clicks and key presses into a
 * selection or a replacement. The render tick handler draws underlines and the popup, saving the
 * popup's bounds for the next tick's click hit-test.
 */
package com.melsalor.mcbtools.f;

import com.melsalor.mcbtools.MCBToolsMod;
import com.melsalor.mcbtools.c.ConfigManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiChat;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

public class SpellChecker {
    private static final Logger LOGGER = LogManager.getLogger("MCBTools");

    /**
     * Resolved at most once by chatField; the flag below is set before the lookup, so a failed
     * lookup is not retried and leaves this null, which makes chatField return null.
     */
    private static volatile Field inputFieldRef = null;
    private static boolean inputFieldResolved = false;
    /**
     * These three handles are resolved together by ensureTextFieldRefs; if one lookup throws, the
     * later ones stay null and their getters fall back to the defaults 12, 0 and true.
     */
    private static volatile Field heightRef = null;
    private static volatile Field scrollRef = null;
    private static volatile Field enabledRef = null;
    private static boolean textFieldRefsResolved = false;

    /**
     * Holds trimmed, lowercase words that correctWord and topSuggestions accept without checking.
     * The synchronizedSet wrapper serializes each add and contains call.
     */
    private static final Set<String> IGNORE = Collections.synchronizedSet(new HashSet<String>());

    /**
     * These volatile flags let ensureDictLoaded return without taking the lock. Once either flag
     * is set, no further load happens until reloadDictionary clears both.
     */
    private static volatile boolean dictLoaded = false;
    private static volatile boolean dictLoadFailed = false;
    /**
     * Trimmed, lowercase dictionary entries of 1 to 32 characters, filled while LOAD_LOCK is held.
     */
    private static final Set<String> WORDS = new HashSet<>();
    /**
     * Maps "length:firstChar" keys to word lists. It also gains lazily cached "length:" keys, each
     * holding every word of that length, built by bestMatch and collectCandidates.
     */
    private static final Map<String, List<String>> BUCKETS = new HashMap<>();

    private static volatile boolean commonLoaded = false;
    private static final Set<String> COMMON = new HashSet<>();
    /**
     * Stores each distinct common word with the index of its first appearance. topSuggestions uses
     * a lower index to break ties between equally distant candidates.
     */
    private static final Map<String, Integer> COMMON_RANK = new HashMap<>();

    /**
     * A whitespace-separated list in which words may repeat; only the first occurrence of a word
     * sets its rank.
     */
    private static final String COMMON_WORDS = ""
      + "the be to of and a in that have i it for not on with he as you do at this but his by from they we say her she or an will my one all would there their what so up out if "
      + "about who get which go me when make can like time no just him know take people into year your good some could them see other than then now look only come its over think also back "
      + "after use two how our work first well way even new want because any these give day most us is are was were been has had did does being am under while should never between both each "
      + "few those own shall down off such through where before after again old great little very long world still might must place right too mean thing same small big hand man woman child boy "
      + "girl home house room door window car road town city country water food money hour week month night morning afternoon evening today tomorrow yesterday here there another more less "
      + "least really quite enough much many several always often sometimes soon late early fast slow hard easy high low far near open close start end stop move turn hold keep leave stay run "
      + "walk sit stand watch listen hear speak talk tell ask answer call read write learn teach study believe feel hope wish need try help play eat drink sleep wake live love hate buy sell "
      + "pay cost find lose win fight beat break build grow change show send receive bring carry put set around away inside outside above below across against along among behind beside between "
      + "during without within throughout until since before after except beyond toward towards upon about against although though even if unless whether while because since therefore however "
      + "meanwhile whenever wherever whoever whatever whichever whose whom who which that someone somebody something sometime somewhat somehow somewhere everyone everybody everything everywhere "
      + "anyone anybody anything anytime anyway anywhere no one nobody nothing none neither nor either not never no yes yeah yep ok okay fine good great nice lovely beautiful pretty cute amazing "
      + "awesome cool wonderful fantastic excellent brilliant perfect happy sad angry tired hungry thirsty bored excited scared afraid worried nervous calm quiet loud strong weak heavy light dark "
      + "bright clear cloudy rainy snowy windy sunny hot warm cold cool mild freezing burning fresh old young new modern ancient early late quick slow fast sudden gradual easy difficult simple "
      + "complex hard soft smooth rough sharp dull clean dirty empty full large small huge tiny medium wide narrow deep shallow tall short long high low near far left right middle front back "
      + "top bottom inside outside center middle edge corner side end beginning start finish middle top bottom again once twice three four five six seven eight nine ten hundred "
      + "thousand million billion first second third fourth fifth last next previous final initial last next previous original real true false correct wrong right left up down in out over under "
      + "through across around behind above below inside outside before after during between among toward away from against without within along near far off on at by for with about to of from in "
      + "out up down over under again after before never always often sometimes rarely usually generally frequently occasionally constantly usually normally perhaps maybe possibly probably certainly "
      + "definitely absolutely surely clearly obviously apparently actually really truly honestly simply basically essentially finally eventually ultimately currently recently previously originally "
      + "immediately suddenly quickly slowly carefully easily heavily lightly gently softly loudly quietly silently roughly exactly precisely fully partly completely totally entirely absolutely "
      + "perfectly terribly extremely incredibly very really quite rather somewhat fairly reasonably slightly barely hardly scarcely almost nearly practically approximately exactly exactly precisely "
      + "around about roughly just only merely simply purely barely hardly scarcely rarely seldom occasionally sometimes often frequently usually normally generally typically commonly regularly "
      + "constantly continuously always forever never ever always still yet already just recently lately soon early late early late quickly slowly gradually suddenly immediately instantly directly "
      + "indirectly clearly clearly obviously evidently plainly distinctly vividly brightly dimly faintly barely ";

    /**
     * Called by ensureDictLoaded while that method already holds LOAD_LOCK. Java monitors are
     * reentrant, so this synchronized block does not deadlock there.
     */
    private static void ensureCommonLoaded() {
        if (commonLoaded) return;
        synchronized (LOAD_LOCK) {
            if (commonLoaded) return;
            int rank = 0;
            // Trimming first keeps split from producing a leading empty token, so the isEmpty
            // check below only acts as a guard.
            String[] toks = COMMON_WORDS.trim().split("\\s+");
            for (String t : toks) {
                String w = t.toLowerCase();
                if (w.isEmpty()) continue;
                // add returns false for a repeat, so rank counts distinct words only. For example
                // "the" gets 0, "be" gets 1 and "to" gets 2, while the second "after" keeps the
                // rank of the first.
                if (COMMON.add(w)) {
                    COMMON_RANK.put(w, rank);
                    rank++;
                }
            }
            commonLoaded = true;
        }
    }

    /**
     * Runs ensureDictLoaded on the mod's background executor. A caller on another thread that
     * arrives during the load blocks on LOAD_LOCK, then sees dictLoaded and returns.
     */
    public static void preloadDictionary() {
        MCBToolsMod.getBgExecutor().submit(new Runnable() {
            @Override
            public void run() {
                ensureDictLoaded();
            }
        });
    }

    /**
     * Normalizes by trimming and lowercasing, then drops null, words under 3 or over 24
     * characters, and words with a space. For example " Ok " becomes "ok", which is rejected for
     * length 2.
     */
    public static void addIgnore(String word) {
        if (word == null) {
            return;
        }
        String w = word.trim().toLowerCase();
        if (w.length() < 3 || w.length() > 24) {
            return;
        }
        if (w.indexOf(' ') >= 0) {
            return;
        }
        IGNORE.add(w);
    }

    public static void addIgnoreAll(Iterable<String> words) {
        if (words == null) {
            return;
        }
        for (String s : words) {
            addIgnore(s);
        }
    }

    /**
     * Uses the same normalization as addIgnore but with a wider range of 2 to 32 characters, so an
     * entry like "gg" is kept here while addIgnore would reject it; both end up in IGNORE.
     */
    public static void addSlangAll(Iterable<String> words) {
        if (words == null) {
            return;
        }
        for (String s : words) {
            if (s == null) {
                continue;
            }
            String w = s.trim().toLowerCase();
            if (w.length() < 2 || w.length() > 32) {
                continue;
            }
            if (w.indexOf(' ') >= 0) {
                continue;
            }
            IGNORE.add(w);
        }
    }

    /**
     * Applies the same trim and lowercase as the add methods but no length limit, so a word that
     * was rejected on add simply isn't found.
     */
    public static boolean isIgnored(String word) {
        if (word == null) {
            return false;
        }
        return IGNORE.contains(word.trim().toLowerCase());
    }

    /**
     * Guards filling and clearing of WORDS, BUCKETS and COMMON and the load flags. As a static
     * field it is initialized before any static method runs, even though it is declared below
     * ensureCommonLoaded.
     */
    private static final Object LOAD_LOCK = new Object();

    /**
     * Uses double-checked loading: a cheap volatile check, then a second check under the lock, so
     * concurrent callers load only once. It ends with either dictLoaded or dictLoadFailed set.
     */
    private static void ensureDictLoaded() {
        if (dictLoaded || dictLoadFailed) {
            return;
        }
        synchronized (LOAD_LOCK) {
            if (dictLoaded || dictLoadFailed) {
                return;
            }
            try {
                // A variant equal to "gb", ignoring case, selects the en_gb list; any other value,
                // null included, selects en_us.
                String variant = ConfigManager.getInstance().getAutocorrectDict();
                String resource = "/assets/mcbtools1/autocorrect/en_"
                  + ("gb".equalsIgnoreCase(variant) ? "gb" : "us") + ".txt";
                InputStream in = SpellChecker.class.getResourceAsStream(resource);
                // A missing resource counts as a permanent failure until reloadDictionary runs.
                // Until then every spell check returns null and no issues appear.
                if (in == null) {
                    LOGGER.warn("Autocorrect dictionary not found at {}", resource);
                    dictLoadFailed = true;
                    return;
                }
                BufferedReader reader = new BufferedReader(
                  new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                int count = 0;
                while ((line = reader.readLine()) != null) {
                    String w = line.trim().toLowerCase();
                    // Skips blank lines and entries over 32 characters. isKnownWord applies the
                    // same 32-character cap before its lookup.
                    if (w.isEmpty() || w.length() > 32) {
                        continue;
                    }
                    WORDS.add(w);
                    // Counts accepted lines, duplicates included, so the logged number can be
                    // larger than WORDS.size().
                    count++;
                }
                reader.close();
                // Buckets and the common list are built before the volatile dictLoaded write. A
                // thread that then reads dictLoaded as true therefore also sees the complete maps.
                buildBuckets();
                ensureCommonLoaded();
                dictLoaded = true;
                LOGGER.info("Autocorrect dictionary loaded ({} words, {})", count, variant);
            } catch (Throwable t) {
                LOGGER.warn("Autocorrect dictionary load failed", t);
                dictLoadFailed = true;
            }
        }
    }

    // Words are grouped under "length:firstChar" keys to narrow candidate scans.
    private static void buildBuckets() {
        // Clearing first keeps a rebuild from duplicating entries and also drops the cached
        // "length:" lists.
        BUCKETS.clear();
        for (String w : WORDS) {
            // One-letter words stay in WORDS for exact lookups but are never offered as
            // corrections.
            if (w.length() < 2) {
                continue;
            }
            // For example "house" is stored under the key "5:h".
            String key = w.length() + ":" + w.charAt(0);
            List<String> bucket = BUCKETS.get(key);
            if (bucket == null) {
                bucket = new ArrayList<>();
                BUCKETS.put(key, bucket);
            }
            bucket.add(w);
        }
    }

    /**
     * Resets under the lock so no reader sees half-cleared maps, then loads again synchronously,
     * reading the configured variant afresh. COMMON is kept because it does not depend on the
     * variant.
     */
    public static void reloadDictionary() {
        synchronized (LOAD_LOCK) {
            WORDS.clear();
            BUCKETS.clear();
            dictLoaded = false;
            dictLoadFailed = false;
        }
        ensureDictLoaded();
    }

    /**
     * Returns false both while a load is running and after a failed one.
     */
    public static boolean isDictionaryLoaded() {
        return dictLoaded;
    }

    /**
     * May load the dictionary on the calling thread. Returns false when loading failed, so
     * "unknown" and "no dictionary" look the same to callers. IGNORE is not consulted here.
     */
    public static boolean isKnownWord(String word) {
        if (word == null) {
            return false;
        }
        String w = word.trim().toLowerCase();
        if (w.isEmpty() || w.length() > 32) {
            return false;
        }
        ensureDictLoaded();
        if (!dictLoaded) {
            return false;
        }
        return WORDS.contains(w);
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent e) {
        // Runs once per client tick, in the END phase only.
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        // These early returns leave session state untouched; only the clearSpellState path below
        // resets it.
        if (!MCBToolsMod.isPublicAccess()) {
            return;
        }
        if (!com.melsalor.mcbtools.d.ServerChatTracker.isOnTargetServer()) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        if (mc == null || mc.field_71439_g == null) {
            return;
        }
        // chat is null when the current screen is anything other than the chat screen, which leads
        // to the clear-and-return below.
        GuiChat chat = (mc.field_71462_r instanceof GuiChat)
          ? (GuiChat) mc.field_71462_r : null;
        GuiTextField field = (chat != null) ? chatField(chat) : null;
        // Clearing also resets autoStartDone, so the next time chat opens with a misspelling the
        // walkthrough starts again.
        if (field == null || !ConfigManager.getInstance().isAutocorrectEnabled()) {
            clearSpellState();
            return;
        }

        String text = (field.func_146179_b() != null) ? field.func_146179_b() : "";
        // Rescans only when the text differs from the last scan. applySuggestion sets checkedText
        // to null to force this path.
        if (!text.equals(checkedText)) {
            refreshIssues(text);
            // A pending index comes from applyAndMaybeAdvance. It is handled only after
            // refreshIssues because the replacement shifted all offsets. For example, "teh" at
            // offset 4 replaced by "the" gives 7, and the first issue starting at 7 or later opens
            // next.
            if (pendingWalkthroughAt >= 0) {
                int applied = pendingWalkthroughAt;
                pendingWalkthroughAt = -1;
                if (walkthroughMode) {
                    Issue next = nextIssueFrom(applied);
                    if (next != null) {
                        openPopup(next);
                        field.func_146190_e(next.to);
                    } else {
                        walkthroughMode = false;
                    }
                }
            }
        }

        // Once per chat session, start the walkthrough at the misspelling under or after the caret.
        if (!autoStartDone && !ISSUES.isEmpty() && popupSuggestions == null) {
            // Set before opening, so closing the popup does not reopen it on later ticks of the
            // same session.
            autoStartDone = true;
            walkthroughMode = true;
            // issueAt treats a word's end as inside it, so a caret right after a just-typed
            // misspelling selects that word. Otherwise the next issue is used, and failing that
            // the first one.
            int cur = field.func_146198_h();
            Issue at = issueAt(cur);
            if (at == null) {
                at = nextIssueFrom(cur);
            }
            if (at == null) {
                at = ISSUES.get(0);
            }
            openPopup(at);
        }

        // Clicks are handled before keys, and both use the text read at the start of this tick.
        handleClicks(mc, field, text);
        handleKeys(field, text);
    }

    /**
     * The text the current ISSUES were computed from; null forces a rescan on the next tick.
     */
    private static String checkedText = null;

    /**
     * Filled by a left-to-right scan, so issues are in ascending order of start. nextIssueFrom and
     * nextIssueAfter depend on that order.
     */
    private static final List<Issue> ISSUES = new ArrayList<>();

    /**
     * When true, applying a suggestion moves the popup on to the next issue instead of just
     * closing it.
     */
    private static boolean walkthroughMode = false;

    /**
     * Caret index after the last replacement that is waiting for a rescan, or -1 when none is
     * waiting.
     */
    private static int pendingWalkthroughAt = -1;

    private static boolean autoStartDone = false;

    /**
     * Also resets the edge-detection flags. A button or key still held when chat reopens therefore
     * counts as a fresh press on the first tick.
     */
    private static void clearSpellState() {
        checkedText = null;
        ISSUES.clear();
        clearPopup();
        walkthroughMode = false;
        pendingWalkthroughAt = -1;
        autoStartDone = false;
        lastL = false;
        lastR = false;
        lastUp = false;
        lastDown = false;
        lastTab = false;
    }

    private static void refreshIssues(String text) {
        checkedText = text;
        clearPopup();
        ISSUES.clear();
        // Text starting with '/' is never checked, and an empty text yields no issues.
        if (text.isEmpty() || text.charAt(0) == '/') {
            return;
        }
        int n = text.length();
        int i = 0;
        while (i < n) {
            // Only ASCII letters and apostrophes form words, so "abc1def" yields "abc" and "def",
            // and accented letters split words.
            if (!isWordChar(text.charAt(i))) {
                i++;
                continue;
            }
            int s = i;
            while (i < n && isWordChar(text.charAt(i))) {
                i++;
            }
            int e = i;
            int a = s;
            int b = e;
            // Strips quotes at either end. For example "'helo'" spanning 0 to 6 becomes a=1, b=5
            // and the word "helo"; a token made only of apostrophes is skipped.
            while (a < b && text.charAt(a) == '\'') {
                a++;
            }
            while (b > a && text.charAt(b - 1) == '\'') {
                b--;
            }
            if (a >= b) {
                continue;
            }
            String word = text.substring(a, b);
            // correctWord returns null for capitalized, ignored, known or ambiguous words, so an
            // issue is recorded only for a confident correction that differs from the word
            // ignoring case.
            String fix = correctWord(word);
            if (fix != null && !fix.equalsIgnoreCase(word)) {
                // from is inclusive and to is exclusive, both offsets into checkedText.
                ISSUES.add(new Issue(a, b, word));
            }
        }
    }

    /**
     * Button and key states from the previous tick; a press counts only on the change from up to
     * down.
     */
    private static boolean lastL = false;
    private static boolean lastR = false;
    private static boolean lastUp = false;
    private static boolean lastDown = false;
    private static boolean lastTab = false;

    private static void handleClicks(Minecraft mc, GuiTextField field, String text) {
        boolean lHeld = Mouse.isButtonDown(0);
        boolean rHeld = Mouse.isButtonDown(1);
        boolean lClick = lHeld && !lastL;
        boolean rClick = rHeld && !lastR;
        lastL = lHeld;
        lastR = rHeld;
        // The previous states are updated before this return, so holding a button across ticks
        // does not repeat the action.
        if (!lClick && !rClick) {
            return;
        }

        if (mc.field_71462_r == null) {
            return;
        }
        // Scales the raw mouse position into GUI coordinates and flips y, because raw mouse y
        // counts from the bottom. For example, raw x 960 on a 1920-wide display with a 480-wide
        // screen gives 240.
        int mx = Mouse.getX() * mc.field_71462_r.field_146294_l / mc.field_71443_c;
        int my = mc.field_71462_r.field_146295_m - Mouse.getY() * mc.field_71462_r.field_146295_m / mc.field_71440_d;

        // A right click takes priority over a left click in the same tick. On an issue it opens
        // that issue's popup; anywhere else it closes the popup and ends the walkthrough.
        if (rClick) {
            int cidx = charIndexAt(mc, field, mx, my);
            Issue iss = (cidx >= 0) ? issueAt(cidx) : null;
            if (iss != null) {
                openPopup(iss);
                field.func_146190_e(iss.to);
            } else {
                clearPopup();
                walkthroughMode = false;
            }
            return;
        }

        if (lClick) {
            // Hit-tests against the bounds the last drawPopup call stored; they are all zero while
            // no popup is shown.
            if (popupSuggestions != null && popupIssue != null
              && mx >= popupX && mx <= popupX + popupW && my >= popupY && my <= popupY + popupH) {
                int count = popupSuggestions.size();
                int rowH = mc.field_71466_p.field_78288_b + 2;
                // Rows are drawn bottom-up, so the row index is reversed. With 3 suggestions and
                // rowH 11, topRel 0 to 10 gives idx 2 and topRel 22 to 32 gives idx 0. A click in
                // the bottom padding gives -1 and closes the popup.
                int topRel = my - popupY - 2;
                int idx = count - 1 - (topRel / rowH);
                if (idx >= 0 && idx < count) {
                    applyAndMaybeAdvance(field, text, idx);
                } else {
                    clearPopup();
                    walkthroughMode = false;
                }
            } else {
                clearPopup();
                walkthroughMode = false;
            }
        }
    }

    private static void handleKeys(GuiTextField field, String text) {
        boolean up = Keyboard.isKeyDown(200);
        boolean down = Keyboard.isKeyDown(208);
        boolean tab = Keyboard.isKeyDown(15);
        boolean upPress = up && !lastUp;
        boolean downPress = down && !lastDown;
        boolean tabPress = tab && !lastTab;
        lastUp = up;
        lastDown = down;
        lastTab = tab;

        // Tab is handled first and returns, so arrow presses in the same tick are dropped, though
        // their states are still recorded.
        if (tabPress) {
            handleTab(field, text);
            return;
        }
        if (popupSuggestions == null || popupIssue == null || popupSuggestions.isEmpty()) {
            return;
        }

        // Up raises the index, which is drawn one row higher because the list runs bottom-up; both
        // directions clamp at the ends.
        if (upPress) {
            popupSelected = Math.min(popupSelected + 1, popupSuggestions.size() - 1);
        } else if (downPress) {
            popupSelected = Math.max(popupSelected - 1, 0);
        }
    }

    private static void applyAndMaybeAdvance(GuiTextField field, String text, int idx) {
        // Reads the issue and the replacement before applySuggestion clears the popup fields.
        Issue target = popupIssue;
        int nextFrom = -1;
        if (target != null && popupSuggestions != null && idx >= 0 && idx < popupSuggestions.size()) {
            String repl = popupSuggestions.get(idx);
            if (!"No suggestions!".equals(repl)) {
                // The caret index after the replacement. For an issue at 4 replaced by "the",
                // nextFrom is 7.
                nextFrom = target.from + repl.length();
            }
        }
        applySuggestion(field, text, idx);
        if (!walkthroughMode) {
            return;
        }
        // The next issue is chosen only after the next tick rescans the changed text, because the
        // current ISSUES offsets are stale.
        if (nextFrom >= 0) {
            pendingWalkthroughAt = nextFrom;
        } else {
            // The placeholder leaves the text unchanged, so the current ISSUES are still valid and
            // the walkthrough can move past the issue right away.
            Issue next = nextIssueAfter(target);
            if (next != null) {
                openPopup(next);
                field.func_146190_e(next.to);
            } else {
                walkthroughMode = false;
            }
        }
    }

    /**
     * Tab does one of three things: it applies the selected suggestion if a popup is open, else
     * ends a running walkthrough, else starts one at the first issue.
     */
    private static void handleTab(GuiTextField field, String text) {
        if (popupSuggestions != null && popupIssue != null && !popupSuggestions.isEmpty()) {
            // Clamps in case popupSelected is outside the current list.
            int idx = Math.max(0, Math.min(popupSelected, popupSuggestions.size() - 1));
            applyAndMaybeAdvance(field, text, idx);
            return;
        }
        if (walkthroughMode) {
            walkthroughMode = false;
            return;
        }
        if (!ISSUES.isEmpty()) {
            walkthroughMode = true;
            Issue first = ISSUES.get(0);
            openPopup(first);
            field.func_146190_e(first.to);
        }
    }

    /**
     * Maps a GUI point to a character index in the field's text, or returns -1 when the point lies
     * outside the field's box.
     */
    private static int charIndexAt(Minecraft mc, GuiTextField field, int mx, int my) {
        int x = field.field_146209_f;
        int y = field.field_146210_g;
        int w = field.func_146200_o();
        int h = fieldHeight(field);
        if (mx < x || mx > x + w || my < y || my > y + h) {
            return -1;
        }
        String text = (field.func_146179_b() != null) ? field.func_146179_b() : "";
        int scroll = fieldScroll(field);
        int rx = mx - x;
        if (isFieldEnabled(field)) {
            // The 4-pixel inset when enabled matches the text offset used by drawUnderlines and
            // drawPopup.
            rx -= 4;
        }
        // The text from the scroll offset is cut down to the field width w, then to the click's
        // offset rx. The length of the second result is the number of visible characters left of
        // the click, which is added to scroll.
        String subVisible = mc.field_71466_p.func_78269_a(
          text.substring(Math.min(scroll, text.length())), w);
        int cutChars = mc.field_71466_p.func_78269_a(subVisible, rx).length();
        int pos = scroll + cutChars;
        if (pos < 0) {
            pos = 0;
        }
        if (pos > text.length()) {
            pos = text.length();
        }
        return pos;
    }

    /**
     * Returns the first issue whose range contains idx, counting the end index as inside, or null
     * when there is none.
     */
    private static Issue issueAt(int idx) {

        for (Issue iss : ISSUES) {
            if (idx >= iss.from && idx <= iss.to) {
                return iss;
            }
        }
        return null;

    }

    /**
     * Returns the first issue starting at or after caret, or null when there is none.
     */
    private static Issue nextIssueFrom(int caret) {

        for (Issue iss : ISSUES) {
            if (iss.from >= caret) {
                return iss;
            }
        }
        return null;
    }

    /**
     * Returns the first issue starting strictly after current's end, or null when current is null
     * or last.
     */
    private static Issue nextIssueAfter(Issue current) {

        if (current == null) {
            return null;

        }
        for (Issue iss : ISSUES) {
            if (iss.from > current.to) {
                return iss;
            }
        }
        return null;
    }

    private static void openPopup(Issue iss) {

        // Gets at most 12 ranked suggestions. When there are none, a single placeholder row is
        // shown so the popup still appears.
        List<String> s = topSuggestions(iss.word, 12);
        popupIssue = iss;
        popupSelected = 0;
        if (s == null || s.isEmpty()) {
            popupSuggestions = new ArrayList<>();
            popupSuggestions.add("No suggestions!");
        } else {
            popupSuggestions = s;
        }
    }

    /**
     * Zeroing the bounds along with the list makes the click hit-test fail until drawPopup stores
     * new bounds.
     */
    private static void clearPopup() {
        popupIssue = null;
        popupSuggestions = null;
        popupSelected = 0;
        popupX = popupY = popupW = popupH = 0;
    }

    private static void applySuggestion(GuiTextField field, String text, int idx) {
        if (popupIssue == null || popupSuggestions == null) {
            return;
        }
        if (idx >= 0 && idx < popupSuggestions.size()) {
            String repl = popupSuggestions.get(idx);
            if ("No suggestions!".equals(repl)) {
                clearPopup();
                return;
            }
            Issue iss = popupIssue;
            // Replaces the issue's range. For "i saw teh cat" with issue [6,9) and "the", the text
            // becomes "i saw the cat" and the caret goes to 9.
            String newText = text.substring(0, iss.from) + repl + text.substring(iss.to);
            field.func_146180_a(newText);
            int newCaret = iss.from + repl.length();
            field.func_146190_e(newCaret);
            field.func_146195_b(true);
            clearPopup();
            // Forces a rescan on the next tick, which also runs any pending walkthrough step.
            checkedText = null;
        }
    }

    @SubscribeEvent
    public void onRender(TickEvent.RenderTickEvent e) {
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        if (!MCBToolsMod.isPublicAccess()) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        if (mc == null || mc.field_71439_g == null) {
            return;
        }
        if (!(mc.field_71462_r instanceof GuiChat)) {
            return;
        }
        if (!ConfigManager.getInstance().isAutocorrectEnabled()) {
            return;
        }
        GuiTextField field = chatField((GuiChat) mc.field_71462_r);
        if (field == null) {
            return;
        }
        // Counts matrix pushes that have been done, so the finally block pops exactly that many
        // even if setup throws partway through.
        int pushes = 0;
        try {
            ScaledResolution sr = new ScaledResolution(mc);
            RenderHelper.func_74518_a();
            GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
            GlStateManager.func_179097_i();
            GlStateManager.func_179094_E();
            pushes++;
            GlStateManager.func_179128_n(5889);
            GlStateManager.func_179094_E();
            pushes++;
            GlStateManager.func_179096_D();
            GlStateManager.func_179130_a(
              0.0D, sr.func_78327_c(), sr.func_78324_d(), 0.0D, 1000.0D, 3000.0D);
            GlStateManager.func_179128_n(5888);
            GlStateManager.func_179094_E();
            pushes++;
            GlStateManager.func_179096_D();
            GlStateManager.func_179109_b(0.0F, 0.0F, -2000.0F);
            // Underlines are drawn before the popup, so the popup covers any underline beneath it.
            drawUnderlines(mc, field);
            drawPopup(mc, field, sr);
        } catch (Throwable t) {
            LOGGER.warn("Autocorrect overlay draw failed", t);
        } finally {
            // Pop in reverse order: modelview, projection, then the first modelview push.
            for (; pushes > 0; pushes--) {
                if (pushes == 3 || pushes == 1) {
                    GlStateManager.func_179128_n(5888);
                }
                if (pushes == 2) {
                    GlStateManager.func_179128_n(5889);
                }
                GlStateManager.func_179121_F();
            }
            GlStateManager.func_179126_j();
        }
    }

    /**
     * Draws a one-pixel line under each issue that is wholly inside the visible part of the field;
     * partly scrolled-off issues are skipped.
     */
    private static void drawUnderlines(Minecraft mc, GuiTextField field) {
        if (ISSUES.isEmpty()) {
            return;
        }
        String text = (field.func_146179_b() != null) ? field.func_146179_b() : "";
        if (text.isEmpty()) {
            return;
        }
        int scroll = fieldScroll(field);
        if (scroll > text.length()) {
            scroll = text.length();
        }
        String visible = mc.field_71466_p.func_78269_a(text.substring(scroll), field.func_146200_o());
        int visEnd = scroll + visible.length();
        int textStartX = field.field_146209_f + (isFieldEnabled(field) ? 4 : 0);
        // Places the line one pixel below the text row, using the same vertical centering as when
        // the field is enabled.
        int y = field.field_146210_g + (isFieldEnabled(field) ? (fieldHeight(field) - 8) / 2 : 0)
          + mc.field_71466_p.field_78288_b + 1;
        for (Issue iss : ISSUES) {
            if (iss.from < scroll || iss.to > visEnd) {
                continue;
            }
            // An issue's x position is the pixel width of the visible text before it, plus the
            // field's text start.
            int xStart = textStartX + mc.field_71466_p.func_78256_a(text.substring(scroll, iss.from));
            int xEnd = xStart + mc.field_71466_p.func_78256_a(iss.word);
            // The issue the walkthrough is on gets a different colour from all other issues.
            int c = (walkthroughMode && popupIssue != null && iss == popupIssue) ? 0xFFF7EC19 : 0xFFF0240A;
            Gui.func_73734_a(xStart, y, xEnd, y + 1, c);
        }
    }

    /**
     * Written by drawPopup and read by handleClicks on the next tick; all zero after clearPopup.
     */
    private static int popupX = 0, popupY = 0, popupW = 0, popupH = 0;
    private static Issue popupIssue = null;
    private static List<String> popupSuggestions = null;
    /**
     * Index into popupSuggestions; 0 is the best-ranked entry and is drawn on the bottom row.
     */
    private static int popupSelected = 0;

    private static void drawPopup(Minecraft mc, GuiTextField field,
                                  ScaledResolution sr) {
        if (popupIssue == null || popupSuggestions == null) {
            return;
        }
        List<String> suggestions = popupSuggestions;
        if (suggestions.isEmpty()) {
            return;
        }
        String text = (field.func_146179_b() != null) ? field.func_146179_b() : "";
        int scroll = Math.min(fieldScroll(field), text.length());
        String visible = mc.field_71466_p.func_78269_a(text.substring(scroll), field.func_146200_o());
        // Closes the popup when its issue has scrolled partly or fully out of view.
        if (popupIssue.from < scroll || popupIssue.to > scroll + visible.length()) {
            clearPopup();
            return;
        }
        int count = suggestions.size();
        int rowH = mc.field_71466_p.field_78288_b + 2;
        int longest = 0;
        String longStr = "";
        // Picks the string with the most characters and uses its pixel width for the popup width.
        for (String s : suggestions) {
            if (s.length() > longStr.length()) {
                longStr = s;
            }
        }
        longest = mc.field_71466_p.func_78256_a(longStr);
        int w = 4 + longest;
        // With 3 suggestions and rowH 11, the popup is 2 + 33 + 2 = 37 pixels high.
        int h = 2 + count * rowH + 2;
        int baseY = field.field_146210_g + (fieldHeight(field) - 8) / 2;
        int px = field.field_146209_f + (isFieldEnabled(field) ? 4 : 0)
          + mc.field_71466_p.func_78256_a(text.substring(scroll, popupIssue.from));
        // Sits 5 pixels above the text row, then is shifted to stay 2 pixels inside the screen's
        // left, right and top edges.
        int py = baseY - 5 - h;
        int screenW = sr.func_78326_a();
        if (px + w > screenW - 2) {
            px = Math.max(2, screenW - 2 - w);
        }
        if (px < 2) {
            px = 2;
        }
        if (py < 2) {
            py = 2;
        }
        popupX = px;
        popupY = py;
        popupW = w;
        popupH = h;

        Gui.func_73734_a(px, py, px + w, py + h, 0xFF000000);

        // Suggestions are listed bottom-up, so index 0 sits on the last row.
        int selTop = py + 2 + (count - 1 - popupSelected) * rowH;
        // With 3 suggestions and popupSelected 0, the highlight is 2 rows down, on the bottom row.
        Gui.func_73734_a(px, selTop, px + w, selTop + rowH, 0x33F7EC19);
        // Starts at the bottom row for index 0 and moves up one row per suggestion.
        int yy = py + h - 2 - mc.field_71466_p.field_78288_b;
        for (int i = 0; i < count; i++) {
            boolean sel = i == popupSelected;
            int col = sel ? 0xFFF7EC19 : 0xFFD6D6D6;
            mc.field_71466_p.func_175063_a(suggestions.get(i), px + 2, yy, col);
            yy -= rowH;
        }
        // Hovering sets the selection on every frame, so while the pointer is over the popup it
        // overrides arrow-key choices.
        int mx = Mouse.getX() * sr.func_78326_a() / mc.field_71443_c;
        int my = sr.func_78328_b() - Mouse.getY() * sr.func_78328_b() / mc.field_71440_d;
        if (mx >= px && mx <= px + w && my >= py && my <= py + h) {
            int topRel = my - py - 2;
            int hi = count - 1 - (topRel / rowH);
            if (hi >= 0 && hi < count) {
                popupSelected = hi;
            }
        }
    }

    /**
     * Tries both given names for the chat screen's input field and returns null whenever the
     * handle or the value is unavailable.
     */
    private static GuiTextField chatField(GuiChat chat) {
        if (!inputFieldResolved) {
            // Set before the attempt, so a failure is logged once and not retried on every tick.
            inputFieldResolved = true;
            try {
                inputFieldRef = ReflectionHelper.findField(
                  GuiChat.class, "inputField", "field_146415_a");
                inputFieldRef.setAccessible(true);
            } catch (Throwable t) {
                LOGGER.warn("Could not access the chat input field - autocorrect disabled", t);
            }
        }
        if (inputFieldRef == null) {
            return null;
        }
        try {
            Object o = inputFieldRef.get(chat);
            return (o instanceof GuiTextField) ? (GuiTextField) o : null;
        } catch (Throwable t) {
            return null;
        }
    }

    private static void ensureTextFieldRefs() {
        if (textFieldRefsResolved) {
            return;
        }
        // Set before the lookups, so a failure is not retried; getters whose handle stayed null
        // return their defaults through the catch.
        textFieldRefsResolved = true;
        try {
            heightRef = ReflectionHelper.findField(
              GuiTextField.class, "height", "field_146219_i");
            scrollRef = ReflectionHelper.findField(
              GuiTextField.class, "lineScrollOffset", "field_146225_q");
            enabledRef = ReflectionHelper.findField(
              GuiTextField.class, "isEnabled", "field_146215_m");
        } catch (Throwable t) {
            LOGGER.warn("Could not access the chat text field internals - spellcheck disabled", t);
        }
    }

    /**
     * Falls back to 12 when the height cannot be read.
     */
    private static int fieldHeight(GuiTextField f) {
        ensureTextFieldRefs();
        try {
            return heightRef.getInt(f);
        } catch (Throwable t) {
            return 12;
        }
    }

    private static int fieldScroll(GuiTextField f) {
        ensureTextFieldRefs();
        try {
            return scrollRef.getInt(f);
        } catch (Throwable t) {
            // Falls back to 0, which treats the text as unscrolled.
            return 0;
        }
    }

    private static boolean isFieldEnabled(GuiTextField f) {
        ensureTextFieldRefs();
        try {
            return enabledRef.getBoolean(f);
        } catch (Throwable t) {
            // Falls back to true, which assumes the 4-pixel inset.
            return true;
        }
    }

    private static boolean isWordChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '\'';
    }

    /**
     * Returns a dictionary word for a confidently misspelled word, or null. It returns null for
     * short, non-plain, capitalized, ignored or known words, when the dictionary is unavailable,
     * and when the match is too far or ambiguous.
     */
    public static String correctWord(String word) {
        if (word == null) {
            return null;
        }
        String w = word.trim();
        if (w.length() < 2) {
            return null;
        }

        if (!isPlainWord(w)) {
            return null;
        }

        if (Character.isUpperCase(w.charAt(0))) {
            return null;
        }
        String lower = w.toLowerCase();
        if (IGNORE.contains(lower)) {
            return null;
        }

        ensureDictLoaded();
        if (!dictLoaded) {
            return null;
        }

        if (WORDS.contains(lower)) {
            return null;
        }

        boolean shortWord = (w.length() <= 3);
        boolean longWord = (w.length() >= 8);
        // Sets the allowed distance by length: 1 for up to 3 letters, 2 for 4 to 7 letters, and 3
        // for 8 or more.
        int maxDist = shortWord ? 1 : (longWord ? 3 : 2);

        Match best = bestMatch(lower, maxDist);
        if (best == null || best.word == null) {
            return null;
        }

        if (shortWord && best.dist > 1) {
            return null;
        }
        // A distance-2 match is rejected when another candidate is equally close. For example, two
        // dictionary words both 2 edits away give secondDist 2 and null.
        if (best.dist == 2 && best.secondDist <= best.dist) {
            return null;
        }
        // A distance-3 match needs its runner-up at 5 or more, so any runner-up at 4 or less
        // rejects it.
        if (best.dist == 3 && best.secondDist <= best.dist + 1) {
            return null;
        }
        if (best.dist > maxDist) {
            return null;
        }
        String corrected = best.word;
        if (Character.isUpperCase(w.charAt(0))) {
            if (!corrected.isEmpty()) {
                corrected = Character.toUpperCase(corrected.charAt(0)) + corrected.substring(1);
            }
        }
        return corrected;
    }

    /**
     * Accepts only ASCII letters and apostrophes with at least one lowercase letter, so all-caps
     * words like "LOL" are never checked.
     */
    private static boolean isPlainWord(String w) {
        for (int i = 0; i < w.length(); i++) {
            char c = w.charAt(i);
            if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && c != '\'') {
                return false;
            }
        }
        boolean letters = false;
        for (int i = 0; i < w.length(); i++) {
            char c = w.charAt(i);
            if (c >= 'a' && c <= 'z') {
                letters = true;
                break;
            }
        }
        return letters;
    }

    /**
     * Holds the best candidate, its distance and the runner-up's distance; MAX_VALUE means nothing
     * has been seen.
     */
    private static class Match {
        String word = null;
        int dist = Integer.MAX_VALUE;
        int secondDist = Integer.MAX_VALUE;
    }

    /**
     * Stores offsets into checkedText, with from inclusive and to exclusive, plus the word as
     * typed.
     */
    private static class Issue {
        final int from;
        final int to;
        final String word;

        Issue(int f, int t, String w) {
            from = f;
            to = t;
            word = w;
        }
    }

    /**
     * Scans the same-first-letter buckets for lengths len, len-1 and len+1. For "hpuse" these are
     * "5:h", "4:h" and "6:h", where "house" is 1 edit away. If nothing is within maxDist, it scans
     * every same-length word, which catches first-letter typos.
     */
    private static Match bestMatch(String word, int maxDist) {
        int len = word.length();
        char first = word.charAt(0);
        Match m = new Match();

        scanBucket(len + ":" + first, word, maxDist, m);
        for (int delta = -1; delta <= 1; delta += 2) {
            int l2 = len + delta;
            if (l2 >= 2) {
                scanBucket(l2 + ":" + first, word, maxDist, m);
            }
        }

        if (m.dist > maxDist) {
            // Fall back to every word of the same length, cached under the "len:" key.
            List<String> all = BUCKETS.get(len + ":");
            if (all == null) {
                all = new ArrayList<>();
                for (Map.Entry<String, List<String>> entry : BUCKETS.entrySet()) {
                    if (entry.getKey().startsWith(len + ":")) {
                        all.addAll(entry.getValue());
                    }
                }
                BUCKETS.put(len + ":", all);
            }
            for (String w : all) {
                consider(m, word, w, maxDist);
            }
        }
        return (m.dist <= maxDist) ? m : null;
    }

    private static void scanBucket(String key, String word, int maxDist, Match m) {
        List<String> bucket = BUCKETS.get(key);
        if (bucket == null) {
            return;
        }
        for (String w : bucket) {
            consider(m, word, w, maxDist);
        }
    }

    /**
     * An equal-distance candidate falls into the second branch and sets secondDist to the best
     * distance, which correctWord's ambiguity checks then reject.
     */
    private static void consider(Match m, String word, String cand, int maxDist) {
        int d = damerauLevenshtein(word, cand, maxDist);
        if (d < 0) {
            return;
        }
        if (d < m.dist) {
            m.secondDist = m.dist;
            m.dist = d;
            m.word = cand;
        } else if (d < m.secondDist) {
            m.secondDist = d;
        }
    }

    /**
     * Computes an edit distance that counts adjacent transpositions, using three rolling rows. It
     * returns -1 when the length difference exceeds cap or a whole row exceeds cap. For "teh" and
     * "the", the transposition makes the result 1.
     */
    private static int damerauLevenshtein(String a, String b, int cap) {
        int n = a.length();
        int m = b.length();
        if (Math.abs(n - m) > cap) {
            return -1;
        }

        // prev2 holds row i-2, which the transposition term needs.
        int[] prev2 = new int[m + 1];
        int[] prev = new int[m + 1];
        int[] cur = new int[m + 1];
        for (int j = 0; j <= m; j++) {
            prev[j] = j;
        }
        for (int i = 1; i <= n; i++) {
            cur[0] = i;
            int rowMin = cur[0];
            for (int j = 1; j <= m; j++) {
                int cost = (a.charAt(i - 1) == b.charAt(j - 1)) ? 0 : 1;
                int v = Math.min(prev[j] + 1,
                  Math.min(cur[j - 1] + 1,
                    prev[j - 1] + cost));

                // Checks whether the last two characters are swapped between the strings, as in
                // "eh" versus "he".
                if (i > 1 && j > 1
                  && a.charAt(i - 1) == b.charAt(j - 2)
                  && a.charAt(i - 2) == b.charAt(j - 1)) {
                    v = Math.min(v, prev2[j - 2] + 1);
                }
                cur[j] = v;
                if (v < rowMin) {
                    rowMin = v;
                }
            }
            if (rowMin > cap) {
                return -1;
            }

            // Rotates the rows; cur reuses the oldest array, which is fully overwritten because
            // cur[0] and every j from 1 to m are set.
            int[] tmp = prev2;
            prev2 = prev;
            prev = cur;
            cur = tmp;
        }
        // After the final rotation, prev holds row n.
        return prev[m];
    }

    /**
     * Applies the same gates as correctWord except the capital-letter check, and has no ambiguity
     * rule. It ranks every candidate within maxDist and returns at most n, or null when there are
     * none.
     */
    private static List<String> topSuggestions(String word, int n) {
        String w = word.trim();
        if (w.length() < 2) {
            return null;
        }
        if (!isPlainWord(w)) {
            return null;
        }
        String lower = w.toLowerCase();
        if (IGNORE.contains(lower)) {
            return null;
        }
        ensureDictLoaded();
        if (!dictLoaded) {
            return null;
        }
        if (WORDS.contains(lower)) {
            return null;
        }

        boolean shortWord = (w.length() <= 3);
        boolean longWord = (w.length() >= 8);
        int maxDist = shortWord ? 1 : (longWord ? 3 : 2);

        Map<String, Integer> cand = collectCandidates(lower, maxDist);
        if (cand.isEmpty()) {
            return null;
        }
        char first = lower.charAt(0);
        List<Map.Entry<String, Integer>> ranked = new ArrayList<>(cand.entrySet());
        // Sorts by distance, then by common-word rank, then puts words sharing the input's first
        // letter first, then orders alphabetically.
        ranked.sort((a, b) -> {
            int c = Integer.compare(a.getValue(), b.getValue());
            if (c != 0) {
                return c;
            }
            // Words missing from the common list rank after all listed ones.
            int fa = COMMON_RANK.getOrDefault(a.getKey(), Integer.MAX_VALUE);
            int fb = COMMON_RANK.getOrDefault(b.getKey(), Integer.MAX_VALUE);
            if (fa != fb) {
                return Integer.compare(fa, fb);
            }
            boolean ma = a.getKey().charAt(0) == first;
            boolean mb = b.getKey().charAt(0) == first;
            if (ma != mb) {
                return ma ? -1 : 1;
            }
            return a.getKey().compareTo(b.getKey());
        });
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Integer> e : ranked) {
            if (e.getValue() <= maxDist && (!shortWord || e.getValue() <= 1)) {
                if (out.size() >= n) {
                    break;
                }
                String s = e.getKey();
                if (Character.isUpperCase(word.trim().charAt(0)) && !s.isEmpty()) {
                    s = Character.toUpperCase(s.charAt(0)) + s.substring(1);
                }
                out.add(s);
            }
        }
        return out.isEmpty() ? null : out;
    }

    /**
     * Follows the same bucket order as bestMatch but keeps every candidate within maxDist at its
     * smallest distance. The same-length fallback runs only when the buckets produced nothing, and
     * it shares bestMatch's "length:" cache.
     */
    private static Map<String, Integer> collectCandidates(String lower, int maxDist) {
        int len = lower.length();
        char first = lower.charAt(0);
        Map<String, Integer> cand = new HashMap<>();

        scanBucketInto(len + ":" + first, lower, maxDist, cand);
        for (int delta = -1; delta <= 1; delta += 2) {
            int l2 = len + delta;
            if (l2 >= 2) {
                scanBucketInto(l2 + ":" + first, lower, maxDist, cand);
            }
        }

        if (cand.isEmpty()) {
            List<String> all = BUCKETS.get(len + ":");
            if (all == null) {
                all = new ArrayList<>();
                for (Map.Entry<String, List<String>> entry : BUCKETS.entrySet()) {
                    if (entry.getKey().startsWith(len + ":")) {
                        all.addAll(entry.getValue());
                    }
                }
                BUCKETS.put(len + ":", all);
            }
            for (String w : all) {
                int d = damerauLevenshtein(lower, w, maxDist);
                if (d >= 0 && d <= maxDist) {
                    Integer old = cand.get(w);
                    if (old == null || d < old) {
                        cand.put(w, d);
                    }
                }
            }
        }
        return cand;
    }

    /**
     * The d <= maxDist test is needed because damerauLevenshtein can return a final distance above
     * cap when no row exceeded it.
     */
    private static void scanBucketInto(String key, String lower, int maxDist, Map<String, Integer> cand) {
        List<String> bucket = BUCKETS.get(key);
        if (bucket == null) {
            return;
        }
        for (String w : bucket) {
            int d = damerauLevenshtein(lower, w, maxDist);
            if (d >= 0 && d <= maxDist) {
                Integer old = cand.get(w);
                if (old == null || d < old) {
                    cand.put(w, d);
                }
            }
        }
    }
}
