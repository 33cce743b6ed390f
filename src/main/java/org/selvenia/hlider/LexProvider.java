package org.selvenia.hlider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import kotlin.jvm.internal.Intrinsics;

/**
 * A content provider that stores nothing itself.
 *
 * Inserting a row with "lang" and "authorities" notifies the observers of the matching
 * registration URI of the configuration provider.
 */
public final class LexProvider extends ContentProvider {
    /**
     * Notifies observers of the configuration provider's registration URI built from the "lang"
     * and "authorities" values.
     *
     * @param uri The URI passed by the caller; it is not used otherwise.
     * @param contentValues A [ContentValues] instance with the "lang" and "authorities" values.
     *
     * @return null
    */
    public Uri insert(Uri uri, ContentValues contentValues) {
        String lang;
        Intrinsics.checkNotNullParameter(uri, "uri");
        if (getContext() != null) {
            if (contentValues == null || (lang = contentValues.getAsString("lang")) == null) {
                lang = "";
            }
            String authorities = (contentValues == null || (authorities = contentValues.getAsString("authorities")) == null) ? "" : authorities;
            Context context = getContext();
            Intrinsics.checkNotNull(context);
            StringBuilder b = new StringBuilder();
            b.append("content://org.selvenia.hlider.keyboard.conf");
            b.append("/conf");
            b.append("/reg/");
            b.append(lang);
            b.append('/');
            b.append(authorities);
            context.getContentResolver().notifyChange(Uri.parse(b.toString()), null);
        }
        return null;
    }

    /**
     * Nothing needs to be set up.
     *
     * @return true always
    */
    public boolean onCreate() {
        return true;
    }

    /**
     * This method is not used in this implementation and returns null.
     *
     * @return This method always returns null.
    */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return null;
    }

    /**
     * This method is not used in this implementation and returns null.
     *
     * @param uri The URI of the table to query.
     *
     * @return The data type as a string. This method always returns null.
    */
    public String getType(Uri uri) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return null;
    }

    /**
     * This method is not used in this implementation and returns 0.
     *
     * @return The number of rows deleted. This method always returns 0.
    */
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return 0;
    }

    /**
     * This method is not used in this implementation and returns 0.
     *
     * @return The number of rows updated. This method always returns 0.
    */
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return 0;
    }
}
