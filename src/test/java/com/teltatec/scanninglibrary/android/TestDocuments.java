package com.teltatec.scanninglibrary.android;

import android.graphics.Bitmap;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Makes document folders, as a user would, in the folder that the main screen lists.
 */
public final class TestDocuments {

    public static File documentsFolder() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "documents");
    }

    // A document folder holding one PNG page per {width, height} pair, named 1.png, 2.png, ...
    public static File create(String name, int[]... pageSizes) throws IOException {
        File folder = new File(documentsFolder(), name);
        folder.mkdirs();
        for (int i = 0; i < pageSizes.length; i++) {
            writeImage(new File(folder, (i + 1) + ".png"), pageSizes[i][0], pageSizes[i][1]);
        }
        return folder;
    }

    public static void writeImage(File file, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private TestDocuments() {
    }
}
