// Stand-in for launchwrapper's Launch: no transforming class loader in the console host.
package net.minecraft.launchwrapper;

public class Launch {
    public static LaunchClassLoader classLoader;
}
