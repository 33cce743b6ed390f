/*
 * Exercises the keyboard's configuration content provider through the application's
 * ContentResolver. The provider has a conf table of name and value pairs and a lex table of
 * language, prefix and word endings. An update to the Dict name rebuilds the whole lex table from
 * a word list. Any URI other than these two tables is refused with null or zero.
 */
package org.selvenia.hlider

import android.content.ContentValues
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigProviderTest {
    private val resolver = RuntimeEnvironment.getApplication().contentResolver
    private val conf = Uri.parse("content://org.selvenia.hlider.keyboard.conf/conf")
    private val lex = Uri.parse("content://org.selvenia.hlider.keyboard.conf/lex")

    /**
     * Reads every row of the given columns as strings, in projection order. query gives null for
     * an unknown URI, so this helper serves only the two tables.
     */
    private fun rows(uri: Uri, vararg columns: String): List<List<String>> {
        val result = mutableListOf<List<String>>()
        resolver.query(uri, arrayOf(*columns), null, null, null)!!.use {
            while (it.moveToNext()) result.add(columns.indices.map { i -> it.getString(i) })
        }
        return result
    }

    private fun values(vararg pairs: Pair<String, String>) =
        ContentValues().apply { for ((k, v) in pairs) put(k, v) }

    @Test
    fun insertQueryUpdateDeleteOnBothTables() {
        resolver.insert(conf, values("name" to "Theme", "value" to "LIGHT"))
        resolver.insert(lex, values("lang" to "EN", "name" to "h", "value" to "ello"))
        assertEquals(1, resolver.update(conf, values("value" to "NIGHT"), "name=?", arrayOf("Theme")))
        assertEquals(listOf(listOf("Theme", "NIGHT")), rows(conf, "name", "value"))
        assertEquals(listOf(listOf("EN", "h", "ello")), rows(lex, "lang", "name", "value"))
        assertEquals(1, resolver.delete(conf, "name=?", arrayOf("Theme")))
        assertEquals(1, resolver.delete(lex, null, null))
        assertEquals(emptyList<List<String>>(), rows(conf, "name"))
    }

    @Test
    fun updateOfAnAbsentNameInsertsIt() {
        // An update that matches no name inserts the pair and still reports one row.
        assertEquals(1, resolver.update(conf, values("value" to "3"), "name=?", arrayOf("Slide")))
        assertEquals(listOf(listOf("Slide", "3")), rows(conf, "name", "value"))
    }

    @Test
    fun dictUpdateReplacesLexWithWordsUnderTheirShortestPrefixWithRoom() {
        resolver.insert(lex, values("lang" to "RU", "name" to "old", "value" to "x"))
        // Language headers are upper-cased into codes, and the repeated help is stored once. Each
        // word is stored as the rest after a prefix: h takes hello, help, helm and hero, and heat,
        // a fifth word, moves to the longer prefix he. The earlier RU row is gone.
        val dict = "en:\nhello\nhelp\nhelm\nhero\nheat\nhelp\nab\nDE:\nHaus\n"
        assertEquals(1, resolver.update(conf, values("value" to dict), "name=?", arrayOf("Dict")))
        assertEquals(
            listOf(listOf("EN", "h", "ello elp elm ero"), listOf("EN", "he", "at"), listOf("DE", "h", "aus")),
            rows(lex, "lang", "name", "value"))
        // The text itself stays under "Dict", replaced by the next one
        resolver.update(conf, values("value" to "EN:\nhi\n"), "name=?", arrayOf("Dict"))
        assertEquals(listOf(listOf("Dict", "EN:\nhi\n")), rows(conf, "name", "value"))
    }

    @Test
    fun unknownUriGivesNullOrZero() {
        val other = Uri.parse("content://org.selvenia.hlider.keyboard.conf/other")
        // Every operation on an unknown path gives null or zero instead of throwing.
        assertNull(resolver.query(other, null, null, null, null))
        assertNull(resolver.insert(other, values("name" to "a")))
        assertEquals(0, resolver.update(other, values("value" to "a"), "name=?", arrayOf("a")))
        assertEquals(0, resolver.delete(other, null, null))
        assertEquals(0, resolver.bulkInsert(other, arrayOf(values("name" to "a"))))
    }
}
