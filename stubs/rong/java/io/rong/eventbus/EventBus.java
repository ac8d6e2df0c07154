// Stand-in for the RongCloud IM kit's io.rong.eventbus: delivers each posted event on the main thread to
// the registered subscribers' public onEventMainThread(T) methods whose parameter accepts it.
package io.rong.eventbus;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBus {
    private static final EventBus DEFAULT = new EventBus();
    private final List<Object> subscribers = new CopyOnWriteArrayList<>();

    public static EventBus getDefault() { return DEFAULT; }
    public void register(Object subscriber) { if (!subscribers.contains(subscriber)) subscribers.add(subscriber); }
    public void unregister(Object subscriber) { subscribers.remove(subscriber); }

    public void post(Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) dispatch(event);
        else new Handler(Looper.getMainLooper()).post(() -> dispatch(event));
    }

    private void dispatch(Object event) {
        for (Object s : subscribers) {
            for (Method m : s.getClass().getMethods()) {
                Class<?>[] p = m.getParameterTypes();
                // Only methods named onEventMainThread are called. Methods named onEvent,
                // onEventBackgroundThread and onEventAsync, which the library also serves, receive
                // nothing here.
                if (!m.getName().equals("onEventMainThread") || p.length != 1 || !p[0].isInstance(event)) continue;
                try {
                    m.invoke(s, event);
                } catch (InvocationTargetException e) {
                    Log.e("EventBus", "subscriber " + s.getClass().getName() + " failed on " + event, e.getCause());
                } catch (IllegalAccessException e) {
                    Log.e("EventBus", "cannot call " + m, e);
                }
            }
        }
    }
}
