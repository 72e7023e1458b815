package com.teltatec.scanninglibrary.android;

import android.app.Activity;
import android.os.Handler;

import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

/**
 * Uploads files and documents to a destination. The cloud services are not part of this code: the
 * destination is a folder path, and an upload is a copy into it, made off the main thread. The
 * success handler then gets an empty message; the failure handler gets one on an I/O error, or
 * when the target is already there and overwrite is false.
 */
public class MTScanTransferHandler {

    public void transferFile(Activity activity, final File file, final String destination, final Handler successHandler, final Handler failureHandler, final boolean overwrite) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                finish(copy(file, new File(destination, file.getName()), overwrite), successHandler, failureHandler);
            }
        }).start();
    }

    // Each document's folder is copied under its own name and taken off the list; the first failure
    // stops the rest, which stay on it.
    public void transferDocuments(Activity activity, final List<MTScanDocument> documents, final String destination, final Handler successHandler, final Handler failureHandler, final boolean overwrite) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean copied = true;
                for (Iterator<MTScanDocument> pending = documents.iterator(); copied && pending.hasNext(); ) {
                    File folder = pending.next().getDocumentFile();
                    copied = copy(folder, new File(destination, folder.getName()), overwrite);
                    if (copied) {
                        pending.remove();
                    }
                }
                finish(copied, successHandler, failureHandler);
            }
        }).start();
    }

    private static void finish(boolean copied, Handler successHandler, Handler failureHandler) {
        (copied ? successHandler : failureHandler).sendEmptyMessage(0);
    }

    private static boolean copy(File source, File target, boolean overwrite) {
        if (target.exists() && !overwrite) {
            return false;
        }
        try {
            // An overwrite replaces the copy, so that what the source no longer holds goes too.
            deleteTree(target);
            copyTree(source, target);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void deleteTree(File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        if (file.exists() && !file.delete()) {
            throw new IOException("cannot delete " + file);
        }
    }

    private static void copyTree(File source, File target) throws IOException {
        if (source.isDirectory()) {
            File[] children = source.listFiles();
            if (!target.isDirectory() && !target.mkdirs()) {
                throw new IOException("cannot create " + target);
            }
            for (File child : children) {
                copyTree(child, new File(target, child.getName()));
            }
            return;
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
