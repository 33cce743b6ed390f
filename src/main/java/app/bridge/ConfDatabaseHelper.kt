package app.bridge

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The keyboard's configuration database: settings in "conf" and dictionary words in "lex", each
 * row of "lex" holding the words stored under one prefix of one language.
 */
class ConfDatabaseHelper(context: Context?) : SQLiteOpenHelper(context, "conf.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE conf (name TEXT, value TEXT)")
        db.execSQL("CREATE TABLE lex (lang TEXT, name TEXT, value TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}
