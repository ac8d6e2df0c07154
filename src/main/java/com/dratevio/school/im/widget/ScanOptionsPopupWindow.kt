/*
 * Shows a popup menu of four scan actions and, once the camera permission is granted, reports the
 * chosen action to a caller-supplied callback as an integer request code. The constructor stores
 * its arguments, inflates the layout and wires the four items to onClick. The management item is
 * hidden unless showManagement is true. Each click runs an XXPermissions camera request, and only
 * its grant callback forwards the item's code and dismisses the popup, so a denial leaves the menu
 * open.
 */
package com.dratevio.school.im.widget

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.dratevio.school.im.R
import com.yanzhenjie.permission.PermissionInterceptor
import razerdp.basepopup.BasePopupWindow
import razerdp.util.animation.AlphaConfig
import razerdp.util.animation.AnimationHelper

/**
 * 弹出菜单
 */
class ScanOptionsPopupWindow : BasePopupWindow, View.OnClickListener {

    /**
     * May be null; then a granted permission still dismisses the popup but reports nothing.
     */
    private val scanOperationCallback: ScanOperationCallback?
    private val showManagement: Boolean

    private val rationalView by lazy { View.inflate(context, R.layout.dialog_custom_rationale, null) }

    constructor(
        context: Context,
        showManagement: Boolean,
        scanOperationCallback: ScanOperationCallback?
    ) : super(context) {
        // Both fields must be set before initViews runs, because it reads showManagement to decide
        // the management item's visibility.
        this.showManagement = showManagement
        this.scanOperationCallback = scanOperationCallback
        // The content view must exist before initViews, since findViewById searches inside it.
        setContentView(onCreateContentView())
        // Tapping outside the popup or pressing back closes it without any callback being invoked.
        setOutSideDismiss(true)
        setBackPressEnable(true)
        popupGravity = Gravity.NO_GRAVITY
        initViews()
    }

    private fun initViews() {
        val open_door = findViewById<View>(R.id.tvOpenDoor)
        val get_friend = findViewById<View>(R.id.tvGetFriend)
        val enter_management = findViewById<View>(R.id.tvEnterManagement)
        val join_family = findViewById<View>(R.id.tvJoinFamily)
        // GONE rather than INVISIBLE, so the hidden item takes no space in the menu.
        enter_management.visibility = if (showManagement) View.VISIBLE else View.GONE

        open_door.setOnClickListener(this)
        get_friend.setOnClickListener(this)
        enter_management.setOnClickListener(this)
        join_family.setOnClickListener(this)
    }

    /**
     * Builds the popup view from the menu layout; the constructor calls it once.
     */
    fun onCreateContentView(): View {
        return createPopupById(R.layout.im_scan_options_popup)
    }

    /**
     * Dismissal fades the popup out; no show animation is overridden here.
     */
    override fun onCreateDismissAnimation(): Animation {
        return AnimationHelper.asAnimation().withAlpha(AlphaConfig.OUT).toDismiss()
    }

    /**
     * Receives one of the RC_ constants, and only after the camera permission has been granted.
     */
    interface ScanOperationCallback {
        fun onClickItem(requestCode: Int)
    }

    /**
     * Items are told apart by view id; a null view or any other id matches no branch and does
     * nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvOpenDoor -> {
                // The request passes through PermissionInterceptor first, and onGranted below
                // fires only after the grant.
                XXPermissions.with(context)
                    .permission(Permission.CAMERA)
                    .interceptor(PermissionInterceptor())
                    .request(object : OnPermissionCallback {
                        override fun onGranted(permissions: List<String>, all: Boolean) {
                            scanOperationCallback?.onClickItem(RC_OPEN_DOOR)
                            dismiss()
                        }

                        // Delegates to the interface's default denial handling; the popup stays
                        // shown and no code is reported.
                        override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                            super.onDenied(permissions, doNotAskAgain)
                        }
                    })
            }
            R.id.tvGetFriend -> {
                XXPermissions.with(context)
                    .permission(Permission.CAMERA)
                    .interceptor(PermissionInterceptor())
                    .request(object : OnPermissionCallback {
                        override fun onGranted(permissions: List<String>, all: Boolean) {
                            scanOperationCallback?.onClickItem(RC_GET_FRIEND)
                            dismiss()
                        }

                        override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                            super.onDenied(permissions, doNotAskAgain)
                        }
                    })
            }
            R.id.tvEnterManagement -> {
                // Checked again even though the item is GONE when showManagement is false, so the
                // click acts only when management is enabled.
                if (showManagement) {
                    XXPermissions.with(context)
                        .permission(Permission.CAMERA)
                        .interceptor(PermissionInterceptor())
                        .request(object : OnPermissionCallback {
                            override fun onGranted(permissions: List<String>, all: Boolean) {
                                scanOperationCallback?.onClickItem(RC_ENTER_MANAGEMENT)
                                dismiss()
                            }

                            override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                                super.onDenied(permissions, doNotAskAgain)
                            }
                        })
                }
            }
            R.id.tvJoinFamily -> {
                XXPermissions.with(context)
                    .permission(Permission.CAMERA)
                    .interceptor(PermissionInterceptor())
                    .request(object : OnPermissionCallback {
                        override fun onGranted(permissions: List<String>, all: Boolean) {
                            scanOperationCallback?.onClickItem(RC_JOIN_FAMILY)
                            dismiss()
                        }

                        override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                            super.onDenied(permissions, doNotAskAgain)
                        }
                    })
            }
        }
    }

    /**
     * The codes differ by steps of 100 (203, 303, 403, 503), so a receiver can map each back to
     * exactly one menu item.
     */
    companion object {
        const val RC_OPEN_DOOR = 203
        const val RC_GET_FRIEND = 303
        const val RC_ENTER_MANAGEMENT = 403
        const val RC_JOIN_FAMILY = 503
        /**
         * Holds the four codes in menu order for callers that iterate over them or test
         * membership.
         */
        val ALL_RC_CODES = intArrayOf(RC_OPEN_DOOR, RC_GET_FRIEND, RC_ENTER_MANAGEMENT, RC_JOIN_FAMILY)
    }
}
