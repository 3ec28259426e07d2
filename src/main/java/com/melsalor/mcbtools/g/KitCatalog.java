/*
 * Keeps the active kit set as two maps keyed by lowercase name or alias: one maps to a list of
 * loadout rows, the other to the kit's display name. A static block fills separate built-in maps.
 * installServerKits either replaces the active maps with kits parsed from server data, or copies
 * the built-ins in when that data is absent or yields nothing. Lookups lowercase the query, so
 * matching ignores case.
 */
package com.melsalor.mcbtools.g;

import com.melsalor.mcbtools.j.f;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class KitCatalog {

    /**
     * Active kits start empty, so isKit and getKit find nothing until installServerKits runs. Both
     * maps are volatile and only ever replaced whole, so readers without the lock always see a
     * complete map.
     */
    private static volatile Map<String, List<Object[]>> KITS = new HashMap<>();
    private static volatile Map<String, String> DISPLAY = new HashMap<>();
    private static final Map<String, List<Object[]>> BUILTIN_KITS = new HashMap<>();
    private static final Map<String, String> BUILTIN_DISPLAY = new HashMap<>();

    /**
     * Shared rows for the assault kits; withGun puts a gun row in front of these same row arrays,
     * so every assault kit refers to them.
     */
    private static final Object[][] ASSAULT_LOADOUT = {
        {"Medkit", 1},
        {"Medkit", 1},
        {"Deployable Medic Bag", 1},
        {"Cooked Beef", 10},
        {"French GIGN Boots", 1},
        {"French GIGN Pants", 1},
        {"Spetsnaz Jacket", 1},
        {"Spetsnaz Helmet", 1},
        {"M16A4 Ammo", 4},
        {"M16A4 Ammo", 4},
    };

    static {
        addBuiltin(Arrays.asList("hk"),               withGun("HK416", ASSAULT_LOADOUT));
        addBuiltin(Arrays.asList("mtar"),             withGun("MTAR",  ASSAULT_LOADOUT));
        addBuiltin(Arrays.asList("aug"),              withGun("AUG",   ASSAULT_LOADOUT));
        addBuiltin(Arrays.asList("acr"),              withGun("ACR",   ASSAULT_LOADOUT));
        addBuiltin(Arrays.asList("m16"),              withGun("M16A4", ASSAULT_LOADOUT));

        // The first name is canonical, so the key jug maps to the same list as jugg and displays
        // as jugg.
        addBuiltin(Arrays.asList("jugg", "jug"), new Object[][]{
            {"Juggernaut Helmet (Green)", 1},
            {"Juggernaut Body Armor (Green)", 1},
            {"Spetsnaz Trousers", 1},
            {"French GIGN Boots", 1},
        });

        addBuiltin(Arrays.asList("defence", "defense"), new Object[][]{
            {"Spetsnaz Helmet", 1},
            {"Spetsnaz Jacket", 1},
            {"French GIGN Pants", 1},
            {"French GIGN Boots", 1},
            {"M60E4", 1},
            {"Concrete Block", 64},
            {"Concrete Block", 64},
            {"Iron Pickaxe", 1},
            {"Cooked Beef", 15},
            {"M60E4 Ammo", 2},
            {"M60E4 Ammo", 2},
            {"Medkit", 1},
            {"Medkit", 1},
            {"Deployable Medic Bag", 1},
            {"M67 Grenade", 4},
        });

        addBuiltin(Arrays.asList("jdefence", "jdefense"), new Object[][]{
            {"Juggernaut Helmet (Green)", 1},
            {"Juggernaut Body Armor (Green)", 1},
            {"Spetsnaz Trousers", 1},
            {"Spetsnaz Boots", 1},
            {"M60E4", 1},
            {"M60E4 Ammo", 2},
            {"M60E4 Ammo", 2},
            {"M60E4 Ammo", 2},
            {"Medkit", 1},
            {"Medkit", 1},
            {"Deployable Medic Bag", 1},
            {"Deployable Medic Bag", 1},
            {"Iron Pickaxe", 1},
            {"mcbblocks:blockSteel", 64},
            {"mcbblocks:blockSteel", 64},
            {"Cooked Beef", 16},
            {"GL1 Grenade Launcher", 1},
            {"Impact Grenade", 16},
        });

        // Rows are not fixed at two elements: this one carries a third value, and server rows keep
        // whatever length they arrive with.
        addBuiltin(Arrays.asList("npc"), new Object[][]{
            {"Diamond", 15},
            {"Juggernaut Helmet (Green)", 1},
            {"Juggernaut Body Armor (Green)", 1},
            {"Spetsnaz Trousers", 1},
            {"Spetsnaz Boots", 1},
            {"M60E4", 1},
            {"Spawn Survivor", 1, 35},
            {"M60E4 Ammo", 2},
            {"M60E4 Ammo", 2},
            {"M60E4 Ammo", 2},
            {"M60E4 Ammo", 2},
            {"M60E4 Ammo", 1},
        });
    }

    private KitCatalog() {}

    /**
     * Every alias is stored against the same list instance, and that list holds the loadout's row
     * arrays themselves rather than copies.
     */
    private static void addBuiltin(List<String> names, Object[][] loadout) {
        List<Object[]> list = new ArrayList<>();
        for (Object[] entry : loadout) list.add(entry);
        String canonical = names.get(0).toLowerCase();
        for (String name : names) {
            BUILTIN_KITS.put(name.toLowerCase(), list);
            BUILTIN_DISPLAY.put(name.toLowerCase(), canonical);
        }
    }

    /**
     * Builds complete new maps first and assigns them only at the end, so a partly rejected input
     * never leaves a half-filled active set. An entry is dropped when it is null, lacks a
     * non-blank string name, or yields no rows. If every entry is dropped, or the input is null or
     * empty, the built-ins are installed instead.
     */
    public static synchronized void installServerKits(List<Map<String, Object>> serverKits) {
        if (serverKits == null || serverKits.isEmpty()) {
            restoreBuiltin();
            return;
        }

        Map<String, List<Object[]>> newKits = new HashMap<>();
        Map<String, String> newDisplay = new HashMap<>();

        for (Map<String, Object> entry : serverKits) {
            if (entry == null) continue;
            Object rawName = entry.get(f.ak);
            if (!(rawName instanceof String)) continue;
            String kitName = ((String) rawName).trim().toLowerCase();
            if (kitName.isEmpty()) continue;

            List<Object[]> loadout = new ArrayList<>();
            Object rawLoadout = entry.get(f.ag);
            if (rawLoadout instanceof List) {
                // A row may be a List, copied element by element into an array, or an Object[],
                // used as is; empty lists and any other type are skipped.
                for (Object lineObj : (List<?>) rawLoadout) {
                    if (lineObj instanceof List) {
                        List<?> line = (List<?>) lineObj;
                        if (line.isEmpty()) continue;
                        Object[] tuple = new Object[line.size()];
                        for (int i = 0; i < line.size(); i++) tuple[i] = line.get(i);
                        loadout.add(tuple);
                    } else if (lineObj instanceof Object[]) {
                        loadout.add((Object[]) lineObj);
                    }
                }
            }
            if (loadout.isEmpty()) continue;

            List<String> names = new ArrayList<>();
            names.add(kitName);
            Object aliasesObj = entry.get(f.W);
            if (aliasesObj instanceof List) {
                for (Object alias : (List<?>) aliasesObj) {
                    if (alias != null) names.add(String.valueOf(alias).trim().toLowerCase());
                }
            }

            for (String n : names) {
                if (n.isEmpty()) continue;
                // A name used by several entries ends up pointing at the later entry, since put
                // overwrites.
                newKits.put(n, loadout);
                newDisplay.put(n, kitName);
            }
        }

        if (newKits.isEmpty()) {
            restoreBuiltin();
            return;
        }

        KITS = newKits;
        DISPLAY = newDisplay;
        KitManager.clearDefaultKitCaches();
    }

    private static void restoreBuiltin() {
        // Copies the maps, not the lists inside them, so active and built-in maps share the same
        // row lists.
        KITS = new HashMap<>(BUILTIN_KITS);
        DISPLAY = new HashMap<>(BUILTIN_DISPLAY);
        KitManager.clearDefaultKitCaches();
    }

    private static Object[][] withGun(String gun, Object[][] rest) {
        // Example: the ten assault rows become eleven, with {gun, 1} at index 0 and the shared
        // rows after it.
        Object[][] out = new Object[rest.length + 1][];
        out[0] = new Object[]{gun, 1};
        System.arraycopy(rest, 0, out, 1, rest.length);
        return out;
    }

    public static boolean isKit(String name) {
        return name != null && KITS.containsKey(name.toLowerCase());
    }

    public static List<Object[]> getKit(String name) {
        // Returns the stored list itself, or null for a null or unknown name.
        return name == null ? null : KITS.get(name.toLowerCase());
    }

    public static String names() {
        return String.join(", ", namesList());
    }

    public static List<String> namesList() {
        // The TreeSet sorts and drops duplicates, so keys jugg and jug yield jugg once; a key with
        // no display entry is listed under its own name.
        TreeSet<String> sorted = new TreeSet<>();
        for (String key : KITS.keySet()) {
            String display = DISPLAY.get(key);
            sorted.add(display != null ? display : key);
        }
        return new ArrayList<>(sorted);
    }
}
