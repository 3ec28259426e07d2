package com.melsalor.mcbtools.f;

import com.melsalor.mcbtools.MCBToolsMod;

import net.minecraft.client.Minecraft;
import net.minecraft.util.ChatComponentText;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Periodic reminder while the raid-alert toggle is OFF. Runs on the client tick, only for
 * authorised users on the target server. The first reminder comes one interval after the
 * toggle is first seen OFF.
 */
public class RaidAlertReminder {


    /** 30 min between recurring reminders. */
    private static final long REMIND_INTERVAL_MS = 30 * 60 * 1000L;

    /** True once the toggle has been seen OFF. Resets when the toggle is ON. */
    private boolean wasOff = false;
    /**
     * 0 only while unarmed. It holds the time OFF was first seen, then the time of each reminder.
     */
    private long lastReminder = 0L;

    /**
     * Ticks where the user is unauthorised, off the target server or not in a world leave the
     * timer untouched. The countdown then resumes rather than restarting.
     */
    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        if (!MCBToolsMod.isAuthorised()) return;
        if (!com.melsalor.mcbtools.d.ServerChatTracker.isOnTargetServer()) return;
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) return; // not in a world

        boolean off = !com.melsalor.mcbtools.c.ConfigManager.getInstance().isRaidAlertsEnabled();
        if (!off) {
            // Toggle is ON - clear state so re-disabling arms the timer afresh.
            wasOff = false;
            lastReminder = 0L;
            return;
        }

        long now = System.currentTimeMillis();
        if (!wasOff) {
            // First moment we observe OFF - arm the timer; the user just chose to turn it off, they know.
            wasOff = true;
            lastReminder = now;
            return;
        }
        // Example: OFF first seen at t gives reminders at t+30 min, t+60 min and onward while it
        // stays OFF. This is wall-clock time, so a clock change shifts the next one.
        if (now - lastReminder >= REMIND_INTERVAL_MS) {
            lastReminder = now;
            mc.field_71439_g.func_145747_a(new ChatComponentText("\u00a73[\u00a7bMCBTools\u00a73]"
                    + " \u00a77Raid alerts are \u00a7cOFF\u00a77. You won't get raid warnings."
                    + " Use \u00a7f/mcb toggle raid\u00a77 to turn them on."));
        }
    }
}
