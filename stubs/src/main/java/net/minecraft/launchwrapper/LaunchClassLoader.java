// Stand-in for launchwrapper's LaunchClassLoader: only the exclusion call the mod makes.
package net.minecraft.launchwrapper;

import java.net.URL;
import java.net.URLClassLoader;

public class LaunchClassLoader extends URLClassLoader {
    public LaunchClassLoader(URL[] sources) {
        super(sources, LaunchClassLoader.class.getClassLoader());
    }

    public void addTransformerExclusion(String prefix) {}
}
