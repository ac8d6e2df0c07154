/*
 * Ad content sent as a chat message, holding six nullable strings plus the destruct flag and time
 * kept by MessageContent. It has two wire forms that must stay in step. The first is JSON bytes,
 * written by encode and read by the ByteArray constructor, where the destruct state travels under
 * the keys isBurnAfterRead and burnDuration. The second is a Parcel, written by writeToParcel and
 * read back through CREATOR and the Parcel constructor. JSON errors are logged and leave the
 * affected fields as they were.
 */
package com.dratevio.school.im.ad

import android.os.Parcel
import android.os.Parcelable
import io.rong.common.ParcelUtils
import io.rong.imlib.DestructionTag
import io.rong.imlib.MessageTag
import io.rong.imlib.model.MessageContent
import java.io.UnsupportedEncodingException
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

@DestructionTag
@MessageTag(value = "app:adMsg", flag = 3)
class AdMessage : MessageContent {

    var id: String? = null
    var title: String? = null
    var logo: String? = null
    var image: String? = null
    var link: String? = null
    var extra: String? = null

    constructor()

    constructor(
        id: String?,
        title: String?,
        logo: String?,
        image: String?,
        link: String?,
        extra: String?
    ) {
        this.id = id
        this.title = title
        this.logo = logo
        this.image = image
        this.link = link
        this.extra = extra
    }

    /**
     * Reads in exactly the order writeToParcel writes: the six strings, then the destruct flag as
     * an int where only 1 means true, then the destruct time as a long. Changing one side without
     * the other shifts every later field.
     */
    constructor(source: Parcel) : this() {
        id = source.readString()
        title = source.readString()
        logo = source.readString()
        image = source.readString()
        link = source.readString()
        extra = source.readString()
        val read = ParcelUtils.readIntFromParcel(source)
        isDestruct = read == 1
        destructTime = ParcelUtils.readLongFromParcel(source)
    }

    constructor(data: ByteArray) {
        var jsonStr: String? = null
        try {
            jsonStr = String(data, charset("UTF-8"))
        } catch (e: UnsupportedEncodingException) {
            Timber.tag(TAG).e(e)
        }
        // If the text is not valid JSON, the JSONObject constructor throws before any field is
        // set, so all six strings stay null and the destruct fields are untouched.
        if (jsonStr != null) {
            try {
                val jsonObj = JSONObject(jsonStr)
                // A key absent from the payload leaves its field null; because JSONObject.put
                // drops a null value in encode, a null field comes back null after a round trip.
                if (jsonObj.has("id")) {
                    id = jsonObj.optString("id")
                }
                if (jsonObj.has("title")) {
                    title = jsonObj.optString("title")
                }
                if (jsonObj.has("logo")) {
                    logo = jsonObj.optString("logo")
                }
                if (jsonObj.has("image")) {
                    image = jsonObj.optString("image")
                }
                if (jsonObj.has("link")) {
                    link = jsonObj.optString("link")
                }
                if (jsonObj.has("extra")) {
                    extra = jsonObj.optString("extra")
                }
                // Missing destruct keys read as false and 0.
                isDestruct = jsonObj.optBoolean("isBurnAfterRead")
                destructTime = jsonObj.optLong("burnDuration")
            } catch (e: JSONException) {
                Timber.tag(TAG).e(e)
            }
        }
    }

    /**
     * Returns null only if UTF-8 encoding fails; a failure while filling the object still yields
     * the bytes of whatever was put before it.
     */
    override fun encode(): ByteArray? {
        val jsonObj = JSONObject()
        try {
            jsonObj.put("id", id)
            jsonObj.put("title", title)
            jsonObj.put("logo", logo)
            jsonObj.put("image", image)
            jsonObj.put("link", link)
            jsonObj.put("extra", extra)
            jsonObj.put("isBurnAfterRead", isDestruct)
            jsonObj.put("burnDuration", destructTime)
        } catch (e: Exception) {
            Timber.tag(TAG).e(e)
        }
        try {
            return jsonObj.toString().toByteArray(charset("UTF-8"))
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
        return null
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(title)
        dest.writeString(logo)
        dest.writeString(image)
        dest.writeString(link)
        dest.writeString(extra)
        // The boolean is stored as 1 or 0 to match the int that the Parcel constructor reads.
        ParcelUtils.writeToParcel(dest, if (isDestruct) 1 else 0)
        ParcelUtils.writeToParcel(dest, destructTime)
    }

    companion object {

        private const val TAG = "AdMessage"

        /**
         * JvmStatic lets Java callers write AdMessage.obtain without going through Companion.
         */
        @JvmStatic
        fun obtain(
            id: String?,
            title: String?,
            logo: String?,
            image: String?,
            link: String?,
            extra: String?
        ) = AdMessage(
            id,
            title,
            logo,
            image,
            link,
            extra
        )

        /**
         * Android looks up a Parcelable's creator through a static CREATOR field, which JvmField
         * exposes.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<AdMessage> = object : Parcelable.Creator<AdMessage> {
            override fun createFromParcel(source: Parcel) = AdMessage(source)

            override fun newArray(size: Int) = arrayOfNulls<AdMessage?>(size)
        }
    }
}
