package com.dratevio.school.im.plugin

import android.os.Parcel
import android.os.Parcelable
import io.rong.common.ParcelUtils
import io.rong.imlib.MessageTag
import io.rong.imlib.model.MessageContent
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * Business card message: a contact (id, name, avatar) recommended by the sender; sent as UTF-8 JSON.
 */
@MessageTag(value = "app:cardMsg", flag = 3)
class BusinessCardMessage : MessageContent {

    var id: String? = null
    var name: String? = null
    var imgUrl: String? = null
    var sendUserId: String? = null
    var sendUserName: String? = null
    var extra: String? = null

    constructor(id: String?, name: String?, imgUrl: String?, sendUserId: String?, sendUserName: String?, extra: String?) {
        this.id = id
        this.name = name
        this.imgUrl = imgUrl
        this.sendUserId = sendUserId
        this.sendUserName = sendUserName
        this.extra = extra
    }

    constructor(source: Parcel) {
        id = source.readString()
        name = source.readString()
        imgUrl = source.readString()
        sendUserId = source.readString()
        sendUserName = source.readString()
        extra = source.readString()
        isDestruct = ParcelUtils.readIntFromParcel(source) == 1
        destructTime = ParcelUtils.readLongFromParcel(source)
    }

    constructor(data: ByteArray) {
        try {
            val json = JSONObject(String(data, Charsets.UTF_8))
            id = json.optString("id").takeIf { json.has("id") }
            name = json.optString("name").takeIf { json.has("name") }
            imgUrl = json.optString("imgUrl").takeIf { json.has("imgUrl") }
            sendUserId = json.optString("sendUserId").takeIf { json.has("sendUserId") }
            sendUserName = json.optString("sendUserName").takeIf { json.has("sendUserName") }
            extra = json.optString("extra").takeIf { json.has("extra") }
        } catch (e: JSONException) {
            Timber.tag(TAG).e(e)
        }
    }

    override fun encode(): ByteArray? {
        val json = JSONObject()
        json.put("id", id)
        json.put("name", name)
        json.put("imgUrl", imgUrl)
        json.put("sendUserId", sendUserId)
        json.put("sendUserName", sendUserName)
        json.put("extra", extra)
        return json.toString().toByteArray(Charsets.UTF_8)
    }

    override fun getSearchableWord(): List<String> = listOfNotNull(name)

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(name)
        dest.writeString(imgUrl)
        dest.writeString(sendUserId)
        dest.writeString(sendUserName)
        dest.writeString(extra)
        ParcelUtils.writeToParcel(dest, if (isDestruct) 1 else 0)
        ParcelUtils.writeToParcel(dest, destructTime)
    }

    companion object {

        private const val TAG = "BusinessCardMessage"

        @JvmStatic
        fun obtain(id: String?, name: String?, imgUrl: String?, sendUserId: String?, sendUserName: String?, extra: String?) =
            BusinessCardMessage(id, name, imgUrl, sendUserId, sendUserName, extra)

        @JvmField
        val CREATOR: Parcelable.Creator<BusinessCardMessage> = object : Parcelable.Creator<BusinessCardMessage> {
            override fun createFromParcel(source: Parcel) = BusinessCardMessage(source)

            override fun newArray(size: Int) = arrayOfNulls<BusinessCardMessage?>(size)
        }
    }
}
