/*
 * Wraps an existing content view in a FrameLayout and switches between it and empty, loading,
 * error and custom placeholder views, keeping at most one of the tracked views visible. The
 * Builder's init takes a View, an Activity or either Fragment type, detaches the content view from
 * its parent, puts the PageStateLayout in its place and re-adds the content inside it. init must
 * be called first, because it creates the layout and the LayoutInflater that every setter uses.
 * The setters add state views as further children and match their visibility to currentViewType.
 * Each show method goes through showView to changeView, which records the type and toggles every
 * non-null view.
 */
package com.dortaria.android.library.widgets;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Objects;

public class PageStateLayout extends FrameLayout {

    private View emptyView;
    private View loadingView;
    private View errorView;
    private View contentView;
    private View customView;
    private static final int TYPE_EMPTY = 0;
    private static final int TYPE_LOADING = 1;
    private static final int TYPE_ERROR = 2;
    private static final int TYPE_CONTENT = 3;
    private static final int TYPE_CUSTOM = 4;
    /**
     * Starts at 3, TYPE_CONTENT, so until a show method runs the content stays visible and each
     * state view the Builder adds is set to GONE as it is attached.
     */
    private int currentViewType = 3;

    public PageStateLayout(Context context) {
        super(context);
    }

    public PageStateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageStateLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    public PageStateLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Runs changeView directly on the main thread; from any other thread it posts the change to
     * this view's message queue, so getCurrentViewType keeps returning the old type until the
     * posted runnable has run.
     */
    private void showView(int viewType) {
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            changeView(viewType);
        } else {
            post(() -> PageStateLayout.this.changeView(viewType));
        }
    }

    /**
     * Records the new type, then sets each non-null view VISIBLE if it matches and GONE otherwise;
     * for example showError passes 2, leaving the error view visible and the empty, loading,
     * content and custom views gone. Views that were never set are skipped, so showing a state
     * that has no view hides everything else and shows nothing.
     */
    private void changeView(int viewType) {
        currentViewType = viewType;
        if (emptyView != null) emptyView.setVisibility(viewType == TYPE_EMPTY ? View.VISIBLE : View.GONE);
        if (loadingView != null) loadingView.setVisibility(viewType == TYPE_LOADING ? View.VISIBLE : View.GONE);
        if (errorView != null) errorView.setVisibility(viewType == TYPE_ERROR ? View.VISIBLE : View.GONE);
        if (contentView != null) contentView.setVisibility(viewType == TYPE_CONTENT ? View.VISIBLE : View.GONE);
        if (customView != null) customView.setVisibility(viewType == TYPE_CUSTOM ? View.VISIBLE : View.GONE);
    }

    public void showEmpty() {
        showView(TYPE_EMPTY);
    }

    public void showLoading() {
        showView(TYPE_LOADING);
    }

    public void showError() {
        showView(TYPE_ERROR);
    }

    public void showContent() {
        showView(TYPE_CONTENT);
    }

    public void showCustom() {
        showView(TYPE_CUSTOM);
    }

    /**
     * Returns one of the TYPE_ values, 0 to 4, as last applied by changeView.
     */
    public int getCurrentViewType() {
        return currentViewType;
    }

    /**
     * Callback run when the retry view wired up by setErrorView is clicked.
     */
    public interface OnErrorRetryListener {
        void onRetry();
    }

    public static class Builder {

        private LayoutInflater layoutInflater;
        private PageStateLayout pageStateLayout;

        /**
         * Null or any type other than View, Activity, androidx Fragment or platform Fragment fails
         * every instanceof check and throws IllegalArgumentException. A Fragment must already have
         * a context and a view, or Objects.requireNonNull throws.
         */
        public Builder init(@Nullable Object object) {
            ViewGroup parent;
            boolean isViewParent = false;
            if (object instanceof View) {
                isViewParent = true;
                View view = (View) object;
                pageStateLayout = new PageStateLayout(view.getContext());
                layoutInflater = LayoutInflater.from(view.getContext());
                // The View must already sit inside a ViewGroup parent, since that parent is needed
                // to swap the wrapper into its place.
                parent = (ViewGroup) view.getParent();
            } else if (object instanceof Activity) {
                Activity activity = (Activity) object;
                pageStateLayout = new PageStateLayout(activity);
                layoutInflater = LayoutInflater.from(activity);
                // For an Activity the parent is the window's content frame, so its first child,
                // normally the layout given to setContentView, becomes the wrapped content.
                parent = activity.findViewById(android.R.id.content);
            } else if (object instanceof Fragment) {
                Fragment fragment = (Fragment) object;
                pageStateLayout = new PageStateLayout(Objects.requireNonNull(fragment.getContext()));
                layoutInflater = LayoutInflater.from(fragment.getContext());
                parent = (ViewGroup) Objects.requireNonNull(fragment.getView()).getParent();
            } else if (object instanceof android.app.Fragment) {
                android.app.Fragment fragment = (android.app.Fragment) object;
                pageStateLayout = new PageStateLayout(Objects.requireNonNull(fragment.getActivity()));
                layoutInflater = LayoutInflater.from(fragment.getActivity());
                parent = (ViewGroup) Objects.requireNonNull(fragment.getView()).getParent();
            } else {
                throw new IllegalArgumentException("type of target must be one of View/Activity/Fragment");
            }
            int index = 0;
            int childCount = parent.getChildCount();
            View contentView;
            // A View target is located among its siblings so the wrapper takes its exact position;
            // a view at index 2 of 4 children leaves index 2 for the wrapper. Other targets keep
            // index 0 and wrap the parent's first child.
            if (isViewParent) {
                contentView = (View) object;
                for (int i = 0; i < childCount; i++) {
                    if (parent.getChildAt(i) == contentView) {
                        index = i;
                        break;
                    }
                }
            } else {
                contentView = parent.getChildAt(index);
            }
            //将contentView从父容器移除，加入到PageStateLayout中
            pageStateLayout.removeAllViews();
            pageStateLayout.contentView = contentView;
            // Removal must come before the content is added to the wrapper, because addView throws
            // for a child that still has a parent.
            parent.removeView(contentView);
            // The content's layout params are handed to the wrapper, so the wrapper occupies the
            // same slot and size in the parent that the content had.
            ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
            parent.addView(pageStateLayout, index, layoutParams);
            pageStateLayout.addView(contentView);
            return this;
        }

        public Builder setEmptyView(@LayoutRes int emptyLayoutId) {
            // With a null root, the XML root's layout_ attributes are not applied; the FrameLayout
            // gives the view default params when it is added.
            View emptyView = layoutInflater.inflate(emptyLayoutId, null, false);
            // State views are stacked above the content and are hidden unless their state is current.
            // Call each setter at most once: a second call adds another child, and only the latest
            // one is toggled.
            pageStateLayout.addView(emptyView);
            pageStateLayout.emptyView = emptyView;
            // Applies the current state so the new view starts VISIBLE only if its state is
            // already current.
            pageStateLayout.changeView(pageStateLayout.currentViewType);
            return this;
        }

        /**
         * Same as the layout-id version but takes a ready view, which must not already have a
         * parent or addView throws.
         */
        public Builder setEmptyView(View emptyView) {
            pageStateLayout.addView(emptyView);
            pageStateLayout.emptyView = emptyView;
            pageStateLayout.changeView(pageStateLayout.currentViewType);
            return this;
        }

        public Builder setLoadingView(@LayoutRes int loadingLayoutId) {
            View loadingView = layoutInflater.inflate(loadingLayoutId, null, false);
            pageStateLayout.addView(loadingView);
            pageStateLayout.loadingView = loadingView;
            pageStateLayout.changeView(pageStateLayout.currentViewType);
            return this;
        }

        public Builder setLoadingView(View loadingView) {
            pageStateLayout.addView(loadingView);
            pageStateLayout.loadingView = loadingView;
            pageStateLayout.changeView(pageStateLayout.currentViewType);
            return this;
        }

        /**
         * retryId is looked up inside the inflated error view; if it is absent or the listener is
         * null, no click handler is set, though the error view is still added.
         */
        public Builder setErrorView(@LayoutRes int errorLayoutId, @IdRes int retryId, OnErrorRetryListener onErrorRetryListener) {
            View errorView = layoutInflater.inflate(errorLayoutId, null, false);
            pageStateLayout.addView(errorView);
            pageStateLayout.errorView = errorView;
            pageStateLayout.changeView(pageStateLayout.currentViewType);
            View retryButton = errorView.findViewById(retryId);
            if (retryButton != null && onErrorRetryListener != null) {
                retryButton.setOnClickListener(v -> onErrorRetryListener.onRetry());
            }
            return this;
        }

        /**
         * The click handler goes on retryView itself, whether or not it lies inside errorView, and
         * only when both it and the listener are non-null.
         */
        public Builder setErrorView(View errorView, View retryView, OnErrorRetryListener onErrorRetryListener) {
            pageStateLayout.addView(errorView);
            pageStateLayout.errorView = errorView;
            pageStateLayout.changeView(pageStateLayout.currentViewType);
            if (retryView != null && onErrorRetryListener != null) {
                retryView.setOnClickListener(v -> onErrorRetryListener.onRetry());
            }
            return this;
        }

        public Builder setCustomView(@LayoutRes int customLayoutId) {
            View customView = layoutInflater.inflate(customLayoutId, null, false);
            // The field is assigned before addView here, unlike the other setters; the order has
            // no effect because changeView runs after both.
            pageStateLayout.customView = customView;
            pageStateLayout.addView(customView);
            pageStateLayout.changeView(pageStateLayout.currentViewType);
            return this;
        }

        public Builder setCustomView(View customView) {
            pageStateLayout.customView = customView;
            pageStateLayout.addView(customView);
            pageStateLayout.changeView(pageStateLayout.currentViewType);
            return this;
        }

        /**
         * Returns the same instance that init already inserted into the view tree, so the wrapper
         * is live in the hierarchy even before create is called.
         */
        public PageStateLayout create() {
            return pageStateLayout;
        }

    }

}
