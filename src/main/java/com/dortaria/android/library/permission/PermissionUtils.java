/*
 * Turns Android permission strings into localised permission-group names for messages, with no
 * duplicates. The varargs and array-of-arrays entry points flatten their input into one list,
 * keeping its order, and pass it to the List overload, which does all the mapping.
 */
package com.dortaria.android.library.permission;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PermissionUtils {

    public static List<String> getPermissionNames(Context context, String... permissions) {
        return getPermissionNames(context, Arrays.asList(permissions));
    }

    /**
     * The arrays are joined in the order given, so the names come out in first-seen order across
     * all of them.
     */
    public static List<String> getPermissionNamesFromArrays(Context context, String[]... permissionsArrays) {
        List<String> permissions = new ArrayList<>();
        for (String[] permissionsArray : permissionsArrays) {
            permissions.addAll(Arrays.asList(permissionsArray));
        }
        return getPermissionNames(context, permissions);
    }

    /**
     * The output keeps first-seen order and holds each name once; permissions not in the switch
     * are skipped, so empty or all-unknown input gives an empty list. Example: READ_CALENDAR,
     * CAMERA, WRITE_CALENDAR, INTERNET gives the calendar name, then the camera name.
     */
    public static List<String> getPermissionNames(Context context, List<String> permissions) {
        List<String> list = new ArrayList<>();

        String permissionName;
        for (String permission : permissions) {
            // A null element throws NullPointerException, because a switch on a String
            // dereferences it.
            switch (permission) {
                case "android.permission.READ_CALENDAR":
                case "android.permission.WRITE_CALENDAR":
                    permissionName = context.getString(R.string.permission_name_calendar);
                    // Duplicates are detected by the resolved text, not by the permission, so two
                    // groups whose strings resolve to the same text appear once; each
                    // list.contains check is linear in the output size.
                    if (!list.contains(permissionName)) {
                        list.add(permissionName);
                    }
                    break;
                case "android.permission.CAMERA":
                    permissionName = context.getString(R.string.permission_name_camera);
                    if (!list.contains(permissionName)) {
                        list.add(permissionName);
                    }
                    break;
                case "android.permission.READ_CONTACTS":
                case "android.permission.WRITE_CONTACTS":
                case "android.permission.GET_ACCOUNTS":
                    permissionName = context.getString(R.string.permission_name_contacts);
                    if (!list.contains(permissionName)) {
                        list.add(permissionName);
                    }
                    break;
                case "android.permission.ACCESS_FINE_LOCATION":
                case "android.permission.ACCESS_COARSE_LOCATION":
                    permissionName = context.getString(R.string.permission_name_location);
                    if (!list.contains(permissionName)) {
                        list.add(permissionName);
                    }
                    break;
                case "android.permission.RECORD_AUDIO":
                    permissionName = context.getString(R.string.permission_name_microphone);
                    if (!list.contains(permissionName)) {
                        list.add(permissionName);
                    }
                    break;
                case "android.permission.READ_PHONE_STATE":
                case "android.permission.CALL_PHONE":
                case "android.permission.READ_CALL_LOG":
                case "android.permission.WRITE_CALL_LOG":
                case "android.permission.USE_SIP":
                case "android.permission.PROCESS_OUTGOING_CALLS":
                    permissionName = context.getString(R.string.permission_name_phone);
                    if (!list.contains(permissionName)) {
                        list.add(permissionName);
                    }
                    break;
                case "android.permission.BODY_SENSORS":
                    permissionName = context.getString(R.string.permission_name_sensors);
                    if (!list.contains(permissionName)) {
                        list.add(permissionName);
                    }
                    break;
                case "android.permission.SEND_SMS":
                case "android.permission.RECEIVE_SMS":
                case "android.permission.READ_SMS":
                case "android.permission.RECEIVE_WAP_PUSH":
                case "android.permission.RECEIVE_MMS":
                    permissionName = context.getString(R.string.permission_name_sms);
                    if (!list.contains(permissionName)) {
                        list.add(permissionName);
                    }
                    break;
                // Storage covers only these two strings; any other permission falls through to
                // default and adds nothing.
                case "android.permission.READ_EXTERNAL_STORAGE":
                case "android.permission.WRITE_EXTERNAL_STORAGE":
                    permissionName = context.getString(R.string.permission_name_storage);
                    if (!list.contains(permissionName)) {
                        list.add(permissionName);
                    }
                    break;
                default:
                    break;
            }
        }

        return list;
    }

}
