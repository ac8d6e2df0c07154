// Stand-in for the Weex SDK's BasicComponentData: what the engine knows of a component node (here its tag).
package com.taobao.weex.ui.action;

public class BasicComponentData<T> {
    public final String type;

    public BasicComponentData(String type) {
        this.type = type;
    }
}
