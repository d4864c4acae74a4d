/*
 * Builds content URIs for app files through this package's FileProvider.
 */
package com.pu.teenpatti.cup.android.provider;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * The app's FileProvider (authority "<package>.fileprovider", paths in res/xml/file_paths.xml).
 */
public class BasicFileProvider extends FileProvider {

    public static Uri getUriForFile(Context context, File file) {
        // The authority follows the package, so package "a.b" gives "a.b.fileprovider".
        return getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
