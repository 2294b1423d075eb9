// Stand-in for Capacitor's Android runtime (see README): the host's part. It creates and loads
// the registered plugins, forwards the activity's life to them, routes the web UI's calls to
// their @PluginMethod methods and delivers their events to the listeners the UI registered.
package com.getcapacitor;

import android.os.Bundle;

import androidx.activity.ComponentActivity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class BridgeActivity extends ComponentActivity {

    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No WebView is created and no web UI is loaded here, unlike Capacitor's BridgeActivity.
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.activity = this;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
                plugin.load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** Runs the @PluginMethod of that name with these options; the returned call holds the answer. */
    public PluginCall call(String pluginName, String methodName, JSObject options) {
        PluginCall call = new PluginCall(options);
        Plugin plugin = plugins.get(pluginName);
        try {
            Method method = plugin == null ? null : plugin.getClass().getMethod(methodName, PluginCall.class);
            if (method == null || !method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException();
            // The method runs synchronously on the caller's thread and has resolved or rejected by
            // the time call returns, whereas Capacitor queues plugin calls to its own plugin
            // thread and answers the web UI later.
            method.invoke(plugin, call);
        } catch (NoSuchMethodException e) {
            call.reject(pluginName + "." + methodName + " is not implemented");
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return call;
    }

    public void addListener(String pluginName, String eventName, Consumer<JSObject> listener) {
        listeners.computeIfAbsent(pluginName + "." + eventName, k -> new ArrayList<>()).add(listener);
    }

    void deliver(Plugin plugin, String eventName, JSObject data) {
        String name = plugin.getClass().getAnnotation(CapacitorPlugin.class).name();
        for (Consumer<JSObject> listener : listeners.getOrDefault(name + "." + eventName, List.of())) {
            listener.accept(data);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (Plugin plugin : plugins.values()) plugin.handleOnStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (Plugin plugin : plugins.values()) plugin.handleOnResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (Plugin plugin : plugins.values()) plugin.handleOnPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (Plugin plugin : plugins.values()) plugin.handleOnStop();
    }

    @Override
    protected void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
        super.onDestroy();
    }
}
