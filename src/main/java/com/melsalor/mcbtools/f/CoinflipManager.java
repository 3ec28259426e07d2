/*
 * Runs player-to-player coinflips from the client while on the target server, using remote calls
 * for flip state and in-game chat commands to move money. A per-tick handler polls the cfList
 * call, shows results, and drives the loser's automatic payment as a small state machine held in
 * payStage. Chat replies fed into onChatLine move that machine between "check", "withdraw", "pay",
 * "installments", "bankfull" and "paused". The winner side watches its own balance rise by the
 * flip amount before reporting receipt. Outgoing commands go through a queue flushed at most one
 * per second, and a netty outbound handler drops money-moving chat commands while money is locked
 * unless the queue sent them. All state is static, and most of it is reset on disconnect.
 */
package com.melsalor.mcbtools.f;

import com.melsalor.mcbtools.MCBToolsMod;
import com.melsalor.mcbtools.a.a.CoinFlip;
import com.melsalor.mcbtools.c.ConfigManager;
import com.melsalor.mcbtools.d.ServerChatTracker;
import com.melsalor.mcbtools.h.PlayerStore;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.client.C01PacketChatMessage;
import net.minecraft.util.ChatComponentText;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.network.FMLNetworkEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every field and most methods are static; the two instance methods only receive Forge events, and
 * the screens and chat hooks share the same static state through the public static methods.
 */
public class CoinflipManager {

    private static final Logger LOGGER = LogManager.getLogger("MCBTools");
    /**
     * The poll interval is 5 s when idle, 4 s while the coinflip GUI is open, and 700 ms while one
     * of our own flips is OPEN; onClientTick picks between them.
     */
    private static final long POLL_INTERVAL_MS = 5000;
    private static final long GUI_POLL_INTERVAL_MS = 4000;
    private static final long OPEN_FLIP_POLL_INTERVAL_MS = 700;
    private static final long PAY_REVEAL_DELAY_MS = 5000;
    /**
     * Used only when a resolved flip has no server reveal time: the loser's payment waits this
     * long after onResultRevealed recorded the local reveal.
     */
    private static final long PAY_REVEAL_BEAT_MS = 1500;
    // Extra grace after the reveal before a loser's payment starts.
    private static final long PAY_REVEAL_SYNC_BEAT_MS = 400;
    /**
     * When a call reports rate limiting, polling and the user actions that check isBackedOff stop
     * for 30 s.
     */
    private static final long RATE_LIMIT_BACKOFF_MS = 30000;
    /**
     * Wait after the first bank-full reply, once the winner has been messaged, before retrying the
     * whole remaining amount.
     */
    private static final long BANK_FULL_RETRY_MS = 20000;
    /**
     * Shared step delay for the payment machine: between installments, after a withdraw, and
     * between balance checks.
     */
    private static final long INSTALLMENT_MS = 5000;
    /**
     * Starting installment size once a payment has fallen back to installments.
     */
    private static final int INSTALLMENT_AMOUNT = 10000;
    // Lowest halved installment; small bets use half the bet (at least 100) instead.
    private static final int MIN_INSTALLMENT_AMOUNT = 5000;

    /**
     * Worked values: payAmount 3 000 gives max(100, 1 500) = 1 500; payAmount 150 gives max(100,
     * 75) = 100; any payAmount above 5 000 gives 5 000.
     */
    private static int installmentFloor() {
        return payAmount <= MIN_INSTALLMENT_AMOUNT ? Math.max(100, payAmount / 2) : MIN_INSTALLMENT_AMOUNT;
    }
    /**
     * After 8 bank-full replies in one payment, the payment pauses for an hour
     * (BANK_FULL_PAUSED_RETRY_MS) and money is unlocked.
     */
    private static final int BANK_FULL_MAX_FAILS = 8;
    private static final long BANK_FULL_PAUSED_RETRY_MS = 3600000;
    /**
     * The first two offline replies retry the whole amount after 30 s; the third pauses the
     * payment.
     */
    private static final int OFFLINE_MAX_FAILS = 3;
    private static final long OFFLINE_RETRY_MS = 30000;
    // Pause the payment after this many /money show checks in a row get no balance reply.
    private static final int CHECK_TIMEOUT_MAX = 12;
    /**
     * The winner's balance check runs every 4 s, then every 30 s once 3 minutes have passed, then
     * every 60 s after 10 minutes.
     */
    private static final long WINNER_CHECK_MS = 4000;
    private static final long WINNER_BACKOFF_1_MS = 30000;
    private static final long WINNER_BACKOFF_2_MS = 60000;
    private static final long WINNER_BACKOFF_1_AT = 180000;
    private static final long WINNER_BACKOFF_2_AT = 600000;
    /**
     * Automatic repayment of a SCAMMED flip is attempted at most once per 6 hours; payDebtNow
     * clears the timer to retry at once.
     */
    private static final long SCAMMER_RETRY_MS = 21600000;
    /**
     * getOwnBalance accepts a balance only if it appears within 5 s of sending the request.
     */
    private static final long BALANCE_TIMEOUT_MS = 5000;

    /**
     * Both lists are replaced whole on each successful poll and on disconnect, and the getters
     * return these same list objects.
     */
    private static volatile List<CoinFlip> openFlips = new ArrayList<CoinFlip>();
    private static volatile List<CoinFlip> myFlips = new ArrayList<CoinFlip>();
    /**
     * Recomputed from scratch on each successful poll and read by the netty handler when it
     * decides whether to drop a command.
     */
    private static volatile boolean moneyLocked = false;
    private static volatile boolean scammerFlagged = false;
    /**
     * Debt from the server's scammer record; 0 when the player is not flagged.
     */
    private static volatile double scammerDebt = 0;

    // Mutes the automated flip PMs; reports to the server are sent regardless.
    private static volatile boolean cfMessages = true;

    public static void setCfMessages(boolean enabled) { cfMessages = enabled; }
    public static boolean isCfMessages() { return cfMessages; }

    /**
     * Stats
     */
    private static volatile int statsFlipped = 0;
    private static volatile int statsWon = 0;
    private static volatile int statsLost = 0;
    /**
     * When the server reports all-zero counts, these amounts are rebuilt locally as sums of flip
     * amounts.
     */
    private static volatile double statsWonAmt = 0;
    private static volatile double statsLostAmt = 0;
    private static volatile int statsStreak = 0;
    private static volatile double statsBestWin = 0;
    private static volatile double statsWorstLoss = 0;
    /**
     * Leaderboard rows from the poll response, passed to the UI as received.
     */
    private static volatile List<Map<String, Object>> leaderTopWinners = new ArrayList<Map<String, Object>>();
    private static volatile List<Map<String, Object>> leaderTopFlips = new ArrayList<Map<String, Object>>();
    /**
     * Keeps cfList calls from overlapping; set before the call and cleared when its response is
     * handled.
     */
    private static volatile boolean polling = false;
    /**
     * 0 forces the next eligible tick to poll even when needsPolling() is false; refreshNow sets
     * it.
     */
    private static volatile long lastPoll = 0;
    /**
     * Epoch milliseconds until which polling and rate-checked user actions are suppressed.
     */
    private static volatile long rateLimitedUntil = 0;
    private static volatile boolean guiOpen = false;

    private static volatile long lastExpiryWarn = 0;
    /**
     * Ids already warned about auto-cancel, so each flip gets at most one warning per connection.
     */
    private static final Set<String> expiryWarned =
            new HashSet<String>();
    /**
     * Set by requestOpenGui and consumed on the next tick, so the screen is opened from the tick
     * handler.
     */
    private static volatile boolean pendingOpenGui = false;

    /**
     * The one payment in progress; payStage "" means no payment is running, and only one can run
     * at a time.
     */
    private static volatile String payFlipId = "";
    private static volatile String payWinner = "";
    private static volatile int payAmount = 0;
    /**
     * Advances only from confirmed payment replies while in "installments"; in "pay" a single
     * confirmation finishes the payment.
     */
    private static volatile int paidSoFar = 0;
    /**
     * "" idle, "check" awaiting a balance reply, "withdraw" awaiting a faction withdraw reply,
     * "pay" awaiting the reply to a full remaining payment, "installments", "bankfull" waiting to
     * retry, "paused" waiting about an hour.
     */
    private static volatile String payStage = "";
    /**
     * The time at which onClientTick next calls advancePayment; it is not used while payStage is
     * "pay".
     */
    private static volatile long nextPayActionAt = 0;
    /**
     * True once the winner has been messaged about a full bank in this payment; also set after
     * offline replies and on resume, so later bank-full replies go straight to installments.
     */
    private static volatile boolean bankFullNotified = false;
    /**
     * Shared across all SCAMMED flips, so one automatic attempt blocks every other automatic
     * attempt for 6 hours.
     */
    private static volatile long lastScammerAttempt = 0;
    // Bounds the withdraw/check/pay loop when the balance keeps coming back short.
    private static volatile int withdrawAttempts = 0;
    // Installment size while the winner's bank is full; halves after every 3 failed installments, down to installmentFloor().
    private static volatile int currentInstallmentAmount = INSTALLMENT_AMOUNT;
    /**
     * Bank-full replies while in installments; every 3 halves currentInstallmentAmount and it
     * resets on a confirmed installment.
     */
    private static volatile int installmentFailCount = 0;
    /**
     * Counts every bank-full reply in the current payment and is not reset by successful
     * installments.
     */
    private static volatile int bankFullFailCount = 0;
    /**
     * True while a payment is paused; it excuses that flip from the money lock and the scammer
     * lock.
     */
    private static volatile boolean bankFullPaused = false;
    private static volatile int offlineFailCount = 0;
    /**
     * Balance checks in a row with no reply; any balance reply resets it.
     */
    private static volatile int checkTimeoutCount = 0;
    private static volatile long winnerCheckStartedAt = 0;
    /**
     * The flip whose payment we, as winner, are watching for; "" when no check is running.
     */
    private static volatile String winnerFlipId = "";
    private static volatile int winnerAmount = 0;
    /**
     * -1 until the first balance reply after the check starts; the received test compares against
     * it.
     */
    private static volatile double winnerBaseline = -1;
    private static volatile long nextWinnerCheck = 0;
    /**
     * -1 means unknown; it is also sent with each poll and with create and accept calls.
     */
    private static volatile double lastBalance = -1;
    private static volatile long lastBalanceRefresh = 0;
    /**
     * Periodic /money show runs only while one of our flips is OPEN or the GUI is open: every 2
     * minutes, or every 30 s with the GUI open.
     */
    private static final long BALANCE_REFRESH_MS = 120000;
    private static final long GUI_BALANCE_REFRESH_MS = 30000;

    /**
     * One-shot keys such as "pm:<id>", "admit:<id>" and "admission" so each message goes out once
     * per connection.
     */
    private static final Set<String> done = new HashSet<String>();

    /**
     * Handoff from requestResult to the tick handler, which opens CoinFlipResultScreen with these
     * values.
     */
    private static volatile boolean pendingResult = false;
    private static volatile String pendingResultId = "";
    private static volatile String pendingResultVal = "";
    private static volatile String pendingWinner = "";
    private static volatile String pendingLoser = "";
    private static volatile int pendingAmount = 0;
    private static volatile boolean pendingIAmWinner = false;
    // Local time at which the result should be revealed.
    private static volatile long pendingRevealAt = 0L;

    /**
     * Server clock minus local clock, taken from the lowest-round-trip sample; subtracting it
     * turns a server time into a local time.
     */
    private static volatile long clockOffsetMs = 0L;
    /**
     * Only the poll and accept response handlers touch these two, through syncServerClock.
     */
    private static long bestClockRttMs = Long.MAX_VALUE;
    private static long lastClockSyncAt = 0L;

    /**
     * A chat-line result held back until pendingChatRevealAt when auto-result is off.
     */
    private static volatile boolean pendingChatResult = false;
    private static volatile String pendingChatId = "";
    private static volatile String pendingChatResultVal = "";
    private static volatile String pendingChatWinner = "";
    private static volatile String pendingChatLoser = "";
    private static volatile int pendingChatAmount = 0;
    private static volatile boolean pendingChatIAmWinner = false;
    private static volatile long pendingChatRevealAt = 0;

    /**
     * Flip ids whose result screen has already been requested; doAccept adds its flip so polling
     * does not request a second one.
     */
    private static final Set<String> resultShown = new HashSet<String>();
    /**
     * Last seen state for each flip id, used to detect a change from OPEN to RESOLVED or SCAMMED
     * between polls.
     */
    private static final Map<String, String> lastState = new HashMap<String, String>();

    // When each resolved flip was first seen and when its result was revealed, used to delay the loser's payment.
    private static final Map<String, Long> resolvedSeenAt = new HashMap<String, Long>();
    private static final Map<String, Long> revealedAt = new HashMap<String, Long>();

    // Per-flip payment state kept after a debt clears, so a completed payment is never retried.
    private static final Set<String> paidSuccess = new HashSet<String>();
    /**
     * Limits "paid" re-reports to one per 30 s per flip until the server sets confirmedPaid.
     */
    private static final Map<String, Long> lastPaidReport = new HashMap<String, Long>();
    private static final long PAID_REPORT_RETRY_MS = 30000;
    // When each flip was last reported as received, to throttle repeated reports.
    private static final Map<String, Long> lastReceivedReport = new HashMap<String, Long>();
    private static final long RECEIVED_REPORT_RETRY_MS = 30000;

    /**
     * Group 1 is the number before "$" in a balance reply, parsed as a double.
     */
    private static final Pattern BALANCE_P = Pattern.compile("(?i)your\\s+balance:\\s*([\\d.]+)\\s*\\$");
    /**
     * Set when the mod sends /money show; the netty handler sets it to 0 for a /money show the
     * player types, so that reply is shown.
     */
    private static volatile long balanceRequestAt = 0;
    private static final long BALANCE_REPLY_WINDOW_MS = 5000;

    /**
     * Set when the mod itself sends /money show. A /money show typed by the player clears the
     * hide window instead, so its reply stays visible.
     */
    private static volatile boolean modMoneyShowSent = false;

    /**
     * Two daemon threads run the waits in getOwnBalance so the waiting never blocks the tick;
     * being daemon threads, they do not keep the JVM alive.
     */
    private static final ExecutorService balanceExecutor =
            Executors.newFixedThreadPool(2, r -> { Thread t = new Thread(r, "MCBTools-Balance"); t.setDaemon(true); return t; });

    /**
     * Group 1 is the amount sent and group 2 the recipient, which must equal payWinner, ignoring
     * case, for the reply to count.
     */
    private static final Pattern PAY_OK_P = Pattern.compile("(?i)sent\\s+([\\d.]+)\\s*\\$\\s*to\\s+(\\S+)\\s*!");
    private static final Pattern PAY_INSUFFICIENT_P = Pattern.compile("(?i)you\\s+don't\\s+have\\s+that\\s+much\\s+money");
    private static final Pattern BANK_FULL_P = Pattern.compile("(?i)doesn't\\s+have\\s+enough\\s+space\\s+in\\s+his\\s+bank");
    /**
     * While in "pay" or "installments", any chat line containing one of these phrases counts as an
     * offline reply.
     */
    private static final Pattern OFFLINE_P = Pattern.compile("(?i)(not\\s+online|isn't\\s+online|is\\s+not\\s+online|\\boffline\\b)");
    private static final Pattern WITHDRAW_OK_P = Pattern.compile("(?i)withdrawn\\s+\\$?([\\d.]+)\\s+successfully");
    private static final Pattern WITHDRAW_FAIL_P = Pattern.compile("(?i)the\\s+faction\\s+doesn't\\s+have\\s+that\\s+much\\s+money");
    /**
     * Lacking the faction rank to withdraw is handled like the faction lacking funds: the player
     * is flagged at once.
     */
    private static final Pattern WITHDRAW_RANK_P = Pattern.compile("(?i)only\\s+members\\s+of\\s+rank\\s+4\\s+and\\s+5");
    // Money-moving commands blocked while money is locked.
    private static final Pattern BLOCKED_CMD_P = Pattern.compile("(?i)^/?(money\\s+(pay|give|transfer|send)|pay(\\s|$)|f\\s+(deposit|withdraw)|shop\\s+buy).*");
    /**
     * Handler name in the netty pipeline, checked so a second install on the same channel is
     * skipped.
     */
    private static final String BLOCKER_HANDLER = "mcb_cf_block";
    /**
     * Reset on disconnect so the next connection's pipeline gets its own handler.
     */
    private static boolean blockerInstalled = false;

    // Commands the mod sent itself, counted so each one may pass the blocker once.
    private static final Map<String, Integer> allowedCommands =
            Collections.synchronizedMap(new HashMap<String, Integer>());

    /**
     * Parses flip timestamps in the JVM's default time zone.
     */
    private static final SimpleDateFormat CF_TIME_FMT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Outgoing commands are queued in order and flushed one at a time, at least COMMAND_GAP_MS
     * apart.
     */
    private static final long COMMAND_GAP_MS = 1000;
    /**
     * Guarded by synchronizing on the queue itself, since sendCommand may be called from response
     * callbacks.
     */
    private static final ArrayDeque<String> cmdQueue = new ArrayDeque<String>();
    private static long nextCommandAt = 0;

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!MCBToolsMod.isPublicAccess()) return;
        if (!ServerChatTracker.isOnTargetServer()) return;

        long nowTick = System.currentTimeMillis();

        if (pendingOpenGui) {
            pendingOpenGui = false;
            try {
                Minecraft.func_71410_x().func_147108_a(new CoinflipScreen());
            } catch (Throwable t) {
                LOGGER.error("Failed to open the coinflip menu", t);
            }
        }

        if (pendingResult) {
            // Cleared before the fields are copied, so a requestResult arriving meanwhile sets the
            // flag again and is shown on the next tick.
            pendingResult = false;
            String flipId = pendingResultId;
            String resultVal = pendingResultVal;
            String winner = pendingWinner;
            String loser = pendingLoser;
            int amount = pendingAmount;
            boolean iAmWinner = pendingIAmWinner;
            long revealAt = pendingRevealAt;
            try {
                Minecraft.func_71410_x().func_147108_a(
                        new CoinFlipResultScreen(flipId, resultVal, winner, loser, amount, iAmWinner, revealAt));
            } catch (Throwable t) {
                LOGGER.error("Failed to open coinflip result screen", t);
            }
        }

        if (pendingChatResult) {
            // The deferred chat result prints only once local time reaches the reveal time that
            // openResult stored.
            if (System.currentTimeMillis() >= pendingChatRevealAt) {
                pendingChatResult = false;
                sendChatResult(pendingChatId, pendingChatResultVal, pendingChatWinner,
                        pendingChatLoser, pendingChatAmount, pendingChatIAmWinner);
            }
        }

        // Start the loser's payment for resolved flips once their known reveal time has passed.
        if (payStage.isEmpty()) {
            // Covers flips whose reveal time is known and runs every tick, so the loser's payment
            // starts soon after the result screen ends rather than at the next poll. For example,
            // with revealAt 10 000 and DURATION_MS D, payment starts at 10 000 + D + 400.
            String selfName = PlayerStore.getInstance().getMinecraftUsername();
            long now = System.currentTimeMillis();
            for (CoinFlip f : myFlips) {
                // Flips without a known reveal time are left to processMyFlips and its grace
                // timers.
                if (!"RESOLVED".equals(f.state) || f.revealAt <= 0) continue;
                if (selfName == null || !selfName.equalsIgnoreCase(f.loser)) continue;
                if (f.confirmedPaid) continue;
                // Paid locally but not yet confirmed by the server: re-report "paid" at most every
                // 30 s instead of paying again.
                if (paidSuccess.contains(f.id)) {
                    Long r = lastPaidReport.get(f.id);
                    if (r == null || now - r.longValue() >= PAID_REPORT_RETRY_MS) {
                        lastPaidReport.put(f.id, now);
                        cfReport(f.id, "paid");
                    }
                    continue;
                }
                // payStage is rechecked inside the loop because startPayment sets it, so at most
                // one payment starts per tick.
                if (payStage.isEmpty() && now >= f.revealAt + CoinFlipResultScreen.DURATION_MS + PAY_REVEAL_SYNC_BEAT_MS) {
                    startPayment(f);
                }
            }
        }

        ensureBlockerInstalled();

        long interval = hasOpenFlip() ? OPEN_FLIP_POLL_INTERVAL_MS : (guiOpen ? GUI_POLL_INTERVAL_MS : POLL_INTERVAL_MS);
        // The rate-limit window overrides everything else; lastPoll == 0 forces one poll on the
        // first tick and after refreshNow, even when nothing needs polling.
        if (System.currentTimeMillis() >= rateLimitedUntil && nowTick - lastPoll >= interval && (needsPolling() || lastPoll == 0)) {
            lastPoll = nowTick;
            poll();
        }

        long balanceInterval = guiOpen ? GUI_BALANCE_REFRESH_MS : BALANCE_REFRESH_MS;
        if (nowTick - lastBalanceRefresh >= balanceInterval) {
            boolean hasOpen = false;
            for (CoinFlip f : myFlips) { if ("OPEN".equals(f.state)) { hasOpen = true; break; } }
            // With no OPEN flip and the GUI closed, lastBalanceRefresh is not advanced, so the
            // refresh fires as soon as either becomes true.
            if (hasOpen || guiOpen) {
                lastBalanceRefresh = nowTick;
                sendCommand("/money show");
            }
        }

        // Once a minute, warn about OPEN flips within 10 minutes of their 60-minute auto-cancel; each flip is warned once.
        if (nowTick - lastExpiryWarn >= 60000) {
            lastExpiryWarn = nowTick;
            for (CoinFlip f : myFlips) {
                if (!"OPEN".equals(f.state)) continue;
                // timeAgoMs returns Long.MAX_VALUE for a missing or unparsable time, which the age
                // check skips, as it does a future time. Example: created 52 minutes ago leaves 8
                // minutes and warns "8 min"; 45 minutes ago leaves 15 and does not warn yet.
                long ageMs = timeAgoMs(f.created);
                if (ageMs < 0 || ageMs > 3600000) continue;
                long remaining = 3600000 - ageMs;
                // The add runs only after the remaining-time test passes, so a flip is marked only
                // when a warning is actually sent.
                if (remaining <= 600000 && expiryWarned.add(f.id)) {
                    sendChat("\u00a73[\u00a7bMCBTools\u00a73] \u00a7eYour flip \u00a7f#" + f.id
                            + "\u00a7e ($" + f.amount + ") auto-cancels in \u00a7f"
                            + (remaining / 60000) + " min\u00a7e - cancel/renew it if you still want it up.");
                }
            }
        }

        if (!payStage.isEmpty() && nowTick >= nextPayActionAt) {
            // In "pay", progress comes only from chat replies handled in onChatLine; no timer step
            // runs.
            if (!"pay".equals(payStage)) {
                advancePayment(nowTick);
            }
        }

        if (!winnerFlipId.isEmpty() && nowTick >= nextWinnerCheck) {
            // Backoff example: 200 s after the check started, elapsed passes 180 s, so the next
            // check is 30 s away instead of 4 s.
            long elapsed = nowTick - winnerCheckStartedAt;
            long nextDelay = WINNER_CHECK_MS;
            if (elapsed >= WINNER_BACKOFF_2_AT) {
                nextDelay = WINNER_BACKOFF_2_MS;
            } else if (elapsed >= WINNER_BACKOFF_1_AT) {
                nextDelay = WINNER_BACKOFF_1_MS;
            }
            nextWinnerCheck = nowTick + nextDelay;
            sendCommand("/money show");
        }

        flushCommands(nowTick);
    }

    /**
     * Calls cfList with our name, client id and last known balance, then handles the response
     * inside a Runnable passed to func_152344_a. That handler stores lists and stats, recomputes
     * the money lock and scammer flag, and runs detectNewResults and then processMyFlips. Nothing
     * is applied when the call fails, apart from the polling guard and rate-limit handling.
     */
    private static void poll() {
        if (polling) return;
        polling = true;
        final String username = PlayerStore.getInstance().getMinecraftUsername();
        final String clientId = PlayerStore.getInstance().getClientId();
        final com.melsalor.mcbtools.a.a apiClient = MCBToolsMod.getApiClient();
        // Clear the guard so a later tick can try again once a client exists.
        if (apiClient == null) { polling = false; return; }
        // pollStart gives the round trip used for the clock sample.
        final long pollStart = System.currentTimeMillis();
        apiClient.cfList(username, clientId, lastBalance, (success, message, response) -> {
            Minecraft.func_71410_x().func_152344_a(() -> {
                polling = false;
                // Checked before the success test, so a rate-limit flag raised on a successful
                // call still backs off for 30 s.
                if (apiClient.wasRateLimited()) {
                    rateLimitedUntil = System.currentTimeMillis() + RATE_LIMIT_BACKOFF_MS;
                    apiClient.clearRateLimited();
                }
                if (success && response != null) {
                    // The clock is synced first so the reveal times below are converted with this
                    // response's offset when it is the best sample.
                    syncServerClock(response.serverNow, System.currentTimeMillis() - pollStart);
                    openFlips = response.open != null ? response.open : new ArrayList<CoinFlip>();
                    myFlips = response.mine != null ? response.mine : new ArrayList<CoinFlip>();
                    for (CoinFlip mf : myFlips) {
                        if (mf.revealAt > 0) mf.revealAt = toLocalReveal(mf.revealAt);
                    }
                    statsFlipped = response.statsFlipped;
                    statsWon = response.statsWon;
                    statsLost = response.statsLost;
                    statsWonAmt = response.statsWonAmt;
                    statsLostAmt = response.statsLostAmt;
                    statsStreak = response.statsStreak;
                    statsBestWin = response.statsBestWin;
                    statsWorstLoss = response.statsWorstLoss;
                    leaderTopWinners = response.leaderTopWinners;
                    leaderTopFlips = response.leaderTopFlips;

                    // When the server sends all-zero counts, rebuild them from our RESOLVED,
                    // SCAMMED and PAID flips; streak, best win and worst loss keep the server
                    // values.
                    if (statsFlipped == 0 && statsWon == 0 && statsLost == 0) {
                        String selfName = PlayerStore.getInstance().getMinecraftUsername();
                        int f = 0, w = 0, l = 0;
                        double wa = 0, la = 0;
                        for (CoinFlip sf : myFlips) {
                            boolean res = "RESOLVED".equals(sf.state) || "SCAMMED".equals(sf.state) || "PAID".equals(sf.state);
                            if (!res) continue;
                            f++;
                            if (selfName != null && selfName.equalsIgnoreCase(sf.winner)) { w++; wa += sf.amount; }
                            if (selfName != null && selfName.equalsIgnoreCase(sf.loser)) { l++; la += sf.amount; }
                        }
                        statsFlipped = f; statsWon = w; statsLost = l; statsWonAmt = wa; statsLostAmt = la;
                    }

                    moneyLocked = false;
                    // Lock money while a flip is open or still unpaid by us, except for the flip whose payment is paused.
                    String selfLockUser = PlayerStore.getInstance().getMinecraftUsername();
                    // A paused payment unlocks money for its own flip and cancels the scammer
                    // lock, so the player can act while the payment cannot get through. An OPEN
                    // flip still locks money.
                    boolean payPaused = bankFullPaused && !payFlipId.isEmpty();
                    for (CoinFlip mf : myFlips) {
                        if ("OPEN".equals(mf.state)) { moneyLocked = true; break; }
                        boolean isPausedPayFlip = payPaused && payFlipId.equals(mf.id);
                        if (("RESOLVED".equals(mf.state) || "SCAMMED".equals(mf.state))
                                && selfLockUser != null && selfLockUser.equalsIgnoreCase(mf.loser)
                                && !mf.confirmedPaid
                                && !isPausedPayFlip) {
                            moneyLocked = true;
                            break;
                        }
                    }
                    // The presence of any scammer record means flagged, whatever its debt.
                    scammerFlagged = response.scammer != null;
                    scammerDebt = response.scammer != null ? response.scammer.debt : 0;
                    if (scammerFlagged && !payPaused) {
                        moneyLocked = true;
                    }

                    // detectNewResults reads the previous lastState values and then overwrites
                    // them, so it must run once per response, before the next poll.
                    detectNewResults();
                    processMyFlips();
                }
            });
        });
    }

    /**
     * Requests a result screen once per flip that moved from OPEN to RESOLVED or SCAMMED between
     * polls. It also fires for a RESOLVED flip first seen within a minute of resolving, for
     * example after a reconnect has cleared lastState. resultShown keeps it to one request per
     * flip.
     */
    private static void detectNewResults() {
        String selfName = PlayerStore.getInstance().getMinecraftUsername();
        for (CoinFlip f : myFlips) {
            String prev = lastState.get(f.id);
            boolean justResolved = prev == null && "RESOLVED".equals(f.state) && timeAgoMs(f.resolved) <= 60000;
            if (("RESOLVED".equals(f.state) || "SCAMMED".equals(f.state)) && ("OPEN".equals(prev) || justResolved)) {
                // An empty result string requests nothing, and because lastState is updated below,
                // that flip will not be requested later either.
                if (!f.result.isEmpty() && resultShown.add(f.id)) {
                    boolean iAmWinner = selfName != null && selfName.equalsIgnoreCase(f.winner);
                    requestResult(f.id, f.result, f.winner, f.loser, f.amount, iAmWinner, f.revealAt);
                }
            }
            lastState.put(f.id, f.state);
        }
    }

    /**
     * Applies each flip's follow-up by our role, decided by a case-insensitive name match. On
     * RESOLVED, the loser starts or re-reports a payment and the winner starts or re-reports a
     * balance check. On SCAMMED, the loser retries on a 6-hour timer and the winner reports
     * receipt once the server says paid.
     */
    private static void processMyFlips() {
        String selfName = PlayerStore.getInstance().getMinecraftUsername();
        for (CoinFlip f : myFlips) {
            boolean amILoser = selfName != null && selfName.equalsIgnoreCase(f.loser);
            boolean amIWinner = selfName != null && selfName.equalsIgnoreCase(f.winner);

            if ("RESOLVED".equals(f.state)) {
                // The challenge PM goes out once per flip per connection; doAccept shares the same
                // "pm:" key.
                if (done.add("pm:" + f.id)) sendChallengePm(f, selfName);

                if (amILoser && !f.confirmedPaid) {
                    Long seen = resolvedSeenAt.get(f.id);
                    // The first poll that sees a resolved, unpaid flip only records the time, so
                    // payment is considered on a later poll at the earliest.
                    if (seen == null) {
                        resolvedSeenAt.put(f.id, System.currentTimeMillis());
                        continue;
                    }
                    long now = System.currentTimeMillis();
                    boolean revealed;
                    // With a server reveal time, wait for the result screen plus 400 ms. Without
                    // one, wait 1.5 s after the local reveal or 5 s after the flip was first seen,
                    // whichever comes first.
                    if (f.revealAt > 0) {
                        revealed = now >= f.revealAt + CoinFlipResultScreen.DURATION_MS + PAY_REVEAL_SYNC_BEAT_MS;
                    } else {
                        Long rev = revealedAt.get(f.id);
                        boolean revealSeen = rev != null && now - rev.longValue() >= PAY_REVEAL_BEAT_MS;
                        boolean graceOut = now - seen.longValue() >= POLL_INTERVAL_MS;
                        revealed = revealSeen || graceOut;
                    }
                    if (revealed) {
                        if (paidSuccess.contains(f.id)) {
                            Long lastRep = lastPaidReport.get(f.id);
                            if (lastRep == null || now - lastRep.longValue() >= PAID_REPORT_RETRY_MS) {
                                lastPaidReport.put(f.id, Long.valueOf(now));
                                cfReport(f.id, "paid");
                            }
                            continue;
                        }
                        if (payStage.isEmpty()) {
                            startPayment(f);
                        }
                    }
                    continue;
                }

                if (amIWinner && !f.confirmedReceived) {
                    // The server already confirmed payment, so stop any balance watch and report
                    // "received" at most every 30 s.
                    if (f.confirmedPaid) {
                        winnerFlipId = "";
                        winnerAmount = 0;
                        winnerBaseline = -1;
                        Long lastRec = lastReceivedReport.get(f.id);
                        if (lastRec == null || System.currentTimeMillis() - lastRec.longValue() >= RECEIVED_REPORT_RETRY_MS) {
                            lastReceivedReport.put(f.id, Long.valueOf(System.currentTimeMillis()));
                            cfReport(f.id, "received");
                        }
                        continue;
                    }

                    // A balance check for this flip is already running.
                    if (winnerFlipId.equals(f.id)) continue;

                    // A rise was already reported for this flip, so re-report every 30 s until the
                    // server sets confirmedReceived.
                    if (lastReceivedReport.containsKey(f.id)) {
                        Long lastRec = lastReceivedReport.get(f.id);
                        if (System.currentTimeMillis() - lastRec.longValue() >= RECEIVED_REPORT_RETRY_MS) {
                            lastReceivedReport.put(f.id, Long.valueOf(System.currentTimeMillis()));
                            cfReport(f.id, "received");
                        }
                        continue;
                    }

                    // Only one winner check runs at a time; other won flips wait until the current
                    // one clears.
                    if (winnerFlipId.isEmpty()) startWinnerCheck(f);
                }
            } else if ("SCAMMED".equals(f.state) && amILoser) {
                if (f.confirmedPaid) continue;
                if (payStage.isEmpty()) {
                    long now = System.currentTimeMillis();
                    if (paidSuccess.contains(f.id)) {
                        Long lastRep = lastPaidReport.get(f.id);
                        if (lastRep == null || now - lastRep.longValue() >= PAID_REPORT_RETRY_MS) {
                            lastPaidReport.put(f.id, Long.valueOf(now));
                            cfReport(f.id, "paid");
                        }
                        continue;
                    }
                    // The shared 6-hour timer means a flagged player's automatic retry runs for
                    // one SCAMMED flip per window.
                    if (lastScammerAttempt != 0 && now - lastScammerAttempt < SCAMMER_RETRY_MS) continue;
                    lastScammerAttempt = now;
                    startPayment(f);
                }
            } else if ("SCAMMED".equals(f.state) && amIWinner) {
                // Scammed winners get no balance watch; receipt is reported only after the server
                // marks the flip paid.
                if (f.confirmedReceived) continue;
                if (f.confirmedPaid) {
                    winnerFlipId = "";
                    winnerAmount = 0;
                    winnerBaseline = -1;
                    Long lastRec = lastReceivedReport.get(f.id);
                    if (lastRec == null || System.currentTimeMillis() - lastRec.longValue() >= RECEIVED_REPORT_RETRY_MS) {
                        lastReceivedReport.put(f.id, Long.valueOf(System.currentTimeMillis()));
                        cfReport(f.id, "received");
                    }
                }
            }
        }

        // At most one admission message per connection, sent to the winner of the first SCAMMED
        // flip we lost in list order.
        if (scammerFlagged && done.add("admission")) {
            for (CoinFlip f : myFlips) {
                if ("SCAMMED".equals(f.state) && selfName != null && selfName.equalsIgnoreCase(f.loser)) {
                    if (cfMessages) sendCommand("/msg " + f.winner + " I just scammed you of $" + f.amount + ". I'm sorry - I'll pay it back.");
                    break;
                }
            }
        }
    }

    /**
     * Resets every per-payment counter and enters "check". The balance reply moves the payment on
     * through handleBalance; if none comes, advancePayment asks again every 5 s and pauses after
     * 12 misses, about a minute after the start.
     */
    private static void startPayment(CoinFlip f) {
        payFlipId = f.id;
        payWinner = f.winner;
        payAmount = f.amount;
        paidSoFar = 0;
        bankFullNotified = false;
        withdrawAttempts = 0;
        currentInstallmentAmount = INSTALLMENT_AMOUNT;
        installmentFailCount = 0;
        bankFullFailCount = 0;
        bankFullPaused = false;
        offlineFailCount = 0;
        checkTimeoutCount = 0;
        payStage = "check";
        nextPayActionAt = System.currentTimeMillis() + INSTALLMENT_MS;
        sendCommand("/money show");
    }

    /**
     * A new balance watch: the baseline is left at -1 so the next balance reply sets it, and
     * nextWinnerCheck 0 makes the tick check due at once.
     */
    private static void startWinnerCheck(CoinFlip f) {
        winnerFlipId = f.id;
        winnerAmount = f.amount;
        winnerBaseline = -1;
        winnerCheckStartedAt = System.currentTimeMillis();
        nextWinnerCheck = 0;
        sendCommand("/money show");
    }

    /**
     * Tells the other player which side we took; nothing is sent when messages are muted, our name
     * is unknown, or the flip has no opponent.
     */
    private static void sendChallengePm(CoinFlip f, String selfName) {
        if (!cfMessages) return;
        if (selfName == null) return;
        boolean iAmCreator = selfName.equalsIgnoreCase(f.creator);
        String opponent = iAmCreator ? f.joiner : f.creator;
        if (opponent == null || opponent.isEmpty()) return;
        if (iAmCreator) {
            String text = "I will coinflip you for $" + f.amount + " - I'm on " + f.creatorSide + ". Good luck!";
            sendCommand("/msg " + opponent + " " + text);
        } else {
            String text = "I accept your coinflip for $" + f.amount + " - I'm on " + f.joinerSide + ". Good luck!";
            sendCommand("/msg " + opponent + " " + text);
        }
    }

    // Installs an outbound handler that drops money-moving commands while money is locked, unless the mod sent them itself.
    private static void ensureBlockerInstalled() {
        // Called every tick until it succeeds. The handler is added on the channel's event loop
        // before "packet_handler", so writes from that handler pass through it on their way out.
        // If the pipeline has no "packet_handler", addBefore throws, the exception is swallowed
        // and the next tick tries again.
        if (blockerInstalled) return;
        NetHandlerPlayClient netHandler = Minecraft.func_71410_x().func_147114_u();
        if (netHandler == null) return;
        NetworkManager manager = netHandler.func_147298_b();
        if (manager == null) return;
        final Channel channel = nettyChannel(manager);
        if (channel == null) return;
        channel.eventLoop().submit(() -> {
            try {
                ChannelPipeline pipeline = channel.pipeline();
                if (pipeline.get(BLOCKER_HANDLER) != null) {
                    blockerInstalled = true;
                    return;
                }
                pipeline.addBefore("packet_handler", BLOCKER_HANDLER, new ChannelOutboundHandlerAdapter() {
                    @Override
                    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
                        // Only chat packets are inspected. A blocked command always consumes any
                        // allowance it has, so counts do not pile up while money is unlocked.
                        if (msg instanceof C01PacketChatMessage) {
                            String text = chatMessageText((C01PacketChatMessage) msg);
                            if (text != null && BLOCKED_CMD_P.matcher(text.trim()).matches()) {
                                boolean allowed = consumeAllowance(text);
                                // Dropped by returning without calling super.write; the chat
                                // notice is built inside a Runnable passed to func_152344_a.
                                if (moneyLocked && !allowed) {
                                    Minecraft.func_71410_x().func_152344_a(() -> {
                                        Minecraft mc = Minecraft.func_71410_x();
                                        if (mc.field_71439_g != null) {
                                            mc.field_71439_g.func_145747_a(new ChatComponentText("\u00a73[\u00a7bMCBTools\u00a73] \u00a7cYour money is locked while a coinflip is active or unpaid - that command was blocked."));
                                        }
                                    });
                                    return;
                                }
                            } else if (text != null && text.trim().matches("(?i)^/?money\\s+show.*")) {
                                if (modMoneyShowSent) {
                                    modMoneyShowSent = false;
                                } else {
                                    balanceRequestAt = 0;
                                }
                            }
                        }
                        super.write(ctx, msg, promise);
                    }
                });
                blockerInstalled = true;
            } catch (Exception e) {
            }
        });
    }

    // NetworkManager keeps its netty channel in a private field.
    private static Channel nettyChannel(NetworkManager manager) {
        // Returns the value of the first declared field whose type is a Channel and that holds
        // one; null when none is found or reflection fails, which makes ensureBlockerInstalled
        // retry on the next tick.
        try {
            for (Field field : NetworkManager.class.getDeclaredFields()) {
                if (Channel.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    Object value = field.get(manager);
                    if (value instanceof Channel) {
                        return (Channel) value;
                    }
                }
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Tries a getMessage method first, then the fields "message" and "field_149440_a"; null when
     * all fail, and a null text passes the blocker unchecked.
     */
    private static String chatMessageText(C01PacketChatMessage packet) {
        try {
            Object value = packet.getClass().getMethod("getMessage").invoke(packet);
            if (value instanceof String) {
                return (String) value;
            }
        } catch (Throwable t) {
        }
        for (String fieldName : new String[]{"message", "field_149440_a"}) {
            try {
                Field field = packet.getClass().getDeclaredField(fieldName);
                field.setAccessible(true);
                Object value = field.get(packet);
                if (value instanceof String) {
                    return (String) value;
                }
            } catch (Throwable t) {
            }
        }
        return null;
    }

    @SubscribeEvent
    public void onServerDisconnect(FMLNetworkEvent.ClientDisconnectionFromServerEvent event) {
        String username = PlayerStore.getInstance().getMinecraftUsername();
        String clientId = PlayerStore.getInstance().getClientId();
        com.melsalor.mcbtools.a.a apiClient = MCBToolsMod.getApiClient();
        if (apiClient != null) {
            apiClient.cfLeave(username, clientId);
        }
        openFlips = new ArrayList<CoinFlip>();
        myFlips = new ArrayList<CoinFlip>();
        moneyLocked = false;
        scammerFlagged = false;
        scammerDebt = 0;
        payStage = "";
        payFlipId = "";
        payWinner = "";
        payAmount = 0;
        paidSoFar = 0;
        winnerFlipId = "";
        winnerAmount = 0;
        winnerBaseline = -1;
        lastBalance = -1;
        statsFlipped = 0;
        statsWon = 0;
        statsLost = 0;
        statsWonAmt = 0;
        statsLostAmt = 0;
        statsStreak = 0;
        statsBestWin = 0;
        statsWorstLoss = 0;
        leaderTopWinners = new ArrayList<Map<String, Object>>();
        leaderTopFlips = new ArrayList<Map<String, Object>>();
        expiryWarned.clear();
        lastExpiryWarn = 0;
        blockerInstalled = false;
        allowedCommands.clear();
        paidSuccess.clear();
        synchronized (cmdQueue) {
            cmdQueue.clear();
        }
        lastPaidReport.clear();
        lastReceivedReport.clear();
        done.clear();
        withdrawAttempts = 0;
        currentInstallmentAmount = INSTALLMENT_AMOUNT;
        installmentFailCount = 0;
        bankFullFailCount = 0;
        bankFullPaused = false;
        offlineFailCount = 0;
        checkTimeoutCount = 0;
        winnerCheckStartedAt = 0;
        pendingOpenGui = false;
        pendingResult = false;
        guiOpen = false;
        resultShown.clear();
        lastState.clear();
        resolvedSeenAt.clear();
        revealedAt.clear();
        polling = false;
        lastPoll = 0;
        rateLimitedUntil = 0;
        lastBalanceRefresh = 0;
        lastScammerAttempt = 0;
        nextPayActionAt = 0;
    }

    /**
     * Timer-driven payment step, run when nextPayActionAt has passed; "pay" never reaches here
     * because the tick skips it.
     */
    private static void advancePayment(long now) {
        // Resume a paused payment: reset the failure counters and retry the remaining amount.
        if ("paused".equals(payStage)) {
            bankFullPaused = false;
            bankFullFailCount = 0;
            offlineFailCount = 0;
            checkTimeoutCount = 0;
            // Marked as notified so a further bank-full reply goes to installments instead of
            // messaging the winner again.
            bankFullNotified = true;
            payStage = "pay";
            sendRemainingPayment();
            return;
        }
        if ("bankfull".equals(payStage)) {
            bankFullNotified = true;
            payStage = "pay";
            sendRemainingPayment();
        } else if ("installments".equals(payStage)) {
            int remaining = Math.min(currentInstallmentAmount, remainingOwed());
            if (remaining > 0) {
                nextPayActionAt = now + INSTALLMENT_MS;
                sendCommand("/money pay " + payWinner + " " + remaining);
            }
        } else if ("withdraw".equals(payStage)) {
            // No withdraw reply within 5 s, so check the balance again.
            payStage = "check";
            nextPayActionAt = now + INSTALLMENT_MS;
            sendCommand("/money show");
        } else if ("check".equals(payStage)) {
            // Each 5 s pass without a balance reply counts; the 12th pauses the payment, reports
            // "bankfull" and unlocks money.
            checkTimeoutCount++;
            if (checkTimeoutCount >= CHECK_TIMEOUT_MAX) {
                bankFullPaused = true;
                payStage = "paused";
                nextPayActionAt = now + BANK_FULL_PAUSED_RETRY_MS;
                cfReport(payFlipId, "bankfull");
                sendChat("\u00a73[\u00a7bMCBTools\u00a73] \u00a7eCouldn't check your balance to pay the coinflip - not your fault. Your money is unlocked. Use the PAY button in the coinflip menu to retry now, or it'll retry automatically in about an hour.");
                return;
            }
            sendCommand("/money show");
            nextPayActionAt = now + INSTALLMENT_MS;
        }
    }

    /**
     * Entry point for incoming chat lines. A balance line is handled first and ends processing;
     * otherwise only withdraw replies matter outside "pay" and "installments", and in those stages
     * the checks run in order: success, bank full, insufficient funds, offline.
     */
    public static void onChatLine(String line) {
        if (line == null) return;
        Matcher balanceMatch = BALANCE_P.matcher(line);
        if (balanceMatch.find()) {
            try {
                // An unparsable number leaves lastBalance as it was, but handleBalance still runs.
                lastBalance = Double.parseDouble(balanceMatch.group(1));
            } catch (Exception e) {
            }
            handleBalance();
            return;
        }
        if (!"pay".equals(payStage) && !"installments".equals(payStage)) {
            if ("withdraw".equals(payStage)) {
                if (WITHDRAW_OK_P.matcher(line).find()) {
                    payStage = "pay";
                    sendRemainingPayment();
                    return;
                }
                // The faction cannot cover the shortfall, or we lack the rank to withdraw, so the
                // payment is abandoned and the player flagged.
                if (WITHDRAW_FAIL_P.matcher(line).find() || WITHDRAW_RANK_P.matcher(line).find()) {
                    flagScammer();
                    return;
                }
            }
            return;
        }
        Matcher payMatch = PAY_OK_P.matcher(line);
        if (payMatch.find()) {
            String target = payMatch.group(2);
            if (target != null && target.equalsIgnoreCase(payWinner)) {
                int sent = 0;
                try {
                    // The amount is truncated to int, so "2500.75" counts as 2 500.
                    sent = (int) Double.parseDouble(payMatch.group(1));
                } catch (Exception e) {
                }
                // In installments the amount adds to paidSoFar, for example 25 000 owed after two
                // 10 000 payments needs one more of 5 000. In "pay" the whole remaining amount was
                // requested, so any confirmation to the winner finishes.
                if ("installments".equals(payStage)) {
                    paidSoFar += sent;
                    installmentFailCount = 0;
                    if (paidSoFar >= payAmount) {
                        finishPayment();
                    } else {
                        payStage = "installments";
                        nextPayActionAt = System.currentTimeMillis() + INSTALLMENT_MS;
                    }
                } else {
                    finishPayment();
                }
            }
            return;
        }
        if (BANK_FULL_P.matcher(line).find()) {
            handleBankFull();
            return;
        }
        if (PAY_INSUFFICIENT_P.matcher(line).find()) {
            // Our purse cannot cover the payment, so withdraw the whole remaining amount from the
            // faction.
            payShortfallAndWithdraw(remainingOwed());
            return;
        }
        if (OFFLINE_P.matcher(line).find()) {
            offlineFailCount++;
            if (offlineFailCount >= OFFLINE_MAX_FAILS) {
                bankFullPaused = true;
                payStage = "paused";
                nextPayActionAt = System.currentTimeMillis() + BANK_FULL_PAUSED_RETRY_MS;
                cfReport(payFlipId, "bankfull");
                sendChat("\u00a73[\u00a7bMCBTools\u00a73] \u00a7eThe winner is offline so your payment can't get through - not your fault. Your money is unlocked. Use the PAY button in the coinflip menu to retry now, or it'll retry automatically in about an hour.");
                return;
            }
            // The first two offline replies wait 30 s in "bankfull" and then retry the whole
            // remaining amount.
            payStage = "bankfull";
            bankFullNotified = true;
            nextPayActionAt = System.currentTimeMillis() + OFFLINE_RETRY_MS;
        }
    }

    private static int remainingOwed() {
        // Never negative, so an overpaid installment total reads as 0 owed.
        return Math.max(0, payAmount - paidSoFar);
    }

    private static void sendRemainingPayment() {
        int remaining = remainingOwed();
        // Nothing left to pay finishes the payment instead of sending a zero payment.
        if (remaining <= 0) {
            finishPayment();
            return;
        }
        sendCommand("/money pay " + payWinner + " " + remaining);
    }

    /**
     * Feeds one balance reading to both machines. The winner's first reading sets the baseline; a
     * reading at least baseline plus amount reports "received"; a lower reading moves the baseline
     * down so spending does not hide the incoming money. Example: baseline 50 000, amount 10 000;
     * spending to 45 000 lowers it; a later 55 000 counts as received.
     */
    private static void handleBalance() {
        if (!winnerFlipId.isEmpty() && lastBalance >= 0) {
            if (winnerBaseline < 0) {
                winnerBaseline = lastBalance;
                winnerCheckStartedAt = System.currentTimeMillis();
                nextWinnerCheck = System.currentTimeMillis() + WINNER_CHECK_MS;
            } else if (lastBalance >= winnerBaseline + winnerAmount) {
                String flipId = winnerFlipId;
                winnerFlipId = "";
                winnerAmount = 0;
                winnerBaseline = -1;
                lastReceivedReport.put(flipId, Long.valueOf(System.currentTimeMillis()));
                cfReport(flipId, "received");
                // Returning here skips the payment check for this reading; advancePayment asks
                // again on its next timer step.
                return;
            } else if (lastBalance < winnerBaseline) {
                winnerBaseline = lastBalance;
            }
        }

        if ("check".equals(payStage)) {
            checkTimeoutCount = 0;
            int remaining = remainingOwed();
            // Example: remaining 10 000 with balance 7 400.9 gives (int) 7 400 and a shortfall of
            // 2 600 to withdraw.
            if (lastBalance >= remaining) {
                payStage = "pay";
                sendRemainingPayment();
            } else {
                int shortfall = remaining - (int) lastBalance;
                payShortfallAndWithdraw(shortfall);
            }
        }
    }

    /**
     * A non-positive shortfall falls back to the whole remaining amount. Each withdraw counts
     * toward a limit of 3 per payment; the fourth abandons the payment and flags the player.
     */
    private static void payShortfallAndWithdraw(int shortfall) {
        if (shortfall <= 0) shortfall = remainingOwed();
        payStage = "withdraw";
        withdrawAttempts++;
        if (withdrawAttempts > 3) {
            sendChat("\u00a73[\u00a7bMCBTools\u00a73] \u00a7cCouldn't withdraw from the faction bank to cover the coinflip - you have been flagged as a scammer until it's paid or an admin clears it.");
            flagScammer();
            return;
        }
        nextPayActionAt = System.currentTimeMillis() + INSTALLMENT_MS;
        sendCommand("/f withdraw " + shortfall);
    }

    /**
     * The first bank-full reply messages the winner and retries the whole amount after 20 s. A
     * later one outside installments switches to 10 000 installments and sends the first right
     * away. Within installments, every 3 failures halve the size down to installmentFloor(), and
     * the 8th bank-full reply of the payment pauses it.
     */
    private static void handleBankFull() {
        bankFullFailCount++;
        if (bankFullFailCount >= BANK_FULL_MAX_FAILS) {
            bankFullPaused = true;
            payStage = "paused";
            nextPayActionAt = System.currentTimeMillis() + BANK_FULL_PAUSED_RETRY_MS;
            cfReport(payFlipId, "bankfull");
            sendChat("\u00a73[\u00a7bMCBTools\u00a73] \u00a7eThe winner's bank is full so your payment can't get through - not your fault. Your money is unlocked. Use the PAY button in the coinflip menu to retry now, or it'll retry automatically in about an hour.");
            return;
        }
        if (!bankFullNotified) {
            bankFullNotified = true;
            sendCommand("/msg " + payWinner + " Your bank is full - please clear space so I can pay you my coinflip loss of $" + payAmount + ".");
            payStage = "bankfull";
            nextPayActionAt = System.currentTimeMillis() + BANK_FULL_RETRY_MS;
        } else if ("installments".equals(payStage)) {
            installmentFailCount++;
            if (installmentFailCount >= 3) {
                installmentFailCount = 0;
                currentInstallmentAmount = Math.max(installmentFloor(), currentInstallmentAmount / 2);
            }
            payStage = "installments";
            nextPayActionAt = System.currentTimeMillis() + INSTALLMENT_MS;
        } else {
            payStage = "installments";
            currentInstallmentAmount = INSTALLMENT_AMOUNT;
            installmentFailCount = 0;
            nextPayActionAt = System.currentTimeMillis() + INSTALLMENT_MS;
            int remaining = Math.min(currentInstallmentAmount, remainingOwed());
            if (remaining > 0) {
                sendCommand("/money pay " + payWinner + " " + remaining);
            }
        }
    }

    /**
     * Clears the payment so the tick and processMyFlips can start another.
     * currentInstallmentAmount and installmentFailCount are left for startPayment to reset.
     * paidSuccess makes later passes re-report "paid" instead of paying again.
     */
    private static void finishPayment() {
        String flipId = payFlipId;
        payStage = "";
        payFlipId = "";
        payWinner = "";
        payAmount = 0;
        paidSoFar = 0;
        bankFullNotified = false;
        withdrawAttempts = 0;
        bankFullFailCount = 0;
        bankFullPaused = false;
        offlineFailCount = 0;
        checkTimeoutCount = 0;
        winnerCheckStartedAt = 0;
        // Remember the completed payment locally so it is never retried, then report it.
        paidSuccess.add(flipId);
        lastPaidReport.put(flipId, System.currentTimeMillis());
        cfReport(flipId, "paid");
    }

    /**
     * Abandons the payment, sends cfFlag for its flip, messages the winner when messages are on,
     * and tells the player; the scammer lock itself comes from the next poll's scammer record.
     */
    private static void flagScammer() {
        String flipId = payFlipId;
        String winner = payWinner;
        int amount = payAmount;
        payStage = "";
        payFlipId = "";
        payWinner = "";
        payAmount = 0;
        paidSoFar = 0;
        bankFullNotified = false;
        withdrawAttempts = 0;
        bankFullFailCount = 0;
        bankFullPaused = false;
        offlineFailCount = 0;
        checkTimeoutCount = 0;
        winnerCheckStartedAt = 0;
        cfFlag(flipId);
        if (cfMessages) sendCommand("/msg " + winner + " I just scammed you of $" + amount + ". I'm sorry - I'll pay it back.");
        sendChat("\u00a73[\u00a7bMCBTools\u00a73] \u00a7cYou couldn't pay the coinflip. You have been flagged as a scammer and cannot use /cf until it's paid or an admin clears it.");
    }

    private static boolean hasOpenFlip() {
        for (CoinFlip f : myFlips) {
            if ("OPEN".equals(f.state)) return true;
        }
        return false;
    }

    /**
     * Keeps polling while the GUI is open, the player is flagged, a flip is OPEN, or a resolved or
     * scammed flip still lacks either confirmation; otherwise only lastPoll == 0 triggers a poll.
     */
    private static boolean needsPolling() {
        if (guiOpen) return true;
        if (scammerFlagged) return true;
        for (CoinFlip f : myFlips) {
            if ("OPEN".equals(f.state)) return true;
            if ("RESOLVED".equals(f.state) || "SCAMMED".equals(f.state)) {
                if (!f.confirmedPaid || !f.confirmedReceived) return true;
            }
        }
        return false;
    }

    public static List<CoinFlip> getOpenFlips() { return openFlips; }
    public static List<CoinFlip> getMyFlips() { return myFlips; }
    public static boolean isMoneyLocked() { return moneyLocked; }
    public static boolean isScammerFlagged() { return scammerFlagged; }
    public static double getScammerDebt() { return scammerDebt; }
    public static boolean isBankFullPaused() { return bankFullPaused; }
    /**
     * Shows the amount still owed only while the payment is paused.
     */
    public static int getPausedAmount() { return bankFullPaused ? remainingOwed() : 0; }
    public static int getStatsFlipped() { return statsFlipped; }
    public static int getStatsWon() { return statsWon; }
    public static int getStatsLost() { return statsLost; }
    public static double getStatsWonAmt() { return statsWonAmt; }
    public static double getStatsLostAmt() { return statsLostAmt; }
    /**
     * Negative when more was lost than won.
     */
    public static double getStatsProfit() { return statsWonAmt - statsLostAmt; }
    public static int getStatsStreak() { return statsStreak; }
    public static double getStatsBestWin() { return statsBestWin; }
    public static double getStatsWorstLoss() { return statsWorstLoss; }
    public static List<Map<String, Object>> getLeaderTopWinners() { return leaderTopWinners; }
    public static List<Map<String, Object>> getLeaderTopFlips() { return leaderTopFlips; }

    public interface ResultCallback {
        /**
         * rows is null when the request was never made, for example when there is no client or
         * calls are rate limited.
         */
        void onResult(boolean success, String errorMessage, List<Map<String, Object>> rows);
    }

    /**
     * Errors found before the request are reported to the callback at once; otherwise the callback
     * receives cfLeaderboard's result as given, with no handoff to another thread here.
     */
    public static void loadRankings(final ResultCallback callback) {
        final String username = PlayerStore.getInstance().getMinecraftUsername();
        final String clientId = PlayerStore.getInstance().getClientId();
        final com.melsalor.mcbtools.a.a apiClient = MCBToolsMod.getApiClient();
        if (apiClient == null) { if (callback != null) callback.onResult(false, "Not configured", null); return; }
        if (isBackedOff()) { if (callback != null) callback.onResult(false, "Rate limited - try again in a few seconds.", null); return; }
        apiClient.cfLeaderboard(username, clientId, (success, errorMessage, rows) -> {
            if (callback != null) callback.onResult(success, errorMessage, rows);
        });
    }

    public static void setGuiOpen(boolean open) { guiOpen = open; }
    /**
     * Forces a poll on the next tick that is outside the rate-limit window.
     */
    public static void refreshNow() { lastPoll = 0; }
    public static boolean isBackedOff() { return System.currentTimeMillis() < rateLimitedUntil; }
    public static void requestOpenGui() { pendingOpenGui = true; }

    /**
     * Keeps the offset from the sample with the shortest round trip. If more than 15 s have passed
     * since the previous sample, the best round trip is forgotten and the next sample wins.
     * Example: samples at 300 ms giving +2 000 and then 120 ms giving +1 950 leave +1 950; a 200
     * ms sample shortly after is ignored.
     */
    private static void syncServerClock(long serverNow, long rttMs) {
        if (serverNow <= 0) return;
        long ourNow = System.currentTimeMillis();
        if (ourNow - lastClockSyncAt > 15000) {
            bestClockRttMs = Long.MAX_VALUE;
        }
        lastClockSyncAt = ourNow;
        if (rttMs < bestClockRttMs) {
            bestClockRttMs = rttMs;
            clockOffsetMs = serverNow - ourNow;
        }
    }

    private static long toLocalReveal(long serverReveal) {
        // Example: server reveal 1 000 000 with offset +2 000 gives local 998 000; 0 or less means
        // no reveal time.
        return serverReveal > 0 ? serverReveal - clockOffsetMs : 0L;
    }

    /**
     * Only the latest request is kept, and it opens on the next tick. The volatile flag is written
     * last so the fields are set when the tick sees it, and a missing result defaults to "heads".
     */
    public static void requestResult(String flipId, String resultVal, String winner, String loser, int amount, boolean iAmWinner, long revealAt) {
        pendingResultId = flipId != null ? flipId : "";
        pendingResultVal = resultVal != null && !resultVal.isEmpty() ? resultVal : "heads";
        pendingWinner = winner != null ? winner : "";
        pendingLoser = loser != null ? loser : "";
        pendingAmount = amount;
        pendingIAmWinner = iAmWinner;
        pendingRevealAt = revealAt;
        pendingResult = true;
    }

    /**
     * Called when the loser's result is revealed: records the reveal time and tells the winner once that they won.
     */
    public static void onResultRevealed(String flipId, String winner, int amount) {
        // An empty flipId skips the reveal time but still uses the "admit:" key, so the win
        // message goes once per id.
        if (flipId == null || winner == null || winner.isEmpty()) return;
        if (!flipId.isEmpty()) revealedAt.put(flipId, Long.valueOf(System.currentTimeMillis()));
        if (done.add("admit:" + flipId)) {
            if (cfMessages) sendCommand("/msg " + winner + " You win the coinflip! I lose $" + amount + ".");
        }
    }

    /**
     * Shows a coinflip result: the result screen when auto-result is on, otherwise a chat line at the reveal time.
     */
    public static void openResult(String flipId, String resultVal, String winner, String loser, int amount, boolean iAmWinner, long revealAt) {
        Minecraft mc = Minecraft.func_71410_x();
        // Preload both players' head textures.
        UiUtil.warmHead(mc, winner);
        UiUtil.warmHead(mc, loser);
        if (ConfigManager.getInstance().isCfAutoResult()) {
            requestResult(flipId, resultVal, winner, loser, amount, iAmWinner, revealAt);
        } else if (revealAt > 0 && System.currentTimeMillis() < revealAt) {
            pendingChatId = flipId != null ? flipId : "";
            pendingChatResultVal = resultVal != null && !resultVal.isEmpty() ? resultVal : "heads";
            pendingChatWinner = winner != null ? winner : "";
            pendingChatLoser = loser != null ? loser : "";
            pendingChatAmount = amount;
            pendingChatIAmWinner = iAmWinner;
            pendingChatRevealAt = revealAt;
            pendingChatResult = true;
        } else {
            sendChatResult(flipId, resultVal, winner, loser, amount, iAmWinner);
        }
    }

    /**
     * The loser's path also calls onResultRevealed, which records the local reveal time that
     * processMyFlips waits on when the flip has no server reveal time.
     */
    private static void sendChatResult(String flipId, String resultVal, String winner, String loser,
                                       int amount, boolean iAmWinner) {
        if (iAmWinner) {
            sendChat("\u00a73[\u00a7bMCBTools\u00a73] \u00a7aYou WON \u00a7f$" + amount + "\u00a7a ("
                    + (resultVal != null ? resultVal : "") + ") vs \u00a7f"
                    + (loser != null && !loser.isEmpty() ? loser : "?") + "\u00a7a.");
        } else {
            sendChat("\u00a73[\u00a7bMCBTools\u00a73] \u00a7cYou LOST \u00a7f$" + amount + "\u00a7c ("
                    + (resultVal != null ? resultVal : "") + ") to \u00a7f"
                    + (winner != null && !winner.isEmpty() ? winner : "?") + "\u00a7c - paying them now.");
        }
        if (!iAmWinner && flipId != null && winner != null && !winner.isEmpty()) {
            onResultRevealed(flipId, winner, amount);
        }
    }

    private static long timeAgoMs(String ts) {
        // Long.MAX_VALUE stands for an unknown time and makes callers treat the flip as old.
        if (ts == null || ts.isEmpty()) return Long.MAX_VALUE;
        try {
            return System.currentTimeMillis() - CF_TIME_FMT.parse(ts).getTime();
        } catch (Exception e) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Creates a new coinflip after checking that the balance covers it plus all existing OPEN flips.
     */
    public static void createFlip(int amount, String creatorSide, Consumer<Boolean> callback) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) { if (callback != null) callback.accept(false); return; }
        if (isBackedOff()) {
            sendChat("\u00a73[\u00a7bMCBTools\u00a73] \u00a7eRate limited - wait a few seconds and try again.");
            if (callback != null) callback.accept(false);
            return;
        }
        if (amount <= 0) {
            sendChat("\u00a73[\u00a7bMCBTools\u00a73] \u00a7cBet must be a positive whole number of dollars.");
            if (callback != null) callback.accept(false);
            return;
        }
        if (creatorSide == null || !("heads".equalsIgnoreCase(creatorSide) || "tails".equalsIgnoreCase(creatorSide))) {
            sendChat("\u00a73[\u00a7bMCBTools\u00a73] \u00a7cPick heads or tails.");
            if (callback != null) callback.accept(false);
            return;
        }

        final String username = PlayerStore.getInstance().getMinecraftUsername();
        final String clientId = PlayerStore.getInstance().getClientId();
        final com.melsalor.mcbtools.a.a apiClient = MCBToolsMod.getApiClient();
        if (apiClient == null) { if (callback != null) callback.accept(false); return; }

        getOwnBalance(balance -> {
            long openSum = 0;
            for (CoinFlip f : myFlips) { if ("OPEN".equals(f.state)) openSum += f.amount; }
            long required = openSum + amount;
            if (balance >= 0 && balance < required) {
                sendChat("\u00a73[\u00a7bMCBTools\u00a73] \u00a7cYou need \u00a7f$" + required + "\u00a7c across all your open flips to create this (you have \u00a7f$" + (long) balance + "\u00a7c).");
                if (callback != null) callback.accept(false);
                return;
            }

            apiClient.cfCreate(username, clientId, amount, creatorSide, balance,
                    (success, errorMessage, flip) -> {
                        Minecraft.func_71410_x().func_152344_a(() -> {
                            if (success && flip != null) {
                                ConfigManager.getInstance().setCfLastSide(creatorSide);
                                refreshNow();
                            } else {
                                sendChat("\u00a73[\u00a7bMCBTools\u00a73] \u00a7c" + (errorMessage != null ? errorMessage : "Could not create the coinflip."));
                            }
                            if (callback != null) callback.accept(success && flip != null);
                        });
                    });
        });
    }

    /**
     * "Pay now" from the coinflip screen: retries a paused payment right away, or starts repaying
     * an unpaid scammed flip.
     */
    public static void payDebtNow() {
        String selfName = PlayerStore.getInstance().getMinecraftUsername();
        if (selfName == null) return;

        if (bankFullPaused && "paused".equals(payStage) && !payWinner.isEmpty()) {
            if (cfMessages) sendCommand("/msg " + payWinner + " Here is the $" + remainingOwed() + " I owe you from the coinflips.");
            bankFullPaused = false;
            bankFullFailCount = 0;
            offlineFailCount = 0;
            checkTimeoutCount = 0;
            bankFullNotified = true;
            payStage = "pay";
            sendRemainingPayment();
            refreshNow();
            return;
        }

        for (CoinFlip f : myFlips) {
            if ("SCAMMED".equals(f.state) && selfName.equalsIgnoreCase(f.loser) && !f.confirmedPaid
                    && payStage.isEmpty()) {
                if (cfMessages) sendCommand("/msg " + f.winner + " Here is the $" + f.amount + " I owe you from the coinflips.");
                lastScammerAttempt = 0;
                startPayment(f);
                refreshNow();
                return;
            }
        }
    }

    /**
     * The result is reported in chat and a poll forced whether the cancel succeeded or not.
     */
    public static void cancelFlip(String flipId) {
        if (flipId == null || flipId.isEmpty()) return;
        final String username = PlayerStore.getInstance().getMinecraftUsername();
        final String clientId = PlayerStore.getInstance().getClientId();
        final com.melsalor.mcbtools.a.a apiClient = MCBToolsMod.getApiClient();
        if (apiClient == null) return;
        if (isBackedOff()) {
            Minecraft mc = Minecraft.func_71410_x();
            if (mc.field_71439_g != null) {
                mc.field_71439_g.func_145747_a(new ChatComponentText("\u00a73[\u00a7bMCBTools\u00a73] \u00a7eRate limited - wait a few seconds and try again."));
            }
            return;
        }
        apiClient.cfCancel(username, clientId, flipId, (success, errorMessage) -> {
            Minecraft.func_71410_x().func_152344_a(() -> {
                Minecraft mc = Minecraft.func_71410_x();
                if (mc.field_71439_g != null) {
                    if (success) {
                        mc.field_71439_g.func_145747_a(new ChatComponentText("\u00a73[\u00a7bMCBTools\u00a73] \u00a7aCoinflip cancelled."));
                    } else {
                        mc.field_71439_g.func_145747_a(new ChatComponentText("\u00a73[\u00a7bMCBTools\u00a73] \u00a7c" + (errorMessage != null ? errorMessage : "Could not cancel.")));
                    }
                }
                refreshNow();
            });
        });
    }

    public static double getBalance() { return lastBalance; }

    /**
     * Requests a fresh balance right away when on the target server.
     */
    public static void refreshBalanceNow() {
        if (!MCBToolsMod.isPublicAccess()) return;
        if (!ServerChatTracker.isOnTargetServer()) return;
        sendCommand("/money show");
    }

    /**
     * Unlike createFlip, an unknown balance (-1) blocks joining, with its own message. Passing the
     * check only opens CoinflipJoinScreen; doAccept makes the cfAccept call.
     */
    public static void acceptFlip(CoinFlip flip) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) return;
        getOwnBalance(balance -> {
            long openSum = 0;
            for (CoinFlip f : myFlips) { if ("OPEN".equals(f.state)) openSum += f.amount; }
            long required = openSum + flip.amount;
            if (balance < required) {
                String reason = balance >= 0
                        ? "You need $" + required + " across your open flips to join this coinflip (you have $" + (long) balance + ")."
                        : "Couldn't check your balance - please try again.";
                mc.field_71439_g.func_145747_a(new ChatComponentText("\u00a73[\u00a7bMCBTools\u00a73] \u00a7c" + reason));
                return;
            }
            try {
                UiUtil.warmHead(mc, flip.creator);
                mc.func_147108_a(new CoinflipJoinScreen(flip));
            } catch (Throwable t) {
                LOGGER.error("Failed to open the coinflip countdown", t);
            }
        });
    }

    /**
     * After the balance lookup, calls cfAccept. On success it syncs the clock, turns the returned
     * reveal time into local time in place, and marks the flip shown and RESOLVED so the next poll
     * does not request another result screen. It then sends the challenge PM once and forces a
     * poll.
     */
    public static void doAccept(CoinFlip flip, BiConsumer<Boolean, CoinFlip> callback) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) {
            if (callback != null) callback.accept(false, null);
            return;
        }
        final String username = PlayerStore.getInstance().getMinecraftUsername();
        final String clientId = PlayerStore.getInstance().getClientId();
        final com.melsalor.mcbtools.a.a apiClient = MCBToolsMod.getApiClient();
        if (apiClient == null) {
            if (callback != null) callback.accept(false, null);
            return;
        }
        if (isBackedOff()) {
            mc.field_71439_g.func_145747_a(new ChatComponentText("\u00a73[\u00a7bMCBTools\u00a73] \u00a7eRate limited - wait a few seconds and try again."));
            if (callback != null) callback.accept(false, null);
            return;
        }
        getOwnBalance(balance -> {
            final long sentAt = System.currentTimeMillis();
            apiClient.cfAccept(username, clientId, flip.id, balance, (success, errorMessage, result) -> {
                Minecraft.func_71410_x().func_152344_a(() -> {
                    if (success && result != null) {
                        syncServerClock(result.serverNow, System.currentTimeMillis() - sentAt);
                        if (result.revealAt > 0) result.revealAt = toLocalReveal(result.revealAt);
                        // Mark the flip as already shown so polling does not open another result for it.
                        resultShown.add(flip.id);
                        lastState.put(flip.id, "RESOLVED");
                        if (done.add("pm:" + flip.id)) sendChallengePm(result, username);
                        refreshNow();
                    } else {
                        mc.field_71439_g.func_145747_a(new ChatComponentText("\u00a73[\u00a7bMCBTools\u00a73] \u00a7cCould not join: \u00a7f" + (errorMessage != null ? errorMessage : "Unknown error")));
                    }
                    if (callback != null) callback.accept(success && result != null, result);
                });
            });
        });
    }

    /**
     * Clears lastBalance first only when no payment or winner check relies on it. It then polls
     * every 100 ms for up to 5 s for a reading and hands the callback that balance or -1. The
     * request waits in the command queue behind earlier commands, so a long queue can end in -1.
     */
    public static void getOwnBalance(DoubleConsumer callback) {
        if (payStage.isEmpty() && winnerFlipId.isEmpty()) {
            lastBalance = -1;
        }
        long sentAt = System.currentTimeMillis();
        sendCommand("/money show");
        balanceExecutor.submit(() -> {
            try {
                for (int i = 0; i < 50; i++) {
                    Thread.sleep(100);
                    if (lastBalance >= 0 && System.currentTimeMillis() - sentAt < BALANCE_TIMEOUT_MS) {
                        double bal = lastBalance;
                        Minecraft.func_71410_x().func_152344_a(() -> callback.accept(bal));
                        return;
                    }
                }
                Minecraft.func_71410_x().func_152344_a(() -> callback.accept(-1));
            } catch (InterruptedException e) {
            }
        });
    }

    private static void sendCommand(String cmd) {
        // Commands are dropped when there is no player, rather than queued for later.
        if (Minecraft.func_71410_x().field_71439_g == null) return;
        synchronized (cmdQueue) {
            cmdQueue.add(cmd);
        }
    }

    /**
     * Sends at most one queued command per call and then waits COMMAND_GAP_MS. A money-moving
     * command gets an allowance before it is sent, so the blocker lets exactly this text through
     * once even while money is locked.
     */
    private static void flushCommands(long now) {
        if (now < nextCommandAt) return;
        String cmd;
        synchronized (cmdQueue) {
            cmd = cmdQueue.poll();
        }
        if (cmd == null) return;
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) return;
        if (BLOCKED_CMD_P.matcher(cmd.trim()).matches()) {
            incrementAllowance(cmd);
        }
        if (cmd.startsWith("/money show")) {
            // Opens the window in which the balance reply is hidden and marks the request as the
            // mod's own for the netty handler.
            balanceRequestAt = System.currentTimeMillis();
            modMoneyShowSent = true;
        }
        mc.field_71439_g.func_71165_d(cmd);
        nextCommandAt = now + COMMAND_GAP_MS;
    }

    private static void incrementAllowance(String cmd) {
        synchronized (allowedCommands) {
            Integer c = allowedCommands.get(cmd);
            // Example: queuing "/money pay Bob 500" twice gives a count of 2, and each outgoing
            // packet with that text uses one.
            allowedCommands.put(cmd, (c == null ? 0 : c) + 1);
        }
    }

    private static boolean consumeAllowance(String cmd) {
        synchronized (allowedCommands) {
            Integer c = allowedCommands.get(cmd);
            // A command with no count is not allowed; the entry is removed when its last allowance
            // is used.
            if (c == null || c <= 0) return false;
            if (c == 1) {
                allowedCommands.remove(cmd);
            } else {
                allowedCommands.put(cmd, c - 1);
            }
            return true;
        }
    }

    // True when this is a balance reply arriving shortly after the mod's own /money show, so it can be hidden.
    public static boolean shouldHideBalanceReply(String msg) {
        if (msg == null || !BALANCE_P.matcher(msg).find()) return false;
        // Example: a reply 1.2 s after the mod's request is hidden; after a typed /money show,
        // balanceRequestAt is 0, so the difference is large and the reply shows.
        return System.currentTimeMillis() - balanceRequestAt < BALANCE_REPLY_WINDOW_MS;
    }

    /**
     * Prints locally only; nothing is sent to the server.
     */
    private static void sendChat(String msg) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g != null) {
            mc.field_71439_g.func_145747_a(new ChatComponentText(msg));
        }
    }

    /**
     * Sends the event without a callback; the events used here are "paid", "received" and
     * "bankfull".
     */
    private static void cfReport(final String flipId, final String event) {
        com.melsalor.mcbtools.a.a apiClient = MCBToolsMod.getApiClient();
        if (apiClient == null) return;
        apiClient.cfReport(
                PlayerStore.getInstance().getMinecraftUsername(),
                PlayerStore.getInstance().getClientId(),
                flipId, event, null);
    }

    /**
     * Sends the flag for the given flip id without a callback; flagScammer calls it after clearing
     * its own payment state.
     */
    private static void cfFlag(final String flipId) {
        com.melsalor.mcbtools.a.a apiClient = MCBToolsMod.getApiClient();
        if (apiClient == null) return;
        apiClient.cfFlag(
                PlayerStore.getInstance().getMinecraftUsername(),
                PlayerStore.getInstance().getClientId(),
                flipId, null);
    }
}
