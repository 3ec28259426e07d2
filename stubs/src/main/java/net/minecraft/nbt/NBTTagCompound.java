// Stand-in for Minecraft 1.8.9's NBTTagCompound: a map of strings, ints and nested compounds.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public class NBTTagCompound {
    private final Map<String, Object> tags = new LinkedHashMap<>();

    public void func_74778_a(String key, String value) { tags.put(key, value); }

    public boolean func_74764_b(String key) { return tags.containsKey(key); }

    public NBTTagCompound func_74775_l(String key) {
        Object o = tags.get(key);
        return o instanceof NBTTagCompound ? (NBTTagCompound) o : new NBTTagCompound();
    }

    /**
     * A missing or non-Integer value gives 0. Minecraft's getInteger also reads byte, short and
     * other numeric tags.
     */
    public int func_74762_e(String key) {
        Object o = tags.get(key);
        return o instanceof Integer ? (Integer) o : 0;
    }

    /** copy */
    public NBTTagCompound func_74737_b() {
        NBTTagCompound c = new NBTTagCompound();
        tags.forEach((k, v) -> c.tags.put(k, v instanceof NBTTagCompound ? ((NBTTagCompound) v).func_74737_b() : v));
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NBTTagCompound && tags.equals(((NBTTagCompound) o).tags);
    }

    @Override
    public int hashCode() { return tags.hashCode(); }
}
