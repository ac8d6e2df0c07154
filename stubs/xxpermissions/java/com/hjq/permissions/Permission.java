// Stand-in for XXPermissions' Permission (com.hjq.permissions): the permission names the app requests.
package com.hjq.permissions;

import android.Manifest;

/**
 * Only six permission names and one group exist here, unlike XXPermissions, which defines many
 * more.
 */
public final class Permission {

    public static final String CAMERA = Manifest.permission.CAMERA;
    public static final String READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    public static final String WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public static final String RECORD_AUDIO = Manifest.permission.RECORD_AUDIO;
    public static final String READ_CONTACTS = Manifest.permission.READ_CONTACTS;
    public static final String ACCESS_COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;

    private Permission() {
    }

    public static final class Group {

        public static final String[] STORAGE = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};

        private Group() {
        }
    }
}
