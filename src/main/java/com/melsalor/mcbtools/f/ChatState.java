/*
 * Holds process-wide flags and deadlines that coordinate chat handling around commands the mod
 * sends. These are a roster-hide window lasting 25 s, a one-shot raid verification valid for 30 s,
 * the last forced command remembered for 5 s, an own-faction verification flag, and a single
 * pending callback. Fields are volatile and no method takes a lock. The roster and raid windows
 * are cleared lazily when queried, not by a timer.
 */
package com.melsalor.mcbtools.f;

public final class ChatState {

    private static volatile boolean rosterHideActive = false;
    private static volatile long rosterHideUntil = 0L;
    private static volatile boolean rosterLineSeen = false;
    private static final long ROSTER_HIDE_TTL_MS = 25000L;

    private static volatile boolean raidVerificationPending = false;
    private static volatile long raidVerificationAt = 0L;
    private static final long RAID_VERIFY_TTL_MS = 30000L;

    private static volatile String lastForcedCmd = null;
    private static volatile long lastForcedAt = 0L;
    private static final long FORCED_CMD_WINDOW_MS = 5000L;

    private static volatile boolean ownFactionVerifyActive = false;

    private static volatile Runnable afterCapture = null;

    private ChatState() {
    }

    /**
     * Starts or restarts the window: the deadline is 25000 ms from now, and any roster line seen
     * earlier is forgotten.
     */
    public static void markRosterCommandSent() {
        rosterHideActive = true;
        rosterHideUntil = System.currentTimeMillis() + ROSTER_HIDE_TTL_MS;
        rosterLineSeen = false;
    }

    /**
     * On expiry it resets the whole roster state, including the own-faction verification flag, so
     * that flag ends together with the roster window.
     */
    public static boolean isRosterHideActive() {
        if (!rosterHideActive) {
            return false;
        }
        if (System.currentTimeMillis() > rosterHideUntil) {
            rosterHideActive = false;
            rosterHideUntil = 0L;
            rosterLineSeen = false;
            ownFactionVerifyActive = false;
            return false;
        }
        return true;
    }

    public static void clearRosterHide() {
        rosterHideActive = false;
        rosterHideUntil = 0L;
        rosterLineSeen = false;
        ownFactionVerifyActive = false;
    }

    public static void noteRosterLineSeen() {
        rosterLineSeen = true;
    }

    public static boolean hadRosterLine() {
        return rosterLineSeen;
    }

    public static void noteForcedCommand(String cmd) {
        lastForcedCmd = cmd;
        lastForcedAt = System.currentTimeMillis();
    }

    /**
     * True only for the same string, compared case-sensitively, within 5000 ms of
     * noteForcedCommand. Noted at t=0, it is true at t=5000 and false at t=5001; a null argument
     * gives false.
     */
    public static boolean isForcedCommand(String cmd) {
        return cmd != null
                && cmd.equals(lastForcedCmd)
                && (System.currentTimeMillis() - lastForcedAt)
                <= FORCED_CMD_WINDOW_MS;
    }

    public static void markRaidVerification() {
        raidVerificationPending = true;
        raidVerificationAt = System.currentTimeMillis();
    }

    /**
     * One-shot: the first call consumes a pending mark whether it is still valid or expired, so a
     * second call returns false until markRaidVerification runs again.
     */
    public static boolean takeRaidVerification() {
        if (!raidVerificationPending) {
            return false;
        }
        if (System.currentTimeMillis() - raidVerificationAt
                > RAID_VERIFY_TTL_MS) {
            raidVerificationPending = false;
            return false;
        }
        raidVerificationPending = false;
        return true;
    }

    public static void clearRaidVerification() {
        raidVerificationPending = false;
    }

    public static void markOwnFactionVerification() {
        ownFactionVerifyActive = true;
    }

    public static boolean isOwnFactionVerificationActive() {
        return ownFactionVerifyActive;
    }

    public static void clearOwnFactionVerification() {
        ownFactionVerifyActive = false;
    }

    /**
     * Only one callback is held; arming again replaces the previous one.
     */
    public static void armAfterCapture(Runnable r) {
        afterCapture = r;
    }

    /**
     * Clears the slot before running, so each armed callback runs at most once and a callback that
     * re-arms is kept. Any Throwable it throws is swallowed.
     */
    public static void fireAfterCapture() {
        Runnable r = afterCapture;
        afterCapture = null;
        if (r != null) {
            try {
                r.run();
            } catch (Throwable ignored) {
            }
        }
    }
}
