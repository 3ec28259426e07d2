// Stand-in for Forge's EventBus: reflective @SubscribeEvent listeners, called in registration order; a cancelled event stops there.
package net.minecraftforge.fml.common.eventhandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;

public class EventBus {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private static final class Listener {
        final Object owner;
        final Method method;
        final Class<?> type;

        Listener(Object owner, Method method) {
            this.owner = owner;
            this.method = method;
            this.type = method.getParameterTypes()[0];
        }
    }

    public void register(Object target) {
        for (Listener l : listeners) if (l.owner == target) return;
        for (Method m : target.getClass().getMethods()) {
            // Methods with mismatched signatures are skipped here, while the real bus throws for
            // them.
            if (m.isAnnotationPresent(SubscribeEvent.class) && m.getParameterCount() == 1
                    && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                m.setAccessible(true);
                listeners.add(new Listener(target, m));
            }
        }
    }

    public void unregister(Object target) {
        listeners.removeIf(l -> l.owner == target);
    }

    /** Delivers the event (to a snapshot of the listeners); returns whether it ended up cancelled. */
    public boolean post(Event event) {
        for (Listener l : listeners) {
            // The real bus still calls the listeners that accept cancelled events.
            if (event.isCanceled()) break;
            if (!l.type.isInstance(event)) continue;
            try {
                l.method.invoke(l.owner, event);
            } catch (InvocationTargetException e) {
                // The failure is only logged and the rest still run, while the real bus rethrows
                // listener failures from post.
                LogManager.getLogger("EventBus").error("Listener {} failed on {}", l.method, event.getClass().getSimpleName(), e.getCause());
            } catch (IllegalAccessException e) {
                LogManager.getLogger("EventBus").error("Listener {} not accessible", l.method, e);
            }
        }
        return event.isCanceled();
    }
}
