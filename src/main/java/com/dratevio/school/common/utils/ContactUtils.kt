/*
 * Reads a picked contact's display name and phone numbers from a content URI, and chooses the most
 * usable number. queryContacts reads only the first row of the given URI to get the name and
 * contact id, then runs a second query on the phone table filtered by that id. Both cursors are
 * closed before it returns. getSuitablePhoneNumber normalizes each candidate and returns the first
 * that passes a pattern check.
 */
package com.dratevio.school.common.utils

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract

import com.dratevio.school.utils.PatternUtils

object ContactUtils {

    fun queryContacts(context: Context, uri: Uri): Pair<String, List<String>> {
        val phones = mutableListOf<String>()
        val contentResolver = context.contentResolver
        // The URI must point at a contacts row that has DISPLAY_NAME and _ID columns.
        val cursor = contentResolver.query(uri, null, null, null, null)
        return cursor?.let {
            if (it.moveToFirst()) {
                val name = it.getString(it.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
                val contactId = it.getString(it.getColumnIndex(ContactsContract.Contacts._ID))
                val phoneCursor = contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId,
                    null,
                    null
                )
                // A null phone cursor still returns the name, with an empty list.
                phoneCursor?.let { cursor ->
                    while (cursor.moveToNext()) {
                        val phoneNumber = cursor.getString(
                            cursor.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone.NUMBER
                            )
                        )
                        phones.add(phoneNumber)
                    }
                    cursor.close()
                }
                it.close()
                // This return leaves queryContacts directly, skipping the close and fallback
                // below.
                return name to phones
            }
            it.close()
            "" to phones
        } ?: ("" to phones)
    }

    fun getSuitablePhoneNumber(phones: List<String>): String {
        if (phones.isEmpty()) {
            return ""
        }

        var result = ""
        for (p in phones) {
            // Non-digits are stripped and a leading 86 is dropped, e.g. "+86 138-0000-0000"
            // becomes "8613800000000" and then "13800000000".
            val phone = p.replace("\\D".toRegex(), "").let {
                if (it.startsWith("86")) it.substring(2) else it
            }
            if (PatternUtils.isSimpleMobile(phone) || PatternUtils.isValid("^\\d{3,4}[_\\-]\\d{7,8}\$", phone)) {
                result = phone
                break
            }
        }
        // If nothing matches, the first entry is returned as it was stored, without normalizing.
        return if (result.isEmpty()) phones[0] else result
    }
}
