/*
 * Accumulates sale amounts and per-resource factory quantities in static state, parsed from text
 * lines between start and stop using patterns held by DetectionBundle. start resets every counter
 * and map and stamps the start time. stop only clears the active flag, so results stay readable
 * until the next start. Getters hand out copies of the maps.
 */
package com.melsalor.mcbtools.h;

import com.melsalor.mcbtools.d.DetectionBundle;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SalesTracker {
    private static final Logger LOGGER = LogManager.getLogger("MCBTools");

    private static boolean active = false;
    private static double total = 0.0;
    private static int count = 0;
    private static long startedAt = 0L;
    private static final Map<String, Long> resourceTotals = new LinkedHashMap<>();
    private static final Map<String, String> factories = new LinkedHashMap<>();

    public static boolean isActive() {
        return active;
    }

    public static int getCount() {
        return count;
    }

    public static double getTotal() {
        return total;
    }

    public static Map<String, Long> getResourceTotals() {
        return new LinkedHashMap<>(resourceTotals);
    }

    /** Factories seen during collection, keyed by two identity fields joined by a comma → name. */
    public static Map<String, String> getFactories() {
        return new LinkedHashMap<>(factories);
    }

    public static long getDurationMs() {
        // Keeps growing after stop, since stop records no end time.
        return System.currentTimeMillis() - startedAt;
    }

    public static void start() {
        active = true;
        total = 0.0;
        count = 0;
        resourceTotals.clear();
        factories.clear();
        startedAt = System.currentTimeMillis();
        LOGGER.debug("Sales collection started");
    }

    public static double stop() {
        active = false;
        return total;
    }

    public static void recordLine(String line) {
        if (!active || line == null) return;
        // A null pattern disables that part of matching. Each line is tested against both
        // patterns, so one line can add to the sale total and to the resource totals.
        Matcher m = DetectionBundle.saleP != null
                ? DetectionBundle.saleP.matcher(line)
                : null;
        if (m != null && m.find()) {
            try {
                // Commas are stripped before parsing, so "1,250.50" adds 1250.5; a value that
                // fails to parse is dropped without changing total or count.
                double sale = Double.parseDouble(m.group(1).replace(",", "").trim());
                total += sale;
                count++;
                LOGGER.debug("Collected sale: ${}", sale);
            } catch (Exception e) {
            }
        }

        Matcher fm = DetectionBundle.factoryP != null
                ? DetectionBundle.factoryP.matcher(line)
                : null;
        if (fm != null && fm.find()) {
            try {
                long qty = Long.parseLong(fm.group(1).replace(",", "").trim());
                String resource = fm.group(2).trim().toLowerCase();
                // Resource names are lowercased before summing, so quantities 64 for "Steel" and
                // 36 for "steel" give steel = 100.
                resourceTotals.merge(resource, qty, Long::sum);
                Matcher idm = DetectionBundle.FACTORY_IDENTITY_P.matcher(line);
                if (idm.find()) {
                    // putIfAbsent keeps the first name seen for each key built from groups 2 and
                    // 3.
                    factories.putIfAbsent(idm.group(2) + "," + idm.group(3), idm.group(1).trim());
                }
                LOGGER.debug("Collected factory resource: {} x{}", resource, qty);
            } catch (Exception e) {
            }
        }
    }
}
