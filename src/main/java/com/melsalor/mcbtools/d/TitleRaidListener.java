/*
 * Raises a raid alert once per newly shown on-screen title that matches a RaidDetection title
 * pattern. onClientTick runs only in the END phase, on the target server, with a loaded world and
 * public access, and reads the title and subtitle through GuiIngame fields that are looked up once
 * and cached. handleRaidDetected checks authorisation and the raid-alert setting, passes the
 * report to ServerChatTracker.deferRaidReport, plays the configured sound and sends /f info after
 * setting ChatState marks. lastTitle and lastSubtitle carry over between ticks, so a title that
 * stays on screen is handled only once.
 */
package com.melsalor.mcbtools.d;

import com.melsalor.mcbtools.MCBToolsMod;
import com.melsalor.mcbtools.c.ConfigManager;
import com.melsalor.mcbtools.f.ChatState;
import com.melsalor.mcbtools.h.PlayerStore;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiIngame;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * TitleRaidListener
 *
 * Detects raid warnings from the on-screen title, read each tick from
 * GuiIngame.displayTitle and GuiIngame.displaySubtitle via reflection.
 * Only a new title that matches a raid pattern raises the alert.
 */
public class TitleRaidListener {

    private static final Logger LOGGER = LogManager.getLogger( "MCBTools" );

    /**
     * Value seen on the previous tick that got past the gates; comparing against it keeps a title
     * shown for many ticks from alerting on each of them.
     */
    private String lastTitle = "";
    private String lastSubtitle = "";
    /**
     * Set by the first reflection error and never cleared, so from then on both getters return ""
     * for the life of this listener and nothing more is logged.
     */
    private boolean reflectionFailed = false;

    // Cached reflected fields - both title and subtitle live on GuiIngame.
    private Field titleField;
    private Field subtitleField;
    /**
     * Becomes true only when both lookups succeed.
     */
    private boolean fieldsInitialised = false;

    @SubscribeEvent
    public void onClientTick( final TickEvent.ClientTickEvent aEvent ) {
        // Handling only END runs the check once per tick instead of once per phase.
        if ( aEvent.phase != TickEvent.Phase.END ) {
            return;
        }

        if ( !ServerChatTracker.isOnTargetServer() ) {
            return;
        }

        final Minecraft minecraft = Minecraft.func_71410_x();
        if ( minecraft.field_71441_e == null ) {
            return;
        }

        if ( !MCBToolsMod.isPublicAccess() ) {
            return;
        }

        // Both getters return "" instead of null on any failure, so the checks below need no null
        // test.
        String displayTitle = getDisplayTitle();
        String displaySubtitle = getDisplaySubtitle();

        // Alert on a new matching title unless a chat raid alert just fired.
        if ( !displayTitle.isEmpty() && !displayTitle.equals( this.lastTitle ) ) {
            if ( RaidDetection.isTitleRaidWarning( displayTitle ) ) {
                // Skips the alert when a raid alert from chat fired just before, so one raid is
                // not reported twice.
                if ( !MCBToolsMod.recentChatRaidAlert() ) {
                    handleRaidDetected( displayTitle, "title" );
                }
            }
        }

        // A subtitle never raises an alert.
        if ( !displaySubtitle.isEmpty() && !displaySubtitle.equals( this.lastSubtitle ) ) {
        }

        // Updated on every tick that gets this far, including empty values, so a title that goes
        // away and comes back counts as new: "Raid!" then "" then "Raid!" alerts twice.
        this.lastTitle = displayTitle;
        this.lastSubtitle = displaySubtitle;
    }

    private String getDisplayTitle() {
        if ( this.reflectionFailed ) {
            return "";
        }

        try {
            // If a lookup fails, the exception lands in the catch below and sets reflectionFailed,
            // so the lookup is not tried again.
            if ( !this.fieldsInitialised ) {
                initialiseFields();
            }

            final Minecraft minecraft = Minecraft.func_71410_x();
            final GuiIngame ingameGui = minecraft.field_71456_v;

            if ( this.titleField == null ) {
                return "";
            }

            final Object value = this.titleField.get( ingameGui );
            // A non-String value throws ClassCastException, which the catch turns into a permanent
            // reflectionFailed.
            return value != null ? (String) value : "";
        } catch ( final Exception e ) {
            // The check keeps the error to one log line.
            if ( !this.reflectionFailed ) {
                TitleRaidListener.LOGGER.error( "Failed to read title via reflection: {}", e.getMessage() );
                this.reflectionFailed = true;
            }
            return "";
        }
    }

    private String getDisplaySubtitle() {
        if ( this.reflectionFailed ) {
            return "";
        }

        try {
            if ( !this.fieldsInitialised ) {
                initialiseFields();
            }

            final Minecraft minecraft = Minecraft.func_71410_x();
            final GuiIngame ingameGui = minecraft.field_71456_v;

            if ( this.subtitleField == null ) {
                return "";
            }

            final Object value = this.subtitleField.get( ingameGui );
            return value != null ? (String) value : "";
        } catch ( final Exception e ) {
            if ( !this.reflectionFailed ) {
                TitleRaidListener.LOGGER.error( "Failed to read subtitle via reflection: {}", e.getMessage() );
                this.reflectionFailed = true;
            }
            return "";
        }
    }

    /**
     * Only the fallback lookup can throw out of this method. If the title lookup fails,
     * subtitleField is never set and fieldsInitialised stays false.
     */
    private void initialiseFields() throws NoSuchFieldException {
        final Class<GuiIngame> ingameClass = GuiIngame.class;

        // Try the MCP name first (dev), then the SRG name (production).
        try {
            this.titleField = ingameClass.getDeclaredField( "displayTitle" );
            this.titleField.setAccessible( true );
        } catch ( final NoSuchFieldException e ) {
            this.titleField = ingameClass.getDeclaredField( "field_175201_x" );
            this.titleField.setAccessible( true );
        }

        try {
            this.subtitleField = ingameClass.getDeclaredField( "displaySubtitle" );
            this.subtitleField.setAccessible( true );
        } catch ( final NoSuchFieldException e ) {
            this.subtitleField = ingameClass.getDeclaredField( "field_175200_y" );
            this.subtitleField.setAccessible( true );
        }

        this.fieldsInitialised = true;
    }

    private void handleRaidDetected( final String aTitle, final String aSource ) {
        // Authorisation and the raid-alert setting are checked before anything is logged,
        // reported, played or sent.
        if ( !MCBToolsMod.isAuthorised() ) {
            return;
        }

        if ( !ConfigManager.getInstance().isRaidAlertsEnabled() ) {
            return;
        }

        final String minecraftUsername = PlayerStore.getInstance().getMinecraftUsername();
        final String factionName = PlayerStore.getInstance().getFactionName();
        final String serverIp = getCurrentServerIp();

        final String version = MCBToolsMod.VERSION;

        TitleRaidListener.LOGGER.debug( "[RAID DETECTED via {}]", aSource );
        TitleRaidListener.LOGGER.debug( "  Player: {}", minecraftUsername );
        TitleRaidListener.LOGGER.debug( "  Faction: {}", factionName.isEmpty() ? "(not set)" : factionName );
        TitleRaidListener.LOGGER.debug( "  {}: {}", aSource, aTitle );
        TitleRaidListener.LOGGER.debug( "  Server: {}", serverIp );
        TitleRaidListener.LOGGER.debug( "  Version: {}", version );

        // Gets the raw title, the mapped server name and the source label, here "title".
        ServerChatTracker.deferRaidReport( aTitle, serverIp, aSource );

        this.playAlertSound();
        forceFactionVerification( aSource, aTitle );
    }

    // After a raid alert, send /f info so the reply can verify the player's faction.
    // Skipped while a roster hide is active.
    private void forceFactionVerification( final String aSource, final String aTitle ) {
        if ( ChatState.isRosterHideActive() ) {
            return;
        }

        final Minecraft minecraft = Minecraft.func_71410_x();
        if ( minecraft.field_71439_g == null ) {
            return;
        }

        // All three marks and the noted command are set before the command goes out, since its
        // reply can only arrive after sending.
        ChatState.markRosterCommandSent();
        ChatState.markRaidVerification();
        ChatState.markOwnFactionVerification();

        ChatState.noteForcedCommand( "/f info" );
        minecraft.field_71439_g.func_71165_d( "/f info" );
        TitleRaidListener.LOGGER.debug( "Forced /f info after {} raid alert to verify faction", aSource );
    }

    private void playAlertSound() {
        if ( !ConfigManager.getInstance().isSoundEnabled() ) {
            return;
        }

        try {
            final Minecraft minecraft = Minecraft.func_71410_x();
            if ( minecraft.field_71439_g != null ) {
                // Plays the configured sound at volume 1.0 and pitch 1.0. The empty catch stops
                // any failure here from ending the tick or blocking the /f info that follows.
                minecraft.field_71439_g.func_85030_a( ConfigManager.getInstance().getSoundType(), 1.0f, 1.0f );
            }
        } catch ( final Exception ignored ) {
        }
    }

    private String getCurrentServerIp() {
        try {
            // Gives "localhost" when there is no current server data or on any exception.
            // Otherwise the address goes through RaidDetection.formatServerName, which returns the
            // value of the first mapping whose key occurs in the address, or the address
            // unchanged.
            if ( Minecraft.func_71410_x().func_147104_D() == null ) {
                return "localhost";
            }
            return RaidDetection.formatServerName( Minecraft.func_71410_x().func_147104_D().field_78845_b );
        } catch ( final Exception aEx ) {
            return "localhost";
        }
    }
}
