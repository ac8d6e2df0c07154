/*
 * Contract for loading users for business cards; results arrive through the nested callback,
 * either all users or filtered by name, post and department ids.
 */
package com.dratevio.school.im.card

import io.rong.imlib.model.UserInfo

interface IBusinessCardInfoProvider {

    interface IBusinessCardInfoCallback {

        fun onUserInfosLoaded(userInfos: List<UserInfo>)

    }

    fun loadUserInfos(callback: IBusinessCardInfoCallback)

    fun loadUserInfosByKeys(name: String, postId: String, departmentId: String, callback: IBusinessCardInfoCallback)

}
