// Stand-in for the Weex SDK's WXComponent: a native view of a page node. The engine builds the host view
// (initComponentHostView, then onHostViewInitialized), sets @WXComponentProp properties and passes fireEvent to the instance.
package com.taobao.weex.ui.component;

import android.content.Context;
import android.view.View;

import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class WXComponent<T extends View> {
    private final WXSDKInstance mInstance;
    private T mHost;

    public WXComponent(WXSDKInstance instance, WXVContainer<?> parent, BasicComponentData<?> basicComponentData) {
        mInstance = instance;
    }

    protected T initComponentHostView(Context context) {
        return null;
    }

    protected void onHostViewInitialized(T host) {
    }

    /** Builds the host view once, as the engine does when the node is laid out. */
    public T createView() {
        if (mHost == null) {
            mHost = initComponentHostView(getContext());
            onHostViewInitialized(mHost);
        }
        return mHost;
    }

    public T getHostView() {
        return mHost;
    }

    public Context getContext() {
        return mInstance.getContext();
    }

    /** Sets properties as the page would, in the page's order: each value goes to the @WXComponentProp setter of that name, converted to its type. */
    public void updateProperties(Map<String, Object> props) {
        for (String name : props.keySet()) for (Method method : getClass().getMethods()) {
            WXComponentProp prop = method.getAnnotation(WXComponentProp.class);
            if (prop == null || !prop.name().equals(name)) continue;
            try {
                method.invoke(this, WXSDKEngine.convert(props.get(name), method.getGenericParameterTypes()[0]));
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void fireEvent(String type) {
        fireEvent(type, new HashMap<String, Object>());
    }

    public void fireEvent(String type, Map<String, Object> params) {
        mInstance.onEvent(this, type, params);
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityDestroy() {
    }
}
