// Stand-in server for this project: plug-in registry and event dispatch.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/** Knows the loaded plug-ins and calls their @EventHandler methods. */
public final class StandInPluginManager implements PluginManager {

    // Events with a handler list of their own in the server: handlers of their parent types do not get them.
    private static final Set<String> OWN_HANDLER_LISTS = Set.of(
            "org.bukkit.event.player.PlayerTeleportEvent",
            "org.bukkit.event.player.PlayerPortalEvent");

    private record Registration(Plugin plugin, Listener listener, Method method, Class<?> type,
                                EventPriority priority, boolean ignoreCancelled) {
    }

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    public synchronized void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    @Override
    public synchronized Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public synchronized Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Registration also succeeds for a disabled plug-in; Bukkit throws
        // IllegalPluginAccessException in that case.
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        List<Method> sorted = new ArrayList<>(methods);
        sorted.sort(Comparator.comparing(Method::getName));
        for (Method method : sorted) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                Out.line("[LOG] SEVERE " + plugin.getName() + " has an invalid @EventHandler: " + method);
                continue;
            }
            method.setAccessible(true);
            registrations.add(new Registration(plugin, listener, method, method.getParameterTypes()[0],
                    handler.priority(), handler.ignoreCancelled()));
        }
    }

    /** Removes every handler of the plug-in (on disable). */
    public void unregisterAll(Plugin plugin) {
        registrations.removeIf(registration -> registration.plugin() == plugin);
    }

    /** Calls the handlers for the event in priority order, LOWEST to MONITOR. */
    public void callEvent(Event event) {
        // No thread check is made; Bukkit throws IllegalStateException when a synchronous event is
        // called off the main thread.
        List<Registration> targets = new ArrayList<>();
        for (Registration registration : registrations) {
            if (receives(registration.type(), event.getClass())) targets.add(registration);
        }
        targets.sort(Comparator.comparing(Registration::priority));
        for (Registration registration : targets) {
            if (!registration.plugin().isEnabled()) continue;
            if (registration.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) continue;
            try {
                registration.method().invoke(registration.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException exception) {
                Throwable cause = exception instanceof InvocationTargetException target ? target.getCause() : exception;
                Out.line("[LOG] SEVERE Could not pass event " + event.getClass().getSimpleName() + " to "
                        + registration.plugin().getName());
                logStack("SEVERE", cause);
            }
        }
    }

    private static boolean receives(Class<?> handlerType, Class<?> eventType) {
        if (!handlerType.isAssignableFrom(eventType)) return false;
        for (Class<?> type = eventType; type != null && type != handlerType; type = type.getSuperclass()) {
            if (OWN_HANDLER_LISTS.contains(type.getName())) return false;
        }
        return true;
    }

    /** Logs a throwable like a server does: the throwable and the first lines of its stack trace and causes. */
    public static void logStack(String level, Throwable throwable) {
        String prefix = "";
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            Out.line("[LOG] " + level + " " + prefix + current);
            int shown = 0;
            for (StackTraceElement frame : current.getStackTrace()) {
                if (shown == (prefix.isEmpty() ? 5 : 3)) break;
                if (frame.getClassName().contains(".reflect.")) continue;
                Out.line("[LOG] " + level + "     at " + frame);
                shown++;
            }
            prefix = "Caused by: ";
            if (current.getCause() == current) break;
        }
    }
}
