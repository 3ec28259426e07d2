package com.melsalor.mcbtools.j;

import com.melsalor.mcbtools.MCBToolsMod;

import java.security.CodeSource;

/**
 * Periodic integrity check of the mod's own code.
 */
public class d {
    private static final String[] CORE = { "com.melsalor.mcbtools.a.a", "com.melsalor.mcbtools.h.PlayerStore",
            "com.melsalor.mcbtools.c.ConfigManager" };

    /** True when the check fails: a core class is missing or was loaded from another code source. */
    public static boolean c() {
        CodeSource home = MCBToolsMod.class.getProtectionDomain().getCodeSource();
        for (String name : CORE) {
            try {
                CodeSource src = Class.forName(name).getProtectionDomain().getCodeSource();
                if (home == null ? src != null : src == null || !home.getLocation().equals(src.getLocation())) {
                    return true;
                }
            } catch (Throwable t) {
                return true;
            }
        }
        return false;
    }
}
