// Stand-in for BindingX's Weex plugin: there is no JS engine to bind expressions in, so registering does nothing.
package com.alibaba.android.bindingx.plugin.weex;

public class BindingX {
    public static void register() {
    }
}
