/*
 * Keeps the crate cost and three feature switches as volatile statics. apply() overwrites them
 * from a loosely typed map, and the getters expose them to the rest of the mod. Defaults are chest
 * sort and block craft off, crate spinner on, and a cost of 2000.
 */
package com.melsalor.mcbtools.f;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FeatureFlags {

    private static final Logger LOGGER = LogManager.getLogger("MCBTools");

    private static volatile boolean chestSort = false;
    private static volatile boolean blockCraft = false;
    private static volatile boolean crateSpinner = true;
    private static volatile int crateCost = 2000;

    public static boolean chestSort() {
        return chestSort;
    }

    public static boolean blockCraft() {
        return blockCraft;
    }

    public static boolean crateSpinner() {
        return crateSpinner;
    }

    public static int crateCost() {
        return crateCost;
    }

    /**
     * The cost is parsed from the string form of the value, so a missing key or a non-numeric
     * value keeps the previous cost. Any result below 1 falls back to 2000.
     */
    public static void apply(Map<String, Object> bundle) {
        try {
            crateCost = Integer.parseInt(String.valueOf(
                    bundle.get("crateCost")));
        } catch (Exception e) {
        }
        if (crateCost < 1) {
            crateCost = 2000;
        }
        // Without a features map the current switches are kept. The log level only shows whether
        // they still equal the defaults: info if so, warn otherwise.
        Object f = bundle.get("features");
        if (!(f instanceof Map)) {
            if (!chestSort && !blockCraft && crateSpinner) {
                LOGGER.info("Feature flags NOT present in bundle"
                        + " (features off)");
            } else {
                LOGGER.warn("Feature flags NOT present in bundle"
                        + " - keeping previous flags");
            }
            return;
        }
        Map<?, ?> map = (Map<?, ?>) f;
        // A switch is true only when the string form of its value is 'true', ignoring case. A
        // missing key therefore turns that switch off, including crateSpinner, whose default is
        // on.
        chestSort = Boolean.parseBoolean(String.valueOf(
                map.get("chestSort")));
        blockCraft = Boolean.parseBoolean(String.valueOf(
                map.get("blockCraft")));
        crateSpinner = Boolean.parseBoolean(String.valueOf(
                map.get("crateSpinner")));
        LOGGER.info("Feature flags applied: chestSort={} blockCraft={}"
                + " crateSpinner={} crateCost={}",
                chestSort, blockCraft, crateSpinner, crateCost);
    }
}
