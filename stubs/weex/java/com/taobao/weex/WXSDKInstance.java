// Stand-in for the Weex SDK's WXSDKInstance: one page. It renders a page file into a root view (a FrameLayout showing
// the file's text) and tells the render listener; it keeps one module object per module name and dispatches
// @JSMethod calls to it by reflection; it creates components by tag. Test hooks (acting as the page): callModule,
// createComponent, getFiredEvents and the static setOnEventListener, which see fireGlobalEventCallback and fireEvent.
package com.taobao.weex;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.taobao.weex.adapter.IWXHttpAdapter;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.common.WXRenderStrategy;
import com.taobao.weex.common.WXRequest;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * No JS ever runs, so modules and components come into being only through callModule and
 * createComponent, never from the page; the event listener is static, so one listener sees the
 * events of every instance.
 */
public class WXSDKInstance {
    public static final String BUNDLE_URL = "bundleUrl";

    /** An event the page would receive: a global event (component null) or a component's event. */
    public static class FiredEvent {
        public final WXComponent<?> component;
        public final String type;
        public final Map<String, Object> data;

        FiredEvent(WXComponent<?> component, String type, Map<String, Object> data) {
            this.component = component;
            this.type = type;
            this.data = data;
        }
    }

    public interface OnEventListener {
        void onEvent(WXSDKInstance instance, FiredEvent event);
    }

    private static OnEventListener eventListener;
    private final Context mContext;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, WXModule> modules = new HashMap<>();
    private final List<WXComponent<?>> components = new ArrayList<>();
    private final List<FiredEvent> firedEvents = new CopyOnWriteArrayList<>(); // events come from any thread
    private IWXRenderListener renderListener;
    private WXVContainer<FrameLayout> root;
    private String pageName;
    private String bundleUrl;
    private boolean destroyed;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public static void setOnEventListener(OnEventListener listener) {
        eventListener = listener;
    }

    public Context getContext() {
        return mContext;
    }

    public String getPageName() {
        return pageName;
    }

    public String getBundleUrl() {
        return bundleUrl;
    }

    public void registerRenderListener(IWXRenderListener listener) {
        renderListener = listener;
    }

    /** Reads a file:// page (file://assets/... from the app's assets) or fetches an http(s) page through the HTTP adapter. */
    public void renderByUrl(String pageName, String url, Map<String, Object> options, String jsonInitData, WXRenderStrategy flag) {
        // options, jsonInitData and flag go unused, where Weex hands the options and init data to
        // the page's JS.
        this.pageName = pageName;
        this.bundleUrl = url;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            IWXHttpAdapter http = WXSDKEngine.getIWXHttpAdapter();
            if (http == null) {
                fail("no http adapter for " + url);
                return;
            }
            WXRequest request = new WXRequest();
            request.url = url;
            request.method = "GET";
            http.sendRequest(request, response -> {
                if ("200".equals(response.statusCode) && response.originalData != null) {
                    render(new String(response.originalData, StandardCharsets.UTF_8));
                } else {
                    fail("http " + response.statusCode + " " + response.errorMsg + " for " + url);
                }
            });
            return;
        }
        String path = url.startsWith("file://") ? url.substring("file://".length()) : url;
        try (InputStream in = path.startsWith("assets/") ? mContext.getAssets().open(path.substring("assets/".length())) : new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            render(out.toString("UTF-8"));
        } catch (IOException e) {
            fail("cannot read page " + url + ": " + e);
        }
    }

    private void render(String text) {
        handler.post(() -> {
            if (destroyed) return;
            FrameLayout host = getRoot().createView();
            host.removeAllViews();
            components.clear();
            TextView textView = new TextView(mContext);
            textView.setText(text);
            host.addView(textView);
            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            if (renderListener != null) renderListener.onViewCreated(this, host);
            // The size reported is the screen's, not that of a laid-out page.
            if (renderListener != null) renderListener.onRenderSuccess(this, dm.widthPixels, dm.heightPixels);
        });
    }

    private void fail(String msg) {
        handler.post(() -> {
            if (!destroyed && renderListener != null) renderListener.onException(this, "render_failed", msg);
        });
    }

    private WXVContainer<FrameLayout> getRoot() {
        if (root == null) root = new WXVContainer<>(this, null, new BasicComponentData<>("div"));
        return root;
    }

    /** Calls a registered module's @JSMethod as the JS bridge does, converting the arguments to its parameter types. */
    public Object callModule(String module, String method, Object... args) {
        try {
            WXModule target = modules.get(module);
            if (target == null) {
                Class<? extends WXModule> moduleClass = WXSDKEngine.modules.get(module);
                if (moduleClass == null) throw new IllegalArgumentException("no module " + module);
                target = moduleClass.getDeclaredConstructor().newInstance();
                target.mWXSDKInstance = this;
                modules.put(module, target);
            }
            for (Method m : target.getClass().getMethods()) {
                if (!m.getName().equals(method) || !m.isAnnotationPresent(JSMethod.class)) continue;
                Object[] values = new Object[m.getParameterTypes().length];
                for (int i = 0; i < values.length && i < args.length; i++) {
                    values[i] = WXSDKEngine.convert(args[i], m.getGenericParameterTypes()[i]);
                }
                return m.invoke(target, values);
            }
            throw new IllegalArgumentException("no @JSMethod " + module + "." + method);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Creates a registered component as the page's tag would, in the root view, and sets its properties. */
    public WXComponent<?> createComponent(String tag, Map<String, Object> props) {
        Class<? extends WXComponent> componentClass = WXSDKEngine.components.get(tag);
        if (componentClass == null) throw new IllegalArgumentException("no component " + tag);
        try {
            WXComponent<?> component = componentClass.getConstructor(WXSDKInstance.class, WXVContainer.class, BasicComponentData.class)
                    .newInstance(this, getRoot(), new BasicComponentData<>(tag));
            View view = component.createView();
            if (view != null) getRoot().createView().addView(view);
            if (props != null) component.updateProperties(props);
            components.add(component);
            return component;
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public void fireGlobalEventCallback(String eventName, Map<String, ?> params) {
        onEvent(null, eventName, (Map<String, Object>) params);
    }

    /** Delivers a global or component event to the page: recorded in getFiredEvents and passed to the listener. */
    public void onEvent(WXComponent<?> component, String type, Map<String, Object> data) {
        if (destroyed) return;
        FiredEvent event = new FiredEvent(component, type, data);
        firedEvents.add(event);
        if (eventListener != null) eventListener.onEvent(this, event);
    }

    public List<FiredEvent> getFiredEvents() {
        return firedEvents;
    }

    /**
     * Only the created components hear of resume, pause and destroy, and stop reaches no one,
     * where Weex also passes these to the instance's modules.
     */
    public void onActivityResume() {
        for (WXComponent<?> c : new ArrayList<>(components)) c.onActivityResume();
    }

    public void onActivityPause() {
        for (WXComponent<?> c : new ArrayList<>(components)) c.onActivityPause();
    }

    public void onActivityStop() {
    }

    public void onActivityDestroy() {
        for (WXComponent<?> c : new ArrayList<>(components)) c.onActivityDestroy();
        destroy();
    }

    /**
     * Nothing is passed on, where Weex forwards the result to the instance's modules.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public boolean isDestroy() {
        return destroyed;
    }

    /**
     * Modules are dropped without any call on them, where Weex calls destroy() on each module that
     * is Destroyable.
     */
    public void destroy() {
        destroyed = true;
        renderListener = null;
        modules.clear();
        components.clear();
    }
}
