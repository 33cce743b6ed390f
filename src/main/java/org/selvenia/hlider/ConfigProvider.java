package org.selvenia.hlider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.bridge.ConfDatabaseHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * A content provider for the keyboard's configuration database.
 *
 * This class extends the [ContentProvider] class and gives access to the "conf" and "lex" tables.
 */
public final class ConfigProvider extends ContentProvider {
    public ConfDatabaseHelper dbHelper;
    public SQLiteDatabase database;

    public final Map<Integer, String> tableNames = MapsKt.mapOf(new Pair[]{
        new Pair<>(1, "conf"),
        new Pair<>(2, "lex")
    });

    /**
     * Called when the provider is created.
     *
     * This method sets up the database helper and opens the writable database.
     *
     * @return true always.
    */
    public final boolean onCreate() {
        dbHelper = new ConfDatabaseHelper(getContext());
        database = dbHelper.getWritableDatabase();
        return true;
    }

    /**
     * A [UriMatcher] instance used to match URIs.
    */
    public final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    {
        Iterator it = tableNames.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            uriMatcher.addURI("org.selvenia.hlider.keyboard.conf", (String) entry.getValue(), ((Number) entry.getKey()).intValue());
        }
    }

    /**
     * Inserts a new row into the table that matches the URI.
     *
     * @param uri The URI of the table to insert into.
     * @param values A [ContentValues] instance containing the values to be inserted.
     *
     * @return null always.
    */
    public final Uri insert(Uri uri, ContentValues values) {
        String table;
        Intrinsics.checkNotNullParameter(uri, "uri");
        int type = uriMatcher.match(uri);
        if (tableNames.containsKey(Integer.valueOf(type))) {
            table = tableNames.get(Integer.valueOf(type));
        } else {
            table = "";
        }
        if (type == 1 || type == 2) {
            if (database != null) {
                database.insert(table, null, values);
                return null;
            }
        }
        return null;
    }

    /**
     * For the "lex" table, replaces all rows with the given ones in one transaction; rows that fail
     * to insert are skipped.
     *
     * @param uri The URI of the table to insert into.
     * @param valuesArray An array of [ContentValues] instances to be inserted.
     *
     * @return 0 always.
    */
    public final int bulkInsert(Uri uri, ContentValues[] valuesArray) {
        String table;
        Intrinsics.checkNotNullParameter(uri, "uri");
        Intrinsics.checkNotNullParameter(valuesArray, "values");
        int type = uriMatcher.match(uri);
        if (tableNames.containsKey(Integer.valueOf(type))) {
            table = tableNames.get(Integer.valueOf(type));
        } else {
            table = "";
        }
        if (type == 2) {
            if (database != null) {
                database.beginTransaction();
            }
            try {
                if (database != null) {
                    database.delete(table, null, null);
                }
                for (ContentValues values : valuesArray) {
                    try {
                        if (database != null) {
                            database.insert(table, null, values);
                        }
                    } catch (Exception e) {
                    }
                }
                if (database != null) {
                    database.setTransactionSuccessful();
                }
            } finally {
                if (database != null) {
                    database.endTransaction();
                }
            }
        }
        return 0;
    }

    /**
     * Queries the database for rows matching the provided URI, projection, and selection.
     *
     * @param uri The URI of the table to query.
     * @param projection An array of columns to include in the result.
     * @param selection A string containing the selection criteria for the query.
     * @param selectionArgs An array of values to be bound to the placeholders in the selection string.
     * @param sortOrder An optional string containing the sort order for the results.
     *
     * @return A [Cursor] containing the result set, or null if the URI matches no table.
    */
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        Intrinsics.checkNotNullParameter(uri, "uri");
        int type = uriMatcher.match(uri);
        if (tableNames.containsKey(Integer.valueOf(type))) {
            table = tableNames.get(Integer.valueOf(type));
        } else {
            table = "";
        }
        Cursor cursor = null;
        if (type == 1 || type == 2) {
            if (database != null) {
                cursor = database.query(table, projection, selection, selectionArgs, null, null, sortOrder);
            }
            return cursor;
        }
        return null;
    }

    /**
     * Deletes rows from the database matching the provided URI and selection criteria.
     *
     * @param uri The URI of the table to delete from.
     * @param selection A string containing the selection criteria for the delete operation.
     * @param selectionArgs An array of values to be bound to the placeholders in the selection string.
     *
     * @return The number of rows deleted.
    */
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        String table;
        Intrinsics.checkNotNullParameter(uri, "uri");
        int type = uriMatcher.match(uri);
        if (tableNames.containsKey(Integer.valueOf(type))) {
            table = tableNames.get(Integer.valueOf(type));
        } else {
            table = "";
        }
        if (type == 1 || type == 2) {
            if (database != null) {
                return database.delete(table, selection, selectionArgs);
            }
            return 0;
        }
        return 0;
    }

    /**
     * Updates rows in the database matching the provided URI and selection criteria. When no row
     * was updated, the values are inserted as a new row named after the first selection argument.
     *
     * An update of the "conf" table whose first selection argument is "Dict" stores the dictionary
     * text in "value" as the row "Dict", and parses it to replace the "lex" table with it.
     *
     * @param uri The URI of the table to update.
     * @param values A [ContentValues] instance containing the new values to be updated.
     * @param selection A string containing the selection criteria for the update operation.
     * @param selectionArgs An array of values to be bound to the placeholders in the selection string.
     *
     * @return The number of rows updated, 1 if a row was inserted or a dictionary was stored, else 0.
    */
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table;
        String value;
        Intrinsics.checkNotNullParameter(uri, "uri");
        int updated;
        database = dbHelper != null ? dbHelper.getWritableDatabase() : null;
        int type = uriMatcher.match(uri);
        if (tableNames.containsKey(Integer.valueOf(type))) {
            table = tableNames.get(Integer.valueOf(type));
        } else {
            table = "";
        }
        if (type == 1 && Intrinsics.areEqual(selectionArgs != null ? selectionArgs[0] : null, "Dict")) {
            String dictText = (values == null || (value = values.getAsString("value")) == null) ? "" : value;
            Intrinsics.checkNotNullParameter(dictText, "dictText");
            if (getContext() != null) {
                LinkedHashMap prefixesByLang = new LinkedHashMap();
                String currentLang = "";
                Iterator it = StringsKt.split(dictText, new String[]{"\n"}, false, 0).iterator();
                while (it.hasNext()) {
                    String line = (String) it.next();
                    if (line.length() <= 2 || line.charAt(2) != ':') {
                        if (!Intrinsics.areEqual(currentLang, "") && line.length() > 2) {
                            // Store the rest of the line under its shortest prefix that still has
                            // fewer than four entries; stop once it is already stored.
                            int i = 0;
                            int longestPrefix = line.length() - 1;
                            if (longestPrefix > 0) {
                                while (true) {
                                    int prefixLength = i + 1;
                                    String prefix = line.substring(0, prefixLength);
                                    Intrinsics.checkNotNullExpressionValue(prefix, "this as java.lang.String\u2026ing(startIndex, endIndex)");
                                    String remainder = line.substring(prefixLength);
                                    Intrinsics.checkNotNullExpressionValue(remainder, "this as java.lang.String).substring(startIndex)");
                                    Map prefixes = (Map) prefixesByLang.get(currentLang);
                                    Intrinsics.checkNotNull(prefixes);
                                    if (!prefixes.containsKey(prefix)) {
                                        prefixes.put(prefix, new ArrayList());
                                    }
                                    List words = (List) prefixes.get(prefix);
                                    Intrinsics.checkNotNull(words);
                                    if (words.contains(remainder)) {
                                        break;
                                    }
                                    if (words.size() < 4) {
                                        words.add(remainder);
                                        break;
                                    }
                                    if (prefixLength >= longestPrefix) {
                                        break;
                                    }
                                    i = prefixLength;
                                }
                            }
                        }
                    } else {
                        // A line such as "EN:" starts the entries of a language
                        String substring = line.substring(0, 2);
                        Intrinsics.checkNotNullExpressionValue(substring, "this as java.lang.String\u2026ing(startIndex, endIndex)");
                        String upperCase = substring.toUpperCase(Locale.ROOT);
                        Intrinsics.checkNotNullExpressionValue(upperCase, "this as java.lang.String).toUpperCase(Locale.ROOT)");
                        currentLang = upperCase;
                        if (!prefixesByLang.containsKey(currentLang)) {
                            prefixesByLang.put(currentLang, new LinkedHashMap());
                        }
                    }
                }
                ContentValues[] valuesArray = new ContentValues[0];

                Iterator it2 = prefixesByLang.entrySet().iterator();
                while (it2.hasNext()) {
                    Map.Entry entry = (Map.Entry) it2.next();
                    String langKey = (String) entry.getKey();
                    Map block = (Map) entry.getValue();
                    for (Map.Entry entry2 : (Set<Map.Entry>) block.entrySet()) {
                        String nameKey = (String) entry2.getKey();
                        List words = (List) entry2.getValue();
                        ContentValues newRow = new ContentValues();
                        newRow.put("lang", langKey);
                        String lowerCase = nameKey.toLowerCase(Locale.ROOT);
                        Intrinsics.checkNotNullExpressionValue(lowerCase, "this as java.lang.String).toLowerCase(Locale.ROOT)");
                        newRow.put("name", lowerCase);
                        newRow.put("value", CollectionsKt.joinToString(words, " ", "", "", -1, "...", null));
                        Intrinsics.checkNotNullParameter(valuesArray, "<this>");
                        int length = valuesArray.length;
                        ContentValues[] output = Arrays.copyOf(valuesArray, length + 1);
                        output[length] = newRow;
                        valuesArray = output;
                    }
                }

                Context ctx = getContext();
                Intrinsics.checkNotNull(ctx);
                ctx.getContentResolver()
                        .bulkInsert(Uri.parse("content://org.selvenia.hlider.keyboard.conf/lex"), valuesArray);
            }
            if (database != null && values != null) {
                database.delete(table, "name=?", selectionArgs);
                values.put("name", "Dict");
                database.insert(table, null, values);
            }
            return 1;
        }
        if (type == 1 || type == 2) {
            if (database != null) {
                updated = database.update(table, values, selection, selectionArgs);
            } else {
                updated = 0;
            }
            if (updated < 1) {

                if (values != null) {
                    values.put("name", selectionArgs != null ? selectionArgs[0] : null);
                }
                long inserted = database != null ? database.insert(table, null, values) : -1;
                updated = inserted >= 0 ? 1 : 0;
            }
            return updated;
        }
        return 0;
    }

    /**
     * Returns the type of data for the provided URI.
     *
     * @param uri The URI to retrieve the type information for.
     *
     * @return null always.
    */
    public final String getType(Uri uri) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return null;
    }
}
