package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class HLFileUtil {
    private HLFileUtil() {}

    /** An empty .jpg in the app's images folder (shared through the FileProvider) for the camera to fill. */
    public static File createImageFile(Context context) throws IOException {
        File directory = new File(context.getFilesDir(), "images");
        // isDirectory is checked first because mkdirs returns false when the folder already
        // exists.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Can't create " + directory);
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // createTempFile adds a unique part to the name, so two photos taken in the same second
        // still get different files.
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", directory);
    }
}
