package com.melsalor.mcbtools;

import java.lang.reflect.Field;
import java.util.Arrays;

import com.google.gson.Gson;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;

/** What the tests read or reset besides the host's output: the backend stand-in's stored data and the player's inventory. */
final class HostState {

    private HostState() {}

    static EntityPlayerSP player() {
        return Minecraft.func_71410_x().field_71439_g;
    }

    /** One field of what the backend stand-in stored (its private data object), as JSON. */
    static String stored(String field) {
        try {
            Field d = TestHost.backend.getClass().getDeclaredField("data");
            d.setAccessible(true);
            Object data = d.get(TestHost.backend);
            Field f = data.getClass().getDeclaredField(field);
            f.setAccessible(true);
            synchronized (TestHost.backend) {
                return new Gson().toJson(f.get(data));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Empties the player's inventory and cursor, so each test starts from its own items. */
    static void clearInventory() {
        Arrays.fill(player().field_71071_by.field_70462_a, null);
        player().field_71071_by.func_70437_b(null);
    }
}
