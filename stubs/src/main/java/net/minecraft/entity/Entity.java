// Stand-in for Minecraft 1.8.9's Entity: position, rotation, chunk, age and world of an entity.
package net.minecraft.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.command.ICommandSender;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.World;

public abstract class Entity implements ICommandSender {
    public World field_70170_p;
    public double field_70165_t, field_70163_u, field_70161_v;
    public double field_70142_S, field_70137_T, field_70136_U;
    public float field_70177_z, field_70125_A;
    public int field_70176_ah, field_70164_aj;
    public int field_70173_aa;
    protected float width = 0.6F, height = 1.8F;

    protected Entity(World world) {
        field_70170_p = world;
    }

    /** setPosition: also the chunk coordinates and the last-tick position */
    public void func_70107_b(double x, double y, double z) {
        // Unlike Minecraft, which sets the position and bounding box, this stub also sets the
        // last-tick copies and the chunk coordinates.
        field_70165_t = field_70142_S = x;
        field_70163_u = field_70137_T = y;
        field_70161_v = field_70136_U = z;
        field_70176_ah = (int) Math.floor(x / 16.0);
        field_70164_aj = (int) Math.floor(z / 16.0);
    }

    /** onUpdate, once per tick */
    public void func_70071_h_() {
        field_70142_S = field_70165_t;
        field_70137_T = field_70163_u;
        field_70136_U = field_70161_v;
        field_70173_aa++;
    }

    public float func_70047_e() { return height * 0.85F; }

    public String func_70005_c_() { return getClass().getSimpleName(); }

    public AxisAlignedBB func_174813_aQ() {
        return new AxisAlignedBB(field_70165_t - width / 2, field_70163_u, field_70161_v - width / 2,
                field_70165_t + width / 2, field_70163_u + height, field_70161_v + width / 2);
    }

    @Override
    public void func_145747_a(IChatComponent message) {}

    /** playSound(name, volume, pitch) */
    public void func_85030_a(String name, float volume, float pitch) {
        // Volume, pitch and position are ignored in this stub; only the name reaches the sound
        // handler.
        Minecraft.func_71410_x().func_147118_V().play(name);
    }
}
