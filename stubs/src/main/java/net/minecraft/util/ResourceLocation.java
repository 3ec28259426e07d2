// Stand-in for Minecraft 1.8.9's ResourceLocation: "domain:path", domain defaults to minecraft.
package net.minecraft.util;

public class ResourceLocation {
    private final String domain;
    private final String path;

    public ResourceLocation(String name) {
        int c = name.indexOf(':');
        // An empty prefix (":x") keeps an empty domain here, while the real class uses minecraft.
        domain = c < 0 ? "minecraft" : name.substring(0, c).toLowerCase();
        path = c < 0 ? name : name.substring(c + 1);
    }

    public String func_110623_a() { return path; }

    @Override
    public String toString() { return domain + ":" + path; }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation && toString().equals(o.toString());
    }

    @Override
    public int hashCode() { return toString().hashCode(); }
}
