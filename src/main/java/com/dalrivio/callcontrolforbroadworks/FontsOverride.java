/*
 * Swaps one of Typeface's static fonts for a font loaded from the app's assets. setDefaultFont
 * loads the asset and passes it to replaceFont, which uses reflection to find the named static
 * field on Typeface and overwrite it, so later reads of that field get the new font. A missing or
 * unwritable field is reported to the log or stack trace and not rethrown.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

public class FontsOverride {
    private final static String TAG = "ccbw.FontsOverride";

    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {

        Log.d(TAG, "setDefaultFont(), fontAssetName: " + fontAssetName);
        final Typeface regular = Typeface.createFromAsset(context.getAssets(), fontAssetName);

        if (regular != null) {
            // font has been loaded successfully
            Log.d(TAG, "setDefaultFont(), regular: " + regular.toString());
        }

        FontsOverride.replaceFont(staticTypefaceFieldName, regular);
    }

    @SuppressLint("PrivateApi")
    protected static void replaceFont(String staticTypefaceFieldName, final Typeface newTypeface) {

        Log.d(TAG, "replaceFont(), staticTypefaceFieldName: " + staticTypefaceFieldName);
        try {
            final Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            staticField.setAccessible(true);
            // A null target object is how reflection writes a static field.
            staticField.set(null, newTypeface);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            Log.d(TAG, "replaceFont() - exception: " + e.getMessage());
        }
    }
}
