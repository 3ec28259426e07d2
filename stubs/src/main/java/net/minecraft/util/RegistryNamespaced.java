// Stand-in for Minecraft 1.8.9's RegistryNamespaced: name <-> object <-> numeric id, iterated in id order.
package net.minecraft.util;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class RegistryNamespaced<K, V> implements Iterable<V> {
    private final Map<K, V> byName = new LinkedHashMap<>();
    private final Map<V, K> names = new IdentityHashMap<>();
    private final Map<V, Integer> ids = new IdentityHashMap<>();
    private final Map<Integer, V> byId = new TreeMap<>();

    /** register(id, name, object) */
    public void func_177775_a(int id, K name, V value) {
        // Null names, null values and repeated names are not checked here, unlike Minecraft's
        // registry, which rejects a null name or value and logs a repeated name before replacing
        // it.
        byName.put(name, value);
        names.put(value, name);
        ids.put(value, id);
        byId.put(id, value);
    }

    public V func_82594_a(K name) { return byName.get(name); }

    public K func_177774_c(V value) { return names.get(value); }

    public Set<K> func_148742_b() { return Collections.unmodifiableSet(byName.keySet()); }

    public int func_148757_b(V value) { return ids.getOrDefault(value, -1); }

    public V func_148754_a(int id) { return byId.get(id); }

    @Override
    public Iterator<V> iterator() { return Collections.unmodifiableCollection(byId.values()).iterator(); }
}
