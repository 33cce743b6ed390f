/*
 * Round-trips settings through ConfStore and the provider under Robolectric. A later write to the
 * same name must be what reads back, and missing or non-numeric values fall back to the caller's
 * default.
 */
package app.bridge

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfStoreTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun valuesAndIntsRoundTripThroughTheProvider() {
        ConfStore.setConfValue(context, "Theme", "NIGHT")
        ConfStore.setConfValue(context, "Slide", "5")
        ConfStore.setConfValue(context, "Theme", "LIGHT")
        assertEquals("LIGHT", ConfStore.getConfValue(context, "Theme", ""))
        assertEquals(5, ConfStore.getConfInt(context, "Slide", 3))
    }

    @Test
    fun absentOrNonNumericGivesTheDefault() {
        assertEquals("x", ConfStore.getConfValue(context, "Theme", "x"))
        assertEquals(3, ConfStore.getConfInt(context, "Slide", 3))
        // The text "fast" is stored, so parseIntOr fails and getConfInt returns 3.
        ConfStore.setConfValue(context, "Slide", "fast")
        assertEquals(3, ConfStore.getConfInt(context, "Slide", 3))
    }
}
