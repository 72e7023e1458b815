/*
 * Checks the dialogs that ScannerErrorHandler shows for failed uploads and for plain error codes,
 * on a Robolectric preview activity. Each upload test first sets the handler's errorType,
 * documents and documentsByErrorType fields through failed(). It then calls showUploadErrorDialog
 * and presses buttons on the dialog that appears. click() presses a button and keeps turning the
 * main looper until a newer dialog appears or the error type's entry leaves documentsByErrorType,
 * because the outcome arrives on later looper turns. Copies land in the temporary destination
 * folder set in setUp, and assertSameFile compares them byte for byte with their source pages.
 */
package com.teltatec.scanninglibrary.android;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.teltatec.jotnotscanner.android.R;
import com.teltatec.scanninglibrary.android.ScannerErrorHandler.Errors;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocumentPagePreviewActivity;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccountActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ScannerErrorHandlerTest {

    /**
     * Each test gets a fresh directory, which JUnit deletes when the test ends.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private MTScanDocumentPagePreviewActivity activity;
    private ScannerErrorHandler handler;
    private File destination;

    @Before
    public void setUp() throws Exception {
        // setup() takes the activity through create, start and resume, so the handler can show
        // dialogs on it.
        activity = Robolectric.buildActivity(MTScanDocumentPagePreviewActivity.class).setup().get();
        handler = new ScannerErrorHandler(activity);
        destination = temp.newFolder("destination");
        // The handler writes copies into this test-owned folder, where the assertions can read
        // them back.
        handler.destination = destination.getPath();
    }

    @Test
    public void retryUploadsTheFirstDocumentThenOffersTheNext() throws Exception {
        // The two pages differ in size, so their PNG bytes differ and a page copied under the
        // wrong document fails assertSameFile.
        File first = TestDocuments.create("First", new int[]{40, 30});
        File second = TestDocuments.create("Second", new int[]{30, 40});
        failed("file_upload", first, second);

        handler.showUploadErrorDialog(true);
        // Positive retries only the first queued document, and the returned dialog is the prompt
        // for the next one; at that point Second has not been copied yet.
        Dialog next = click(shown(R.string.document_error_file_upload), BUTTON_POSITIVE);
        assertSameFile(new File(first, "1.png"), new File(destination, "First/1.png"));
        assertFalse(new File(destination, "Second").exists());

        // Retrying from the second prompt copies Second, which empties the queue, so the
        // file_upload key is removed from the map.
        click(next, BUTTON_POSITIVE);
        assertSameFile(new File(second, "1.png"), new File(destination, "Second/1.png"));
        assertFalse(handler.documentsByErrorType.containsKey("file_upload"));

        // "Retry all" uploads every waiting document and ends there.
        File[] documents = {TestDocuments.create("Third", new int[]{40, 30}),
                TestDocuments.create("Fourth", new int[]{30, 40}), TestDocuments.create("Fifth", new int[]{50, 30})};
        failed("connection", documents);
        handler.showUploadErrorDialog(true);
        Dialog dialog = shown(R.string.document_upload_failed_connection);
        // Here the negative button retries every document. No new dialog follows, so click()
        // returns the same dialog and stops waiting only once the connection key is gone.
        assertSame(dialog, click(dialog, BUTTON_NEGATIVE));
        for (File folder : documents) {
            assertSameFile(new File(folder, "1.png"), new File(destination, folder.getName() + "/1.png"));
        }
        assertTrue(handler.documents.isEmpty());
        assertFalse(handler.documentsByErrorType.containsKey("connection"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void presentDocumentFailsUntilUploadChangesReplacesTheCopy() throws Exception {
        File document = TestDocuments.create("Changed", new int[]{40, 30});
        File copy = new File(destination, "Changed");
        // A stale copy with two pages is already at the destination before the upload is retried.
        copy.mkdirs();
        TestDocuments.writeImage(new File(copy, "1.png"), 10, 10);
        TestDocuments.writeImage(new File(copy, "2.png"), 10, 10); // a page deleted since
        failed("file_upload", document);

        handler.showUploadErrorDialog(true);
        // A plain retry for file_upload leaves the existing copy alone: it still holds both files
        // afterwards.
        click(shown(R.string.document_error_file_upload), BUTTON_POSITIVE).dismiss();
        assertEquals(2, copy.list().length);

        failed("file_conflict", document);
        handler.showUploadErrorDialog(true);
        // For file_conflict the negative button replaces the copy: afterwards only 1.png remains,
        // equal to the document's page, so the stale 2.png is gone.
        click(shown(R.string.document_upload_conflict_error), BUTTON_NEGATIVE);
        assertSameFile(new File(document, "1.png"), new File(copy, "1.png"));
        assertArrayEquals(new String[]{"1.png"}, copy.list());
    }

    @Test
    public void authenticationOpensCloudAccountSettings() throws Exception {
        failed("authentication", TestDocuments.create("Signed out", new int[]{40, 30}));

        handler.showUploadErrorDialog(true);
        // press() rather than click(), because this button starts an activity and no upload
        // outcome follows.
        press(shown(R.string.document_error_authentication), BUTTON_POSITIVE);

        assertEquals(CloudAccountActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void errorCodesShowTheirMessageWithOkOrDismiss() {
        // NO_EMAIL_APP gets a "Dismiss" button, while SHARING_UNSELECTED_PAGES gets "OK".
        handler.showError(Errors.NO_EMAIL_APP);
        assertEquals("Dismiss", label(shown(R.string.no_email_app)));
        handler.showError(Errors.SHARING_UNSELECTED_PAGES);
        assertEquals("OK", label(shown(R.string.no_selected_page_share)));

        // With CUSTOM the message text is the second argument rather than a string resource.
        handler.showDialog(Errors.CUSTOM, "Page 2 is damaged.", null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Page 2 is damaged.", message(dialog));
        assertEquals("Dismiss", label(dialog));
    }

    // The failed documents, set as the uploading code sets them.
    private void failed(String errorType, File... folders) {
        handler.errorType = errorType;
        handler.documents = new ArrayList<>();
        for (File folder : folders) handler.documents.add(new MTScanDocument(folder));
        // The map entry and handler.documents are the same list object, as the uploading code
        // leaves them.
        handler.documentsByErrorType = new HashMap<>();
        handler.documentsByErrorType.put(errorType, handler.documents);
    }

    // Clicks, then waits for the upload's outcome: a new dialog, or the error type cleared.
    private Dialog click(Dialog dialog, int which) throws InterruptedException {
        press(dialog, which);
        // At most 500 rounds of 10 ms, about five seconds. The loop ends early once the latest
        // dialog changes or the error type has no entry left.
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == dialog && waiting(); i++) {
            Thread.sleep(10);
            idle();
        }
        Dialog next = ShadowDialog.getLatestDialog();
        // Fails if, within that time, no new dialog came and the entry was not removed.
        assertTrue("no outcome", next != dialog || !waiting());
        return next;
    }

    private boolean waiting() {
        return handler.documentsByErrorType.containsKey(handler.errorType);
    }

    private Dialog shown(int messageId) {
        // Runs pending main-looper tasks first, so that a dialog posted by the handler is already
        // showing.
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog is identified by its message text, which AlertDialog puts in the
        // android.R.id.message view.
        assertEquals(activity.getString(messageId), message(dialog));
        return dialog;
    }

    private static void press(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        // Lets the click's posted work run before the caller inspects the result.
        idle();
    }

    private static String label(Dialog dialog) {
        // Only the positive button's text is read; for the error-code dialogs that is their single
        // button.
        return ((AlertDialog) dialog).getButton(BUTTON_POSITIVE).getText().toString();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void assertSameFile(File expected, File actual) throws Exception {
        // Reads both files whole and fails on any byte difference or on a missing file.
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }

    private static void idle() {
        // Runs every task already due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
