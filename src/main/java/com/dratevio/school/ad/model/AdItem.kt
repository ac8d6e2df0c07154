/*
 * Holds one ad record as a set of nullable, mutable properties. Its identity rests on id alone, so
 * collections treat records that share an id as one ad.
 */
package com.dratevio.school.ad.model

import android.text.TextUtils

class AdItem {

    var id: String? = null

    var position_id: String? = null

    var creator_id: String? = null

    var operator_id: String? = null

    var name: String? = null

    var open_type: Int = 0

    var open_type_str: String? = null

    var link: String? = null

    var image: List<String>? = null

    var advertiser: String? = null

    var description: String? = null

    var style: Int = 0

    var order: Int = 0

    var h5: String? = null

    var status: Int = 0

    var status_str: String? = null

    var advertiser_logo: String? = null

    var advertiser_address: String? = null

    var button_title: String? = null

    var advertiser_contact: String? = null

    var start_time: String? = null

    var start_date: String? = null

    var end_time: String? = null

    var end_date: String? = null

    var remark: String? = null

    var is_point: Int = 0

    var probability: Int = 0

    var created_at: Int = 0

    var updated_at: Int = 0

    /**
     * Only id is compared, and TextUtils.equals counts two null ids as equal. Two items with id
     * "a" but different names therefore match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as AdItem

        return TextUtils.equals(other.id, id)
    }

    /**
     * Kept consistent with equals: a null id gives 31, and equal ids give equal hashes.
     */
    override fun hashCode(): Int {
        return 31 + (id?.hashCode() ?: 0)
    }

}
