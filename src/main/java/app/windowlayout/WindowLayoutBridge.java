/*
 * Registers a window layout info listener on any window manager object by reflection, so no
 * compile-time dependency on its type is needed. A LayoutListenerProxy built from the dispatcher
 * and config becomes the invocation handler of a dynamic Consumer proxy. The add and remove
 * methods are found by name on the runtime class of wm. The remove Method and the same proxy
 * instance go into a LayoutListenerHandle for later unregistration, and any failure propagates as
 * the original throwable.
 */
package app.windowlayout;

import android.app.Activity;

import listener.LayoutListenerProxy;
import listener.LayoutListenerHandle;

import layout.LayoutConfig;

import runtime.LayoutDispatcher;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Reflective bridge for registering window layout info listeners through a
 * proxied {@code java.util.function.Consumer}.
 */
public final class WindowLayoutBridge {
    public final ClassLoader classLoader;

    public WindowLayoutBridge(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /** Registers a proxied Consumer as window layout info listener and returns a handle for its removal. */
    public LayoutListenerHandle registerWindowLayoutListener(
            Object wm,
            LayoutDispatcher dispatcher,
            Activity activity,
            LayoutConfig layoutConfig
    ) {
        try {
            LayoutListenerProxy handler = new LayoutListenerProxy(dispatcher, layoutConfig);
            Class consumerClass = classLoader.loadClass("java.util.function.Consumer");
            // The proxy and the Consumer interface both come from classLoader, so the proxy's type
            // matches the parameter type the add and remove lookups ask for.
            Object listener = Proxy.newProxyInstance(classLoader, new Class[]{consumerClass}, handler);
            Class wmClass = wm.getClass();
            Class addConsumerClass = classLoader.loadClass("java.util.function.Consumer");
            // getMethod needs a public method whose parameter types are exactly Activity and this
            // Consumer class; otherwise NoSuchMethodException is thrown and rethrown below.
            wmClass.getMethod("addWindowLayoutInfoListener", Activity.class, addConsumerClass)
                    .invoke(wm, activity, listener);
            Class removeConsumerClass = classLoader.loadClass("java.util.function.Consumer");
            Method removeMethod = wm.getClass().getMethod("removeWindowLayoutInfoListener", removeConsumerClass);
            // The handle keeps the very proxy object that was added, since removal has to pass
            // that same instance back to the window manager.
            return new LayoutListenerHandle(removeMethod, wm, listener);
        } catch (Throwable thrown) {
            // sneakyThrow always throws, so this throw is never reached and only satisfies the
            // compiler's need for a return or throw.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked reflection exceptions unchanged without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
