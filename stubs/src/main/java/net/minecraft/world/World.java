// Stand-in for Minecraft 1.8.9's World: the loaded entities and a box query over them.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.Entity;
import net.minecraft.util.AxisAlignedBB;

public class World {
    public final List<Entity> field_72996_f = new ArrayList<>();

    /** entities of a class whose box meets the given box */
    public <T extends Entity> List<T> func_72872_a(Class<? extends T> type, AxisAlignedBB box) {
        List<T> out = new ArrayList<>();
        for (Entity e : field_72996_f) if (type.isInstance(e) && e.func_174813_aQ().func_72326_a(box)) out.add(type.cast(e));
        return out;
    }
}
