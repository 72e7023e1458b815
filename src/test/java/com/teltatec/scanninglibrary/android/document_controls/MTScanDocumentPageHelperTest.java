/*
 * Checks MTScanDocument's page size, paper-size matching through
 * MTScanDocumentPageHelper.getPaperSizeForScale, modified-date parsing and preview creation.
 * match() runs the helper on one MTScanDocument, then reads the page size back through a second
 * instance on the same folder, so each match is also checked to be stored. The default locale
 * decides which paper size is tried first; each test sets it and restoreLocale puts it back.
 * awaitPreview requests a preview with a main-looper Handler and waits up to about five seconds
 * for the message's arg1.
 */
package com.teltatec.scanninglibrary.android.document_controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.teltatec.scanninglibrary.android.TestDocuments;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Locale;

import unnamed.PageDimensions;

@RunWith(RobolectricTestRunner.class)
public class MTScanDocumentPageHelperTest {

    private final Locale savedLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(savedLocale);
    }

    @Test
    public void matchedPaperSizeIsStoredOnTheDocument() throws IOException {
        Locale.setDefault(Locale.US);
        File folder = TestDocuments.create("Letter", new int[]{850, 1100});
        // Before any matching, getPageSize reports the image's pixel size.
        PageDimensions image = new MTScanDocument(folder).getPageSize(0);
        assertSize(850, 1100, image);

        // 850 / 1100 ≈ 0.773, the same ratio as Letter's 8.5 / 11.
        assertSize(8.5f, 11f, match(folder, image.width / image.height));
    }

    @Test
    public void localeDecidesTheFirstMatchInBothOrientations() throws IOException {
        // 0.74 lies within 5% of both Letter and A4.
        File folder = TestDocuments.create("Overlap", new int[]{740, 1000});

        Locale.setDefault(Locale.US);
        // Under US the first of the two close matches is Letter; the inverse ratio 1 / 0.74 gives
        // Letter in landscape, 11 by 8.5.
        assertSize(8.5f, 11f, match(folder, 0.74f));
        assertSize(11f, 8.5f, match(folder, 1 / 0.74f));

        Locale.setDefault(Locale.GERMANY);
        // Under GERMANY A4 comes first, 8.3 by 11.7 and its landscape form.
        assertSize(8.3f, 11.7f, match(folder, 0.74f));
        assertSize(11.7f, 8.3f, match(folder, 1 / 0.74f));
    }

    @Test
    public void narrowReceiptMatchesInBothOrientationsAndTheRestFallBackToAWideReceipt() throws IOException {
        File folder = TestDocuments.create("Receipt", new int[]{250, 1000});

        for (Locale locale : new Locale[]{Locale.US, Locale.GERMANY}) {
            Locale.setDefault(locale);
            // 0.45 equals 2.25 / 5 and matches the narrow receipt; 2.2 is close to 5 / 2.25 ≈
            // 2.22, its landscape form.
            assertSize(2.25f, 5f, match(folder, 0.45f));
            assertSize(5f, 2.25f, match(folder, 2.2f));
            // The fallback keeps 3.125 as the short side and derives the other from the ratio:
            // 3.125 / 0.25 = 12.5 high, and 3.125 × 2.5 = 7.8125 wide.
            assertSize(3.125f, 12.5f, match(folder, 0.25f));
            assertSize(7.8125f, 3.125f, match(folder, 2.5f));
        }
    }

    @Test
    public void unreadableModifiedDateThrowsParseException() throws Exception {
        // Created without pages: an empty folder that holds only the properties file written next.
        File garbage = TestDocuments.create("Garbage");
        writeProperties(garbage, "modified=garbage\n");
        File none = TestDocuments.create("None");
        writeProperties(none, "name=No date\n");
        File readable = TestDocuments.create("Readable");
        writeProperties(readable, "modified=2026-03-14 09:30:00\n");

        assertThrows(ParseException.class, () -> new MTScanDocument(garbage).getModifiedDate());
        // A missing modified key throws the same ParseException as an unreadable value.
        assertThrows(ParseException.class, () -> new MTScanDocument(none).getModifiedDate());

        Calendar expected = Calendar.getInstance();
        // clear() zeroes the milliseconds as well, so the expected Date can be compared exactly.
        expected.clear();
        expected.set(2026, Calendar.MARCH, 14, 9, 30, 0);
        // The stored text is read as a time in the default zone.
        assertEquals(expected.getTime(), new MTScanDocument(readable).getModifiedDate());
    }

    @Test
    public void previewReportsWhetherItWasMadeAndIsThenCached() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File folder = TestDocuments.create("Previews", new int[]{1, 1}, new int[]{400, 200});
        // Page 1 becomes text, so with invalid data disallowed it cannot be decoded.
        Files.write(new File(folder, "1.png").toPath(), "not an image".getBytes("UTF-8"));
        MTScanDocument document = new MTScanDocument(folder);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Without a handler and with nothing cached, the call returns null.
        assertNull(document.getPreviewImage(activity, 0, null, 100));
        // A preview that could not be made is reported with arg1 0, and nothing is cached for that
        // page.
        assertEquals(0, awaitPreview(document, activity, 0));
        assertNull(document.getPreviewImage(activity, 0, null, 100));

        // The 400 × 200 page reports 1, and its cached preview is scaled to width 100 keeping the
        // aspect ratio: 200 × 100 / 400 = 50 high.
        assertEquals(1, awaitPreview(document, activity, 1));
        Bitmap cached = document.getPreviewImage(activity, 1, null, 100);
        assertNotNull(cached);
        assertEquals(100, cached.getWidth());
        assertEquals(50, cached.getHeight());
    }

    // Matches on the document, then checks the size that a new document on the folder reads back.
    private static PageDimensions match(File folder, float scale) {
        PageDimensions size = MTScanDocumentPageHelper.getPaperSizeForScale(new MTScanDocument(folder), 0, scale);
        PageDimensions stored = new MTScanDocument(folder).getPageSize(0);
        assertSize(size.width, size.height, stored);
        return size;
    }

    private static void assertSize(float width, float height, PageDimensions size) {
        // Allows a difference of 0.001 for float rounding.
        assertEquals(width, size.width, 0.001f);
        assertEquals(height, size.height, 0.001f);
    }

    private static void writeProperties(File folder, String text) throws IOException {
        try (FileWriter writer = new FileWriter(new File(folder, MTScanDocument.PROPERTIES_FILE))) {
            writer.write(text);
        }
    }

    // Asks for the preview with a handler and returns the arg1 it reports.
    private static int awaitPreview(MTScanDocument document, Activity activity, int position) throws InterruptedException {
        // -1 marks "no message yet"; the one-element array lets the lambda write the value back.
        final int[] arg1 = {-1};
        Handler handler = new Handler(Looper.getMainLooper(), message -> {
            arg1[0] = message.arg1;
            return true;
        });
        // A call with a handler also returns null; the result is reported later through the
        // handler.
        assertNull(document.getPreviewImage(activity, position, handler, 100));
        for (int i = 0; i < 500 && arg1[0] == -1; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no preview message", arg1[0] != -1);
        return arg1[0];
    }
}
