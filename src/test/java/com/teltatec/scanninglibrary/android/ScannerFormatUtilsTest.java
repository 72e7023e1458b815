/*
 * Checks static helpers from ScannerFormatUtils and ScannerShareOptionsHelper: date formatting,
 * sort comparators, file name and email values read from the "preferences" SharedPreferences,
 * asynchronous file name resolution, a progress dialog, account selection and share options. setUp
 * fixes Locale.US and the Asia/Kolkata zone so that formatted dates are predictable. tearDown
 * restores both and clears the static CloudAccountFolderActivity.account that account selection
 * sets. Documents are folders under TestDocuments.documentsFolder(), built either from a written
 * properties file or from PNG pages whose modification times the test sets.
 */
package com.teltatec.scanninglibrary.android;

import static com.teltatec.scanninglibrary.android.ScannerFormatUtils.*;
import static com.teltatec.scanninglibrary.android.scannershareutils.ScannerShareOptionsHelper.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.teltatec.jotnotscanner.android.R;
import com.teltatec.scanninglibrary.android.document_controls.*;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.*;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_file_picker_controls.CloudAccountFileInfo;
import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.*;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScannerFormatUtilsTest {

    /**
     * Saved so that tearDown can restore the JVM-wide defaults that setUp changes.
     */
    private final Locale locale = Locale.getDefault();
    private final TimeZone timeZone = TimeZone.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The test writes its values into this file and expects the helpers to read them back from it.
     */
    private final SharedPreferences preferences = app.getSharedPreferences("preferences", 0);

    @Before
    public void setUp() {
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // +05:30 all year
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        TimeZone.setDefault(timeZone);
        CloudAccountFolderActivity.account = null;
    }

    @Test
    public void datesAndTheModifiedDateFromTheNewestFile() throws Exception {
        // The returned Date prints as 20:00 on March 14 in local time, the UTC wall clock, yet
        // formatDate on it still gives March 15, the Kolkata day of the original instant.
        Date shifted = convertToUtcDate(utc("2026-03-14T20:00:00Z")); // 01:30 on March 15 in Kolkata
        assertEquals("2026-03-14 20:00", String.format("%tF %<tR", shifted));
        assertEquals("March 15, 2026", formatDate(shifted));
        // getTodayDateString is expected as MM/dd/yyyy for today.
        assertToday("%1$tm/%1$td/%1$tY", ScannerFormatUtils::getTodayDateString);

        // The day shown is the device's, near midnight too.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // With New York as the zone, a stored "2026-03-14 02:00:00" still displays as March 14.
        assertEquals("March 14, 2026", getModifiedDateText(document("Stored", "modified=2026-03-14 02:00:00")));
        // This folder has PNG pages but no properties file, so the date must come from the pages'
        // modification times.
        File folder = TestDocuments.create("Receipts", new int[]{40, 60}, new int[]{40, 60});
        Date newest = utc("2026-03-14T06:00:00Z"); // 02:00 on March 14 in New York
        assertTrue(new File(folder, "1.png").setLastModified(utc("2026-03-01T08:00:00Z").getTime()));
        assertTrue(new File(folder, "2.png").setLastModified(newest.getTime()));
        // The date comes from 2.png, the newer page: 06:00 UTC is 02:00 on March 14 in New York,
        // while 1.png dates from March 1.
        assertEquals("March 14, 2026", getModifiedDateText(new MTScanDocument(folder)));
        MTScanDocument reloaded = new MTScanDocument(folder);
        // A second instance on the same folder reports exactly that newest page time from
        // getModifiedDate.
        assertEquals(newest, reloaded.getModifiedDate());
        assertEquals("March 14, 2026", getModifiedDateText(reloaded));
    }

    @Test
    public void comparatorsPutUnreadableDatesAndMissingNamesFirst() throws Exception {
        MTScanDocument newer = document("a", "name=Zebra\nmodified=2026-03-14 09:30:00");
        MTScanDocument older = document("b", "modified=2026-01-02 10:00:00");
        MTScanDocument unreadable = document("c", "name=Apple\nmodified=last week");
        MTScanDocument undated = document("d", "");
        List<MTScanDocument> documents = new ArrayList<>(asList(newer, unreadable, older));
        // Ascending by modified date, with the unparseable "last week" placed first, ahead of
        // January 2 and March 14.
        documents.sort(modifiedDateComparator(app));
        assertEquals(asList(unreadable, older, newer), documents);
        // A document with no date compares equal to one whose date cannot be parsed.
        assertEquals(0, modifiedDateComparator(app).compare(unreadable, undated));
        documents.add(undated);
        documents.sort(documentNameComparator());
        // Expected order by name: Apple, Zebra, then the two documents whose properties hold no
        // name, in the order older then undated.
        assertEquals(asList(unreadable, newer, older, undated), documents);

        List<CloudAccountFileInfo> files = new ArrayList<>(asList(file("b.pdf"), file(null), file("a.pdf")));
        files.sort(cloudAccountFileNameComparator());
        // A null file name sorts before any name, and two nulls compare as equal.
        assertEquals(asList(null, "a.pdf", "b.pdf"), files.stream().map(f -> f.fileName).collect(Collectors.toList()));
        assertEquals(0, cloudAccountFileNameComparator().compare(file(null), file(null)));
    }

    @Test
    public void fileNameAndEmailValuesComeFromPreferencesOrDefaults() {
        // The default template: a fixed prefix, then today's date.
        assertToday("_%1$tY-%1$tm-%1$td", () -> {
            String name = getSanitizedFileName(app);
            // Keeps only the part from the underscore on, so the fixed prefix is not checked here.
            return name.substring(name.indexOf('_'));
        });
        // With no stored signature, the default text ends with the app's own package name.
        assertEquals("Scanned with my phone\nhttp://play.google.com/store/apps/details?id=" + app.getPackageName(),
                getEmailSignature(app));
        // With no stored subject template, the third argument "[DocumentName]" is expanded, giving
        // the document name.
        assertEquals("Receipts", getEmailSubject(app, "Receipts", "[DocumentName]"));
        assertEquals(80, getAttachmentSize(app));

        preferences.edit().putString("default_filename_path", "Tax: \"2026\" <[City]>|a/b\\c?*")
                .putString("default_city_value", "Pa/ris").putString("signature", "Ann").putInt("attachment_size", 25)
                .putString("default_email_subject_path", "[DocumentName] from [City]").commit();
        // The characters : " < > | / \ ? * are removed after expansion, including the slash in the
        // stored city, so "Tax: \"2026\" <[City]>|a/b\\c?*" becomes "Tax 2026 Parisabc".
        assertEquals("Tax 2026 Parisabc", getSanitizedFileName(app));
        assertEquals("Ann", getEmailSignature(app));
        // The subject keeps the slash in "Pa/ris", and the stored template overrides the "Scan"
        // argument.
        assertEquals("Receipts from Pa/ris", getEmailSubject(app, "Receipts", "Scan"));
        assertEquals(25, getAttachmentSize(app));
        preferences.edit().putString("default_email_subject_path", "").commit();
        // An empty stored template gives the document name, not the passed "Scan".
        assertEquals("Receipts", getEmailSubject(app, "Receipts", "Scan"));
    }

    @Test
    public void resolveFileNameWithoutLocationPermissionUsesCity() {
        List<Object> sent = new ArrayList<>();
        // Records each message's obj in order as the main looper delivers it.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> sent.add(msg.obj));
        preferences.edit().putString("default_filename_path", "Scan [City]").commit();
        // No location permission is granted, so [City] becomes the literal "City". A template
        // without the tag passes through unchanged, and both answers arrive in call order.
        resolveFileName(activity(), handler);
        preferences.edit().putString("default_filename_path", "Scan").commit();
        resolveFileName(activity(), handler);
        idle();
        assertEquals(asList("Scan City", "Scan"), sent);
    }

    @Test
    public void progressDialogAndAccountSelectionThatOpensTheTappedAccount() {
        Activity activity = activity();
        Dialog progress = createProgressDialog(activity, "Uploading");
        progress.show();
        // The dialog is a ProgressDialog that shows the given message and cannot be cancelled.
        assertEquals("Uploading", shadowOf((ProgressDialog) progress).getMessage().toString());
        assertFalse(shadowOf(progress).isCancelable());

        CloudAccount work = new CloudAccount(), home = new CloudAccount();
        work.accountName = "Work Drive";
        home.accountName = "Home Box";
        showAccountSelectionDialog(activity, asList(work, home));
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.account_recycler_view);
        // One row per account, in the order given.
        assertEquals(2, list.getChildCount());
        assertEquals("Home Box", ((TextView) list.getChildAt(1)).getText().toString());
        // Tapping the second row dismisses the dialog and opens CloudAccountFolderActivity for
        // result with request code 7731. It also sets the static account field to the tapped
        // account, which tearDown clears.
        list.getChildAt(1).performClick();
        idle();
        assertFalse(dialog.isShowing());
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CloudAccountFolderActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(7731, started.requestCode);
        assertSame(home, CloudAccountFolderActivity.account);
    }

    @Test
    public void unknownShareIndexIsEmailWithoutIcon() {
        // Index 5 falls back to EMAIL with icon id 0.
        assertEquals(ScannerShareOptions.EMAIL, getShareOption(5));
        assertEquals(0, getShareIconResId(5));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Activity activity() {
        return Robolectric.buildActivity(MTScanDocumentPagePreviewActivity.class).setup().get();
    }

    private static Date utc(String instant) {
        return Date.from(Instant.parse(instant));
    }

    // Reads today's value before and after the call, so that midnight can't fail the test.
    private static void assertToday(String format, Supplier<String> call) {
        // Calendar.getInstance() is read once before and once after the call, and a failing value
        // is used as the assertion message.
        String before = String.format(format, Calendar.getInstance()), value = call.get();
        assertTrue(value, value.equals(before) || value.equals(String.format(format, Calendar.getInstance())));
    }

    private static MTScanDocument document(String folderName, String properties) throws Exception {
        File folder = new File(TestDocuments.documentsFolder(), folderName);
        // Fails if the folder already exists, so each folder name may be used only once within a
        // test.
        assertTrue(folder.mkdirs());
        // Written before construction, so the new MTScanDocument reads its name and modified
        // values from this text, which may be empty.
        Files.writeString(new File(folder, MTScanDocument.PROPERTIES_FILE).toPath(), properties);
        return new MTScanDocument(folder);
    }

    private static CloudAccountFileInfo file(String name) {
        CloudAccountFileInfo file = new CloudAccountFileInfo();
        file.fileName = name;
        return file;
    }
}
