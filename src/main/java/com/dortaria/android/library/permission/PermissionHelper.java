/*
 * Fluent builder that requests Android runtime permissions through AndPermission for a weakly held
 * host, which may be an Activity, a platform or androidx Fragment, or any Context. Callers set the
 * host, request code, result listener and permissions, and may set a rationale view, then call
 * request(). request() checks every setting and dispatches by host type to one of four
 * near-identical methods. Each builds an AndPermission chain whose lambdas forward results to the
 * listener with the request code, show a warning toast in one denial case, and pass the third
 * callback to showRationale, which shows either the custom view or a default dialog.
 */
package com.dortaria.android.library.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.RequestExecutor;
import com.yanzhenjie.permission.runtime.Permission;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 适用于: Context/Activity/android.app.Fragment/android.support.v4.app.Fragment
 */
public class PermissionHelper {

    /**
     * setPermissions replaces the whole list; request() refuses to run while it is empty.
     */
    private final List<String> permissions = new ArrayList<>();
    /**
     * Held weakly, so the helper does not keep an Activity or Fragment alive; once it is cleared,
     * request() throws and hasPermissions() returns true.
     */
    private WeakReference<Object> host;

    /**
     * Boxed so that null means not yet set; request() throws until setRequestCode is called.
     */
    private Integer requestCode;

    private OnPermissionResultListener resultListener;

    /**
     * Optional custom rationale layout; when null, showRationale falls back to a default
     * AlertDialog. Both button ids must name views inside this layout.
     */
    private View rationaleView;
    private int positiveButtonId;
    private int negativeButtonId;

    protected PermissionHelper() {
    }

    public static PermissionHelper create2() {
        return new PermissionHelper();
    }

    /**
     * @param host 宿主, 可以是Context, Activity, android.app.Fragment, android.support.v4.app.Fragment
     */
    public PermissionHelper setHost(@NonNull Object host) {
        // Checked here so a wrong host fails at setup rather than later in request(); one matching
        // type is enough.
        if (!Utils.isInstanceOfAny(host, Activity.class, Fragment.class, androidx.fragment.app.Fragment.class, Context.class)) {
            throw new IllegalArgumentException("host's type can only be one of Context, Activity, android.app.Fragment, androidx.fragment.app.Fragment");
        }
        this.host = new WeakReference<>(host);
        return this;
    }

    public void request() {
        // Covers both a host that was never set and one that has been garbage-collected since
        // setHost.
        if (this.host == null || this.host.get() == null) {
            throw new IllegalArgumentException("host cannot be null");
        }
        if (!Utils.isInstanceOfAny(this.host.get(), Activity.class, Fragment.class, androidx.fragment.app.Fragment.class, Context.class)) {
            throw new IllegalArgumentException("host's type can only be one of Context, Activity, android.app.Fragment, androidx.fragment.app.Fragment");
        }
        if (this.requestCode == null) {
            throw new IllegalArgumentException("requestCode cannot be null");
        }
        if (this.resultListener == null) {
            throw new IllegalArgumentException("OnPermissionResultListener cannot be null");
        }
        if (this.permissions.isEmpty()) {
            throw new IllegalArgumentException("permissions cannot be null or empty");
        }

        // Read once into a local, which holds it strongly, so it cannot be collected between the
        // type tests and the call.
        Object host = this.host.get();
        // Order matters: an Activity is also a Context, so it must be tested before the Context
        // fallback or it would take the Context path.
        if (host instanceof Activity) {
            requestActivity((Activity) host);
        }
        else if (host instanceof Fragment) {
            requestFragment((Fragment) host);
        }
        else if (host instanceof androidx.fragment.app.Fragment) {
            requestSupportFragment((androidx.fragment.app.Fragment) host);
        }
        else if (host instanceof Context) {
            requestContext((Context) host);
        }

    }

    public PermissionHelper setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public PermissionHelper setResultListener(@NonNull OnPermissionResultListener resultListener) {
        this.resultListener = resultListener;
        return this;
    }

    public PermissionHelper setPermissions(@NonNull String... permissions) {
        // The earlier list is cleared first, so repeated calls replace it rather than append; an
        // empty call leaves it empty and request() will then throw.
        this.permissions.clear();
        if (permissions.length > 0) {
            this.permissions.addAll(Arrays.asList(permissions));
        }
        return this;
    }

    /**
     * The same view is reused for each rationale dialog; showRationale detaches it from any
     * earlier parent first.
     */
    public PermissionHelper setRationaleView(@NonNull View rationaleView, @IdRes int positiveButtonId, @IdRes int negativeButtonId) {
        this.rationaleView = rationaleView;
        this.positiveButtonId = positiveButtonId;
        this.negativeButtonId = negativeButtonId;
        return this;
    }

    /**
     * 检查使用的权限是否都获得了
     *
     * @return true if 所有的权限都授予了, else false.
     */
    public boolean hasPermissions() {
        // Stays true when no host is set, the host has been collected, or it matches none of the
        // four types; otherwise it is the result of AndPermission.a for that host and the stored
        // list.
        boolean result = true;
        if (this.host != null && this.host.get() != null) {
            Object host = this.host.get();
            if (host instanceof Activity) {
                result = AndPermission.a((Activity) host, this.permissions);
            }
            else if (host instanceof Fragment) {
                result = AndPermission.a((Fragment) host, this.permissions);
            }
            else if (host instanceof androidx.fragment.app.Fragment) {
                result = AndPermission.a((androidx.fragment.app.Fragment) host, this.permissions);
            }
            else if (host instanceof Context) {
                result = AndPermission.a((Context) host, this.permissions);
            }
        }
        return result;
    }

    /**
     * @param host        宿主, 可以是Context, Activity, android.app.Fragment, android.support.v4.app.Fragment
     * @param permissions 需要检测的权限
     * @return true if 所有的权限都授予了, else false.
     */
    public static boolean hasPermissions(Object host, String... permissions) {
        // Same dispatch without the weak reference: a null host, or one of any other type, yields
        // true.
        boolean result = true;
        if (host instanceof Activity) {
            result = AndPermission.a((Activity) host, permissions);
        }
        else if (host instanceof Fragment) {
            result = AndPermission.a((Fragment) host, permissions);
        }
        else if (host instanceof androidx.fragment.app.Fragment) {
            result = AndPermission.a((androidx.fragment.app.Fragment) host, permissions);
        }
        else if (host instanceof Context) {
            result = AndPermission.a((Context) host, permissions);
        }
        return result;
    }

    private void requestActivity(Activity activity) {
        // Copied into a String[] of exact size; later changes to the list do not reach this
        // request.
        String[] permissionsArray = new String[this.permissions.size()];
        this.permissions.toArray(permissionsArray);
        PermissionHelper that = this;
        AndPermission.a(activity)
                .d()
                .a(permissionsArray)
                .a(permissions -> {
                    // requestCode is read when this lambda runs, not when request() was called, so
                    // a later setRequestCode changes the code that is reported.
                    if (this.resultListener != null) {
                        this.resultListener.onPermissionGranted(permissions, requestCode);
                    }
                })
                .b(permissions -> {
                    // A toast appears only when AndPermission.a returns true for the denied list;
                    // its text is permission_warning filled with the Permission.a names joined by
                    // commas. The listener is told in either case.
                    if (AndPermission.a(activity, permissions)) {
                        // The toast text is built from the permissions passed to this callback.
                        String permissionsStr = TextUtils.join(", ", Permission.a(activity, permissions));
                        Toast  toast = Toast.makeText(activity,"", Toast.LENGTH_SHORT);
                        toast.setText(activity.getString(R.string.permission_warning, permissionsStr));
                        toast.show();
                    }
                    if (this.resultListener != null) {
                        this.resultListener.onPermissionDenied(permissions, requestCode);
                    }
                })
                .a((context, permissions, executor) ->
                        // Some permissions have been denied, display reasons to users again.
                        that.showRationale(context, permissions, executor)
                )
                .start();

    }

    private void requestContext(Context context) {
        String[] permissionsArray = new String[this.permissions.size()];
        this.permissions.toArray(permissionsArray);
        PermissionHelper that = this;
        // Starts the chain with AndPermission.b, where the Activity and Fragment paths use
        // AndPermission.a.
        AndPermission.b(context)
                .d()
                .a(permissionsArray)
                .a(permissions -> {
                    if (this.resultListener != null) {
                        this.resultListener.onPermissionGranted(permissions, requestCode);
                    }
                })
                .b(permissions -> {
                    if (AndPermission.a(context, permissions)) {
                        // Joins the raw permission strings themselves, not the Permission.a
                        // results used on the other paths.
                        String permissionsStr = TextUtils.join(", ", permissions);
                        Toast  toast = Toast.makeText(context,"", Toast.LENGTH_SHORT);
                        toast.setText(context.getString(R.string.permission_warning, permissionsStr));
                        toast.show();
                    }
                    if (this.resultListener != null) {
                        this.resultListener.onPermissionDenied(permissions, requestCode);
                    }
                })
                .a((context1, permissions, executor) ->
                        // Some permissions have been denied, display reasons to users again.
                        that.showRationale(context1, permissions, executor)
                )
                .start();
    }

    private void requestFragment(Fragment fragment) {
        // The denial toast below uses getActivity() for its context, its strings and Permission.a;
        // this only checks that an Activity is attached when request() runs.
        if (fragment == null || fragment.getActivity() == null) {
            throw new IllegalStateException("fragment's activity is destroyed");
        }


        String[] permissionsArray = new String[this.permissions.size()];
        this.permissions.toArray(permissionsArray);
        PermissionHelper that = this;
        AndPermission.a(fragment)
                .d()
                .a(permissionsArray)
                .a(permissions -> {
                    if (this.resultListener != null) {
                        this.resultListener.onPermissionGranted(permissions, requestCode);
                    }
                })
                .b(permissions -> {
                    if (AndPermission.a(fragment, permissions)) {
                        String permissionsStr = TextUtils.join(", ", Permission.a(fragment.getActivity(), permissions));
                        Toast  toast = Toast.makeText(fragment.getActivity(),"", Toast.LENGTH_SHORT);
                        toast.setText(fragment.getActivity().getString(R.string.permission_warning, permissionsStr));
                        toast.show();
                    }
                    if (this.resultListener != null) {
                        this.resultListener.onPermissionDenied(permissions, requestCode);
                    }
                })
                .a((context, permissions, executor) ->
                        // Some permissions have been denied, display reasons to users again.
                        that.showRationale(context, permissions, executor)
                )
                .start();
    }

    private void requestSupportFragment(androidx.fragment.app.Fragment fragment) {

        // Same attachment check and chain as requestFragment, for the androidx Fragment type.
        if (fragment == null || fragment.getActivity() == null) {
            throw new IllegalStateException("fragment's activity is destroyed");
        }

        String[] permissionsArray = new String[this.permissions.size()];
        this.permissions.toArray(permissionsArray);
        PermissionHelper that = this;
        AndPermission.a(fragment)
                .d()
                .a(permissionsArray)
                .a(permissions -> {
                    if (this.resultListener != null) {
                        this.resultListener.onPermissionGranted(permissions, requestCode);
                    }
                })
                .b(permissions -> {
                    if (AndPermission.a(fragment, permissions)) {
                        String permissionsStr = TextUtils.join(", ", Permission.a(fragment.getActivity(), permissions));
                        Toast  toast = Toast.makeText(fragment.getActivity(),"", Toast.LENGTH_SHORT);
                        toast.setText(fragment.getActivity().getString(R.string.permission_warning, permissionsStr));
                        toast.show();

                    }
                    if (this.resultListener != null) {
                        this.resultListener.onPermissionDenied(permissions, requestCode);
                    }
                })
                .a((context, permissions, executor) ->
                        // Some permissions have been denied, display reasons to users again.
                        that.showRationale(context, permissions, executor)
                )
                .start();

    }

    private void showRationale(Context context, List<String> permissions, RequestExecutor executor) {
        // Built up front, but only the default dialog's message uses it.
        String permissionsStr = TextUtils.join(", ", Permission.a(context, permissions));
        if (this.rationaleView != null) {
            // A View can have only one parent, so it is removed from the last dialog's layout
            // before being set on a new one; adding it again while it has a parent throws
            // IllegalStateException.
            if (this.rationaleView.getParent() instanceof ViewGroup) {
                ((ViewGroup) this.rationaleView.getParent()).removeView(this.rationaleView);
            }
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setView(this.rationaleView)
                    .create();

            // findViewById returns null for an id that is not in the view, so both ids given to
            // setRationaleView must exist there or the listener calls below throw
            // NullPointerException.
            View btnOk = this.rationaleView.findViewById(this.positiveButtonId);
            View btnCancel = this.rationaleView.findViewById(this.negativeButtonId);
            // Each button dismisses the dialog and then calls execute or cancel on the executor;
            // the dialog is created first so these listeners can capture it.
            btnOk.setOnClickListener(v -> {
                dialog.dismiss();
                executor.execute();
            });
            btnCancel.setOnClickListener(view -> {
                dialog.dismiss();
                executor.cancel();
            });

            dialog.show();
        }
        else {
            // Default dialog: title from permissions_ask_for, message from
            // permission_request_again filled with the joined names, and literal button labels
            // that are not taken from resources.
            new AlertDialog.Builder(context)
                    .setTitle(R.string.permissions_ask_for)
                    .setMessage(context.getString(R.string.permission_request_again, permissionsStr))
                    .setPositiveButton("确定", (dialog, which) -> {
                        dialog.dismiss();
                        executor.execute();
                    })
                    .setNegativeButton("取消", (dialog, which) -> {
                        dialog.dismiss();
                        executor.cancel();
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Both callbacks get the list passed to the chain's lambda and the request code as it is
     * stored when the callback runs.
     */
    public interface OnPermissionResultListener {
        void onPermissionGranted(List<String> permissions, int requestCode);

        void onPermissionDenied(List<String> permissions, int requestCode);
    }

}
