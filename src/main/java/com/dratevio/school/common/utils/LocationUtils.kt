/*
 * Location helpers for screens that need location: open the system location settings or this app's
 * details page for a result, report whether the GPS or network provider is on, and report whether
 * fine or coarse permission is held. The two checks only read the current state; they request
 * nothing and open no dialog.
 */
package com.dratevio.school.common.utils

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.os.Process
import android.provider.Settings

import androidx.core.content.PermissionChecker

import timber.log.Timber

object LocationUtils {

    /**
     * The result returns to the activity's onActivityResult with requestCode, and an
     * ActivityNotFoundException reaches the caller.
     */
    fun openLocationSettings(context: Activity, requestCode: Int) {
        context.startActivityForResult(
            Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
            requestCode
        )
    }

    /**
     * Opens this app's details page. If no activity handles that action, it retries with the
     * general settings screen, which takes no data URI, and only logs if that also fails.
     */
    fun openAppSettings(context: Activity, requestCode: Int) {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.data = Uri.parse("package:${context.packageName}")
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        try {
            context.startActivityForResult(intent, requestCode)
        } catch (exception: ActivityNotFoundException) {
            intent.action = Settings.ACTION_SETTINGS
            intent.data = null
            try {
                context.startActivityForResult(intent, requestCode)
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    fun isLocationServiceEnabled(context: Context): Boolean {
        (context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager)?.also {
            val gps = it.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val network = it.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            return gps || network
        }
        return false
    }

    fun checkLocationPermissionGranted(context: Context): Boolean {
        // PermissionChecker also counts a permission denied through app ops as not granted, which
        // a plain manifest grant check would miss.
        val fineLocationPermission = PermissionChecker.checkPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Process.myPid(),
            Process.myUid(),
            context.packageName
        ) == PermissionChecker.PERMISSION_GRANTED

        val coarseLocationPermission = PermissionChecker.checkPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Process.myPid(),
            Process.myUid(),
            context.packageName
        ) == PermissionChecker.PERMISSION_GRANTED

        // Either permission is enough, so a coarse-only grant counts as granted even though it
        // gives only approximate location.
        return fineLocationPermission || coarseLocationPermission
    }
}
