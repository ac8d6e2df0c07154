/*
 * Carries the settings of one web screen as an immutable, Serializable value, so it can travel in
 * an intent extra and in fragment arguments. WebParameterBuilder collects the values through
 * chained setters, and build copies them into the final fields.
 */
package com.dratevio.school.common.web;

import java.io.Serializable;

/**
 * What the web screen shows and allows; built with WebParameterBuilder.
 */
public class WebViewParameter implements Serializable {
    /**
     * May be null; the fragment then loads nothing.
     */
    public final String url;
    public final boolean showWebPageTitle;
    public final boolean showProgress;
    public final boolean allowAutoStartPlayMedia;
    public final boolean reloadable;
    public final ERefreshWebType reloadType;
    /**
     * Checked by the fragment's goBack before it steps back through page history.
     */
    public final boolean canHistoryGoBackOrForward;
    public final boolean canChooseLocalFile;

    /**
     * Copies each value once, so changing the builder after build does not affect parameters
     * already made.
     */
    public WebViewParameter(WebParameterBuilder builder) {
        url = builder.url;
        showWebPageTitle = builder.showWebPageTitle;
        showProgress = builder.showProgress;
        allowAutoStartPlayMedia = builder.allowAutoStartPlayMedia;
        reloadable = builder.reloadable;
        reloadType = builder.reloadType;
        canHistoryGoBackOrForward = builder.canHistoryGoBackOrForward;
        canChooseLocalFile = builder.canChooseLocalFile;
    }

    /**
     * Every flag starts false and url starts null. An unconfigured builder therefore gives a
     * screen with no page, no title, no progress bar, no reload button and no file choosing.
     */
    public static class WebParameterBuilder {
        private String url;
        private boolean showWebPageTitle;
        private boolean showProgress;
        private boolean allowAutoStartPlayMedia;
        private boolean reloadable;
        /**
         * The only field whose starting value is not the Java default.
         */
        private ERefreshWebType reloadType = ERefreshWebType.DragRefresh;
        private boolean canHistoryGoBackOrForward;
        private boolean canChooseLocalFile;

        public WebParameterBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public WebParameterBuilder setShowWebPageTitle(boolean show) {
            showWebPageTitle = show;
            return this;
        }

        public WebParameterBuilder setShowProgress(boolean show) {
            showProgress = show;
            return this;
        }

        public WebParameterBuilder setAllowAutoStartPlayMedia(boolean allow) {
            allowAutoStartPlayMedia = allow;
            return this;
        }

        public WebParameterBuilder setReloadable(boolean reloadable) {
            this.reloadable = reloadable;
            return this;
        }

        public WebParameterBuilder setReloadType(ERefreshWebType type) {
            reloadType = type;
            return this;
        }

        public WebParameterBuilder setCanHistoryGoBackOrForward(boolean can) {
            canHistoryGoBackOrForward = can;
            return this;
        }

        public WebParameterBuilder setCanChooseLocalFile(boolean can) {
            canChooseLocalFile = can;
            return this;
        }

        /**
         * Each call makes a new, independent parameter from the builder's current state.
         */
        public WebViewParameter build() {
            return new WebViewParameter(this);
        }
    }
}
