// Stand-in for XXPermissions (com.hjq.permissions): asks for runtime permissions through the
// activity's result registry and reports the outcome through the interceptor to the callback.
package com.hjq.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class XXPermissions {

    private static final AtomicInteger NEXT_KEY = new AtomicInteger();

    private final Context context;
    private final List<String> permissions = new ArrayList<>();
    private IPermissionInterceptor interceptor = new IPermissionInterceptor() {
    };

    private XXPermissions(Context context) {
        this.context = context;
    }

    public static XXPermissions with(Context context) {
        return new XXPermissions(context);
    }

    public static XXPermissions with(Fragment fragment) {
        return new XXPermissions(fragment.requireActivity());
    }

    public XXPermissions permission(String... permissions) {
        for (String permission : permissions) {
            if (!this.permissions.contains(permission)) this.permissions.add(permission);
        }
        return this;
    }

    public XXPermissions permission(String[]... groups) {
        for (String[] group : groups) permission(group);
        return this;
    }

    public XXPermissions interceptor(IPermissionInterceptor interceptor) {
        this.interceptor = interceptor;
        return this;
    }

    /** Asks for the permissions not yet granted; without an activity to ask through, reports as they are. */
    public void request(OnPermissionCallback callback) {
        // The permissions are not checked against the manifest here, unlike XXPermissions, which
        // in debug mode throws when a requested permission is not declared.
        List<String> denied = denied();
        Activity activity = findActivity(context);
        if (denied.isEmpty() || !(activity instanceof ComponentActivity)) {
            report(activity, callback);
            return;
        }
        @SuppressWarnings("unchecked")
        ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
        // The request goes through the activity's result registry under a key made new for each
        // call, unlike XXPermissions, which adds a fragment of its own to the activity to ask.
        launcher[0] = ((ComponentActivity) activity).getActivityResultRegistry().register(
                "XXPermissions#" + NEXT_KEY.incrementAndGet(),
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> {
                    launcher[0].unregister();
                    report(activity, callback);
                });
        launcher[0].launch(denied.toArray(new String[0]));
    }

    private List<String> denied() {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    private void report(Activity activity, OnPermissionCallback callback) {
        List<String> denied = denied();
        List<String> granted = new ArrayList<>(permissions);
        granted.removeAll(denied);
        if (!granted.isEmpty() || denied.isEmpty()) {
            interceptor.grantedPermissions(context, permissions, granted, denied.isEmpty(), callback);
        }
        if (denied.isEmpty()) return;
        boolean never = false;
        for (String permission : denied) {
            // after a refusal the system stops offering a rationale once the user chose "don't ask again"
            never |= activity == null || !activity.shouldShowRequestPermissionRationale(permission);
        }
        interceptor.deniedPermissions(context, permissions, denied, never, callback);
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
