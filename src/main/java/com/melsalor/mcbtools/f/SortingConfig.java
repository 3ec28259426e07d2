package com.melsalor.mcbtools.f;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds everything in the "sorting" section of the bundle: the item lists the sorter works
 * from (guns, armour tiers, ammo) plus the helpers that classify a display name.
 *
 * Display names are compared after stripping MC colour codes, collapsing whitespace, and
 * lowercasing.
 */
public class SortingConfig {
    private static final Logger LOGGER = LogManager.getLogger("MCBTools");

    /**
     * A section sign followed by one colour (0-9, a-f) or format (k-o, r) code character.
     */
    private static final Pattern COLOUR = Pattern.compile("\u00A7[0-9a-fk-or]");
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");

    // ---- Parsed config (replaced wholesale on apply) --------------------------------------------
    private static final List<String> guns = new ArrayList<String>();
    private static final List<String> primaryGuns = new ArrayList<String>();
    private static final List<String> secondaryGuns = new ArrayList<String>();
    /** Primary-gun contest priority: earlier index = stronger. */
    private static final List<String> primaryOrder = new ArrayList<String>();
    private static final List<ArmourTier> armourTiers = new ArrayList<ArmourTier>();
    /** gun display name -> the ammo item names that fit it, in config order. */
    private static final Map<String, List<String>> gunAmmo = new HashMap<String, List<String>>();
    /** Flat lowercase list of every ammo name across all gun->ammo maps. */
    private static final List<String> allAmmo = new ArrayList<String>();
    /** Ammo contest priority: earlier index = stronger; built-in fallbacks apply when not listed. */
    private static final List<String> ammoPriority = new ArrayList<String>();
    private static String medKit = "medical kit";
    private static String medBag = "medic bag";
    private static int foodPerBlock = 16;
    private static boolean ammoFullStack = true;
    /**
     * False until an apply carries a sorting section. Most queries answer false, -1 or empty until
     * then.
     */
    private static boolean loaded = false;

    /** Tier entry: {@code tier} rank name + the item families in it. */
    private static final class ArmourTier {
        String name;
        final List<String> items = new ArrayList<String>();
    }

    /** Whether a bundle carrying a sorting config has been applied ("sorting" present). */
    public static synchronized boolean loaded() { return loaded; }

    /**
     * Replace all sorting data from a bundle payload. {@code sorting} may be a STRING holding a
     * JSON object, which is unpacked here, or a {@code Map}. Absent / unparsable keeps the
     * previous config.
     */
    @SuppressWarnings("unchecked")
    public static synchronized void apply(Map<String, Object> bundle) {
        // Both accepted forms must end up as a Map. An empty string or JSON that fails to parse
        // keeps the previous data.
        Object raw = bundle.get("sorting");
        if (raw instanceof String) {
            String s = (String) raw;
            if (!s.isEmpty()) {
                try {
                    raw = new Gson().fromJson(s, new TypeToken<Map<String, Object>>() {}.getType());
                } catch (Exception parseFailed) {
                    // leave raw as the string; the instanceof check below reports the mismatch
                }
            }
        }
        if (!(raw instanceof Map)) {
            // No new sorting data - keep the previous config (never nuke it because a bundle
            // omitted the key).
            if (loaded) LOGGER.warn("Sorting config NOT present in bundle - keeping previous config");
            else LOGGER.info("Sorting config NOT present in bundle");
            return;
        }

        // A bundle DID carry sorting - adopt it wholesale (a partial merge would leave the previous
        // item lists resident).
        guns.clear(); primaryGuns.clear(); secondaryGuns.clear(); primaryOrder.clear();
        armourTiers.clear(); gunAmmo.clear(); allAmmo.clear(); ammoPriority.clear();
        // loaded stays false until the whole section is read. If anything below throws, queries
        // act as unloaded instead of using half-filled lists.
        loaded = false;
        Map<String, Object> s = (Map<String, Object>) raw;

        Object g = s.get("guns");
        if (g instanceof List) for (Object o : (List<Object>) g) if (o instanceof String) guns.add(norm((String) o));
        g = s.get("primaryGuns");
        if (g instanceof List) for (Object o : (List<Object>) g) if (o instanceof String) primaryGuns.add(norm((String) o));
        g = s.get("secondaryGuns");
        if (g instanceof List) for (Object o : (List<Object>) g) if (o instanceof String) secondaryGuns.add(norm((String) o));
        g = s.get("primaryOrder");
        if (g instanceof List) for (Object o : (List<Object>) g) if (o instanceof String) primaryOrder.add(norm((String) o));

        // These four settings are not reset above. Keys missing from this bundle keep the earlier
        // or default value.
        if (s.containsKey("medKit")) medKit = norm(String.valueOf(s.get("medKit")));
        if (s.containsKey("medBag")) medBag = norm(String.valueOf(s.get("medBag")));
        if (s.containsKey("foodPerBlock")) {
            // Gson reads JSON numbers as Double, so 16 arrives as 16.0. It is parsed as a double
            // and truncated: 16.9 becomes 16. An unparsable value keeps the old number.
            try { foodPerBlock = (int) Double.parseDouble(String.valueOf(s.get("foodPerBlock"))); }
            catch (Exception ignored) { }
        }
        // Anything other than "true" in any case reads as false.
        if (s.containsKey("ammoFullStack")) ammoFullStack = Boolean.parseBoolean(String.valueOf(s.get("ammoFullStack")));

        Object at = s.get("armourTiers");
        if (at instanceof List) {
            for (Object tierObj : (List<Object>) at) {
                if (!(tierObj instanceof Map)) continue;
                Map<String, Object> m = (Map<String, Object>) tierObj;
                ArmourTier t = new ArmourTier();
                // A tier without a "tier" key gets the name "null".
                t.name = String.valueOf(m.get("tier"));
                Object items = m.get("items");
                if (items instanceof List) for (Object o : (List<Object>) items) if (o instanceof String) t.items.add(norm((String) o));
                // List order is the rank that armourTier returns, starting at 0.
                armourTiers.add(t);
            }
        }

        Object ga = s.get("gunAmmo");
        if (ga instanceof Map) {
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>) ga).entrySet()) {
                // Keys are normalised so ammoFor matches regardless of colour codes and case. A
                // key that repeats after normalising replaces the earlier list, but its ammo stays
                // in allAmmo.
                String gun = norm(String.valueOf(e.getKey()));
                List<String> ammo = new ArrayList<String>();
                if (e.getValue() instanceof List) {
                    for (Object o : (List<Object>) e.getValue()) {
                        if (o instanceof String) {
                            String n = norm((String) o);
                            ammo.add(n);
                            // allAmmo keeps first-seen order with no duplicates.
                            if (!allAmmo.contains(n)) allAmmo.add(n);
                        }
                    }
                }
                gunAmmo.put(gun, ammo);
            }
        }

        Object ap = s.get("ammoPriority");
        if (ap instanceof List) for (Object o : (List<Object>) ap) if (o instanceof String) ammoPriority.add(norm((String) o));

        loaded = true;
        LOGGER.info("Sorting config loaded: guns={} primary={} tiers={} ammoMaps={}",
            guns.size(), primaryGuns.size(), armourTiers.size(), gunAmmo.size());
    }

    // ---- Classification queries ---------------------------------

    /** Is {@code displayName} one of the managed guns? False before any config is loaded. */
    public static synchronized boolean isGun(String displayName) {
        if (!loaded) return false;
        return guns.contains(norm(displayName));
    }

    /** Is {@code displayName} a managed primary gun? */
    public static synchronized boolean isPrimary(String displayName) {
        if (!loaded) return false;
        return primaryGuns.contains(norm(displayName));
    }

    /** Is {@code displayName} a managed secondary gun? */
    public static synchronized boolean isSecondary(String displayName) {
        if (!loaded) return false;
        return secondaryGuns.contains(norm(displayName));
    }

    /** Is {@code displayName} one of the managed ammo types? */
    public static synchronized boolean isAmmo(String displayName) {
        if (!loaded) return false;
        return allAmmo.contains(norm(displayName));
    }

    /** Is {@code displayName} the medical kit (config name, or a sensible fallback family match)? */
    public static synchronized boolean isMedKit(String displayName) {
        // The substring fallbacks apply even before any config is loaded. Only the exact config
        // name needs loaded.
        String n = norm(displayName);
        if (loaded && medKit.equals(n)) return true;
        return n.contains("medkit") || n.contains("medical kit") || n.contains("med kit") || n.contains("first aid");
    }

    /** Is {@code displayName} the medic bag (config name, or a sensible fallback match)? */
    public static synchronized boolean isMedBag(String displayName) {
        String n = norm(displayName);
        if (loaded && medBag.equals(n)) return true;
        return n.contains("medbag") || n.contains("medic bag") || n.contains("med bag");
    }

    /** Should ammo be sorted in full stacks? True until/unless the bundle says otherwise. */
    public static synchronized boolean ammoFullStack() { return ammoFullStack; }

    /**
     * 0-based armour tier for a display name, or -1 if it isn't a managed armour item.
     * Exact item-family match first, then a contains-match on the tier name.
     */
    public static synchronized int armourTier(String displayName) {
        if (!loaded) return -1;
        String n = norm(displayName);
        for (int i = 0; i < armourTiers.size(); i++) {
            if (armourTiers.get(i).items.contains(n)) return i;
        }
        // The name fallback runs only after no tier lists the item exactly, so an exact match in a
        // later tier beats a name match in an earlier one.
        for (int i = 0; i < armourTiers.size(); i++) {
            String tn = norm(armourTiers.get(i).name);
            if (!tn.isEmpty() && n.contains(tn)) return i;
        }
        return -1;
    }

    /** Is {@code displayName} any managed armour tier? */
    public static synchronized boolean isArmour(String displayName) {
        return armourTier(displayName) >= 0;
    }

    /** Ammo item names that fit {@code gunName}, in config order (empty if unknown gun). */
    public static synchronized List<String> ammoFor(String gunName) {
        if (!loaded) return new ArrayList<String>();
        List<String> ammo = gunAmmo.get(norm(gunName));
        // Returns the stored list itself, so a change by the caller would show in later lookups
        // until the next apply.
        return ammo != null ? ammo : new ArrayList<String>();
    }

    /** Food items per food block (from the server config). */
    public static synchronized int foodPerBlock() { return foodPerBlock; }

    /** Number of armour tiers loaded. */
    public static synchronized int tierCount() { return armourTiers.size(); }

    /**
     * Primary-gun contest priority: lower = stronger. Index in the configured order, or
     * {@link Integer#MAX_VALUE} when the gun isn't listed.
     */
    public static synchronized int gunPriority(String gunName) {
        // Not gated on loaded. With an empty order every gun ranks Integer.MAX_VALUE, the weakest.
        String g = norm(gunName);
        for (int i = 0; i < primaryOrder.size(); i++) {
            if (primaryOrder.get(i).equals(g)) return i;
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Ammo contest priority: lower = stronger. Falls back to the built-in family rank when the item
     * isn't config-listed - AUG-family (-2) > M16A4-family (-1) > everything else (1000).
     */
    public static synchronized int ammoPriority(String ammoName) {
        // Listed items rank from 0, so the -2 and -1 fallbacks outrank every listed item. "aug" is
        // checked first, so a name containing both families gets -2. Example: unlisted "AUG mag"
        // gives -2 and beats config index 0.
        String n = norm(ammoName);
        for (int i = 0; i < ammoPriority.size(); i++) {
            if (ammoPriority.get(i).equals(n)) return i;
        }
        if (n.contains("aug")) return -2;
        if (n.contains("m16a4")) return -1;
        return 1000;
    }

    /** Lowercase, colour-stripped, whitespace-collapsed form used for name matching. */
    public static String norm(String s) {
        // Example: "§cFoo   Bar " becomes "foo bar". null becomes "".
        if (s == null) return "";
        String out = COLOUR.matcher(s).replaceAll("");
        out = WHITESPACE.matcher(out).replaceAll(" ").trim();
        return out.toLowerCase();
    }
}
