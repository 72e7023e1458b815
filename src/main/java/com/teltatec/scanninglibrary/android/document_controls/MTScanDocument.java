package com.teltatec.scanninglibrary.android.document_controls;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import unnamed.ErrorLogger;
import unnamed.PageDimensions;

/**
 * A document is a folder: its page images (.jpg or .png) and the text file document.properties
 * with the name, the modified date, the page order and the paper size. Page previews are cached in
 * the folder's previews folder under the page's file name. Every change is written at once.
 */
public class MTScanDocument {

    public static final String PROPERTIES_FILE = "document.properties";
    public static final String PREVIEW_FOLDER = "previews";
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    // The page whose preview waits for previewRotation degrees to be applied, or -1.
    public int updatedPreviewPosition = -1;
    public boolean previewIsDirty;
    public int previewRotation;

    private final File folder;
    private final Properties properties = new Properties();
    private final List<MTScanDocumentPage> pages = new ArrayList<>();

    public MTScanDocument(File folder) {
        this.folder = folder;
        File propertiesFile = new File(folder, PROPERTIES_FILE);
        if (propertiesFile.exists()) {
            try (InputStream in = new FileInputStream(propertiesFile)) {
                properties.load(in);
            } catch (IOException e) {
                ErrorLogger.logException(e);
            }
        }
        String order = properties.getProperty("pages");
        if (order != null) {
            for (String fileName : order.split(",")) {
                if (!fileName.trim().isEmpty()) {
                    pages.add(new MTScanDocumentPage(fileName.trim()));
                }
            }
        } else {
            // Without a stored order the pages are the folder's images, by file name.
            String[] fileNames = folder.list();
            if (fileNames != null) {
                Arrays.sort(fileNames);
                for (String fileName : fileNames) {
                    String lowerCase = fileName.toLowerCase(Locale.US);
                    if (lowerCase.endsWith(".jpg") || lowerCase.endsWith(".png")) {
                        pages.add(new MTScanDocumentPage(fileName));
                    }
                }
            }
        }
    }

    // Every caller passes false, which gives the document's name.
    public String getName(boolean unused) {
        return properties.getProperty("name", folder.getName());
    }

    public File getDocumentFile() {
        return folder;
    }

    public Date getModifiedDate() throws ParseException {
        String modified = properties.getProperty("modified");
        if (modified == null) {
            throw new ParseException("no modified date", 0);
        }
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(modified);
    }

    public void setModifiedDate(Date date) {
        properties.setProperty("modified", new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date));
        save();
    }

    public int getNumberOfPages() {
        return pages.size();
    }

    public MTScanDocumentPage getDocumentPage(int position) {
        return pages.get(position);
    }

    public void movePage(int fromPosition, int toPosition) {
        pages.add(toPosition, pages.remove(fromPosition));
        save();
    }

    /**
     * Returns the page's cached preview, or null when there is none yet. Then, with a handler, the
     * preview is made off the main thread, and the handler gets a message with arg1 = 1 when it
     * was made, 0 when the page image can't be read.
     */
    public Bitmap getPreviewImage(Activity activity, int position, final Handler createHandler, final int size) {
        final File page = pageFile(position);
        final File preview = new File(new File(folder, PREVIEW_FOLDER), page.getName());
        if (preview.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(preview.getPath());
            if (bitmap != null) {
                return bitmap;
            }
        }
        if (createHandler != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Message message = Message.obtain();
                    message.arg1 = createPreview(page, preview, size) ? 1 : 0;
                    createHandler.sendMessage(message);
                }
            }).start();
        }
        return null;
    }

    private static boolean createPreview(File page, File preview, int size) {
        BitmapFactory.Options options = readBounds(page);
        int longestSide = Math.max(options.outWidth, options.outHeight);
        if (longestSide <= 0) {
            return false;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (longestSide / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(page.getPath(), options);
        if (bitmap == null) {
            return false;
        }
        float scale = Math.min(1f, (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        preview.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(preview)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            ErrorLogger.logException(e);
            return false;
        }
    }

    // The stored paper size, or the page image's own width and height when none is stored.
    public PageDimensions getPageSize(int position) {
        String width = properties.getProperty("paper_width");
        String height = properties.getProperty("paper_height");
        if (width != null && height != null) {
            return new PageDimensions(Float.parseFloat(width), Float.parseFloat(height));
        }
        BitmapFactory.Options options = readBounds(pageFile(position));
        return new PageDimensions(options.outWidth, options.outHeight);
    }

    // The image's width and height, read without decoding its pixels; -1 when it can't be read.
    private static BitmapFactory.Options readBounds(File image) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getPath(), options);
        return options;
    }

    public void setPaperSize(PageDimensions paperSize, String unit, int rotation) {
        properties.setProperty("paper_width", String.valueOf(paperSize.width));
        properties.setProperty("paper_height", String.valueOf(paperSize.height));
        properties.setProperty("paper_unit", unit);
        properties.setProperty("paper_rotation", String.valueOf(rotation));
        save();
    }

    // The list adapter of the main screen shows and filters documents by this text.
    @Override
    public String toString() {
        return getName(false);
    }

    private File pageFile(int position) {
        return new File(folder, pages.get(position).getId());
    }

    private void save() {
        StringBuilder order = new StringBuilder();
        for (MTScanDocumentPage page : pages) {
            order.append(order.length() == 0 ? "" : ",").append(page.getId());
        }
        properties.setProperty("pages", order.toString());
        try (OutputStream out = new FileOutputStream(new File(folder, PROPERTIES_FILE))) {
            properties.store(out, null);
        } catch (IOException e) {
            ErrorLogger.logException(e);
        }
    }
}
