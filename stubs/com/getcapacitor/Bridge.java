// Stand-in for the Capacitor bridge (com.getcapacitor): the host side that the web layer talks to.
// It calls a plugin's @PluginMethod by plugin name and method name, hands notifyListeners events to
// the listeners added for them, and routes permission answers and activity results to the
// plugin's callback methods with the call that asked.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Bridge {
    /** Receives the events a plugin sends with notifyListeners, on the thread that sends them. */
    public interface Listener {
        void onEvent(JSObject data);
    }

    private static final class Pending {
        final Plugin plugin;
        final PluginCall call;
        final String callbackName;

        Pending(Plugin plugin, PluginCall call, String callbackName) {
            this.plugin = plugin;
            this.call = call;
            this.callbackName = callbackName;
        }
    }

    private final Activity activity;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, List<Listener>> listeners = new HashMap<>();
    private final Map<Integer, Pending> pending = new HashMap<>();
    private int nextRequestCode = 1;

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        for (Class<? extends Plugin> cls : pluginClasses) {
            try {
                Plugin plugin = cls.getDeclaredConstructor().newInstance();
                plugin.setBridge(this);
                plugins.put(cls.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not create plugin " + cls.getName(), e);
            }
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public Plugin getPlugin(String pluginName) {
        return plugins.get(pluginName);
    }

    /** Calls the plugin method on this thread; its answer reaches the call's Answer. */
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        // Unlike Capacitor, which queues plugin methods to its own background handler thread, this
        // stub has the method run before callPluginMethod returns.
        Plugin plugin = plugins.get(pluginName);
        Method method = plugin == null ? null : find(plugin, methodName, PluginMethod.class);
        if (method == null) {
            call.reject("\"" + pluginName + "." + methodName + "()\" is not implemented on android");
            return;
        }
        invoke(plugin, method, call);
    }

    public void addListener(String pluginName, String eventName, Listener listener) {
        synchronized (listeners) {
            listeners.computeIfAbsent(pluginName + "." + eventName, k -> new CopyOnWriteArrayList<>()).add(listener);
        }
    }

    void notifyListeners(Plugin plugin, String eventName, JSObject data) {
        String name = plugin.getClass().getAnnotation(CapacitorPlugin.class).name();
        List<Listener> list;
        synchronized (listeners) {
            list = listeners.get(name + "." + eventName);
        }
        if (list != null) for (Listener l : list) l.onEvent(data);
    }

    void requestPermissions(Plugin plugin, String[] permissions, PluginCall call, String callbackName) {
        activity.requestPermissions(permissions, park(plugin, call, callbackName));
    }

    void startActivityForResult(Plugin plugin, PluginCall call, Intent intent, String callbackName) {
        activity.startActivityForResult(intent, park(plugin, call, callbackName));
    }

    private synchronized int park(Plugin plugin, PluginCall call, String callbackName) {
        int code = nextRequestCode++;
        pending.put(code, new Pending(plugin, call, callbackName));
        return code;
    }

    private synchronized Pending unpark(int requestCode) {
        return pending.remove(requestCode);
    }

    void onRequestPermissionsResult(int requestCode) {
        Pending p = unpark(requestCode);
        if (p == null) return;
        Method m = find(p.plugin, p.callbackName, PermissionCallback.class);
        if (m != null) invoke(p.plugin, m, p.call);
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        Pending p = unpark(requestCode);
        if (p == null) return;
        Method m = find(p.plugin, p.callbackName, ActivityCallback.class);
        if (m != null) invoke(p.plugin, m, p.call, new ActivityResult(resultCode, data));
    }

    private static Method find(Plugin plugin, String name, Class<? extends Annotation> marker) {
        for (Class<?> c = plugin.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.isAnnotationPresent(marker)) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        return null;
    }

    private static void invoke(Plugin plugin, Method method, PluginCall call, Object... more) {
        Object[] args = new Object[1 + more.length];
        args[0] = call;
        System.arraycopy(more, 0, args, 1, more.length);
        try {
            method.invoke(plugin, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (call == null) throw new IllegalStateException(cause);
            call.reject(cause.getMessage() != null ? cause.getMessage() : cause.toString());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
