/*
 * Checks that an insert into the lex content provider notifies observers of a conf registration
 * URI. The test expects that URI to be built from the inserted lang and authorities values.
 */
package org.selvenia.hlider

import android.content.ContentValues
import android.database.ContentObserver
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LexProviderTest {
    @Test
    fun insertNotifiesTheRegistrationUriOfItsLanguageAndAuthorities() {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        val changed = mutableListOf<Uri?>()
        val observer = object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean, uri: Uri?) { changed.add(uri) }
        }
        // The last two path segments, EN and com.example.dict, are the lang and authorities values
        // put at 55, so a wrong segment order or a dropped value means no matching notification.
        val reg = Uri.parse("content://org.selvenia.hlider.keyboard.conf/conf/reg/EN/com.example.dict")
        // Passing false for notifyForDescendants means only a change reported on exactly this URI
        // is recorded, not one on a child path.
        resolver.registerContentObserver(reg, false, observer)
        val values = ContentValues().apply { put("lang", "EN"); put("authorities", "com.example.dict") }
        resolver.insert(Uri.parse("content://org.selvenia.hlider.keyboard.lex"), values)
        // Exactly one notification is expected, so a second notify or one on another URI fails the
        // test.
        assertEquals(listOf(reg), changed)
    }
}
