/*
 * Helpers shared by the scanning screens: date shifting and formatting for document modified
 * dates, comparators for sorting documents and cloud files, file name, email subject and signature
 * lookups in the "preferences" store, and small view builders. Name templates are expanded by
 * MTScanCustomPathHelper, and resolveFileName delivers its result asynchronously as a String in a
 * Message sent to the caller's Handler. showAccountSelectionDialog builds an account list whose
 * adapter dismisses the dialog and opens CloudAccountFolderActivity for the chosen account,
 * handing it over through a static field.
 */
package com.teltatec.scanninglibrary.android;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccount;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccountFolderActivity;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_file_picker_controls.CloudAccountFileInfo;
import com.teltatec.scanninglibrary.android.setting_controls.file_and_email_controls.MTScanCustomPathHelper;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import unnamed.AnalyticsLogger;
import unnamed.ErrorLogger;
import com.teltatec.jotnotscanner.android.R;

public class ScannerFormatUtils {

    /**
     * Each entry is a one-character string that getSanitizedFileName removes literally with
     * String.replace.
     */
    public static final String[] ILLEGAL_FILENAME_CHARS = {"?", ":", "\"", "*", "|", "/", "\\", "<", ">"};

    /**
     * Moves the instant forward by the default zone's offset at that instant (the UTC raw offset
     * is zero), then formats it as a long date in the default locale. In a zone at UTC+2, 23:00
     * local becomes 01:00 the next day, so the next day's date is printed; getModifiedDateText
     * shifts the other way first through convertToUtcDate.
     */
    public static String formatDate(Date TimeStamp) {
        TimeZone timezone = TimeZone.getTimeZone("UTC");
        TimeZone timezoneDefault = TimeZone.getDefault();

        long defaultOffset = TimeUnit.MILLISECONDS.toMillis(timezoneDefault.getOffset(TimeStamp.getTime()));
        long utcOffset = TimeUnit.MILLISECONDS.toMillis(timezone.getRawOffset());

        Date myDate = new Date(TimeStamp.getTime() + (defaultOffset - utcOffset));
        return DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(myDate);
    }

    //shifts the given date from the default time zone to UTC.
    public static Date convertToUtcDate(Date date) {
        TimeZone timezoneDefault = TimeZone.getDefault();
        TimeZone timezone = TimeZone.getTimeZone("UTC");

        long defaultOffset = TimeUnit.MILLISECONDS.toMillis(timezoneDefault.getOffset(date.getTime()));
        long utcOffset = TimeUnit.MILLISECONDS.toMillis(timezone.getRawOffset());

        // At UTC+2 a time of 10:00 becomes 08:00; formatDate later adds the offset back.
        return new Date(date.getTime() + (utcOffset - defaultOffset));
    }

    /**
     * Orders documents by modified time, oldest first. A date that fails to parse stays at -1, so
     * it sorts before every real date. Each failure is logged and reported as a non-fatal
     * analytics event.
     */
    public static Comparator<MTScanDocument> modifiedDateComparator(final Context context) {
        return new Comparator<MTScanDocument>() {
            @Override
            public int compare(MTScanDocument o1, MTScanDocument o2) {
                boolean lhsModifiedDateParsed = true;
                boolean rhsModifiedDateParsed = true;

                long lhsModifiedDate = -1;
                long rhsModifiedDate = -1;

                try {
                    lhsModifiedDate = o1.getModifiedDate().getTime();
                } catch (ParseException e) {
                    ErrorLogger.logException(e);
                    AnalyticsLogger.logEvent("non_fatal_event_occurred", null, context);
                    lhsModifiedDateParsed = false;
                }

                try {
                    rhsModifiedDate = o2.getModifiedDate().getTime();
                } catch (ParseException e) {
                    ErrorLogger.logException(e);
                    AnalyticsLogger.logEvent("non_fatal_event_occurred", null, context);
                    rhsModifiedDateParsed = false;
                }

                // Both at -1 covers two unparsable dates, which compare equal, and also a parsed
                // value that is itself -1. If only lhs parsed, it goes after rhs; otherwise lhs
                // goes first.
                if (lhsModifiedDate == -1 && rhsModifiedDate == -1) {
                    if (lhsModifiedDateParsed || rhsModifiedDateParsed) {
                        if (lhsModifiedDateParsed && !rhsModifiedDateParsed) {
                            //put rhs item first
                            return 1;
                        } else {
                            //put the lhs item first
                            return -1;
                        }
                    }
                    //equivalent with respect to modified date
                    return 0;
                }

                if (lhsModifiedDate > rhsModifiedDate) {
                    return 1;
                }
                if (lhsModifiedDate < rhsModifiedDate) {
                    return -1;
                }

                return 0;

            }
        };
    }

    /**
     * Nulls sort first. Other names compare with String.compareTo, which is case-sensitive, so
     * "Banana" precedes "apple" because 'B' (66) is below 'a' (97).
     */
    public static Comparator<MTScanDocument> documentNameComparator() {
        return new Comparator<MTScanDocument>() {
            @Override
            public int compare(MTScanDocument o1, MTScanDocument o2) {

                String lhsFileName = o1.getName(false);
                String rhsFileName = o2.getName(false);
                if (lhsFileName != null && rhsFileName != null) {
                    return lhsFileName.compareTo(rhsFileName);
                } else if (lhsFileName == null && rhsFileName == null) {
                    return 0;
                } else if (lhsFileName != null) {
                    return 1;
                } else {
                    return -1;
                }
            }
        };
    }

    /**
     * Same rules as documentNameComparator, applied to the cloud file's fileName field.
     */
    public static Comparator<CloudAccountFileInfo> cloudAccountFileNameComparator() {
        return new Comparator<CloudAccountFileInfo>() {
            @Override
            public int compare(CloudAccountFileInfo o1, CloudAccountFileInfo o2) {
                String lhsFileName = o1.fileName;
                String rhsFileName = o2.fileName;
                if (lhsFileName != null && rhsFileName != null) {
                    return lhsFileName.compareTo(rhsFileName);
                } else if (lhsFileName == null && rhsFileName == null) {
                    return 0;
                } else if (lhsFileName != null) {
                    return 1;
                } else {
                    return -1;
                }
            }
        };
    }

    /**
     * Returns the stored modified date as a long-date string. When the stored date cannot be
     * parsed, the newest file time in the document folder is used instead and written back to the
     * document, so later calls find a date.
     */
    public static String getModifiedDateText(MTScanDocument document) {

        String modifiedDate = "";

        try {

            // The two shifts run in opposite directions and cancel when the zone offset is the
            // same at both instants.
            modifiedDate = formatDate(convertToUtcDate(document.getModifiedDate()));

        } catch (ParseException e) {
            //do nothing, the modified date is deduced from the files below.
        }

        // After a failed parse modifiedDate still holds its initial empty value, which routes it
        // to the fallback.
        if (modifiedDate.isEmpty()) {

            Date newestFileTimestamp = getNewestFileDate(document.getDocumentFile());

            document.setModifiedDate(newestFileTimestamp);
            modifiedDate = formatDate(convertToUtcDate(newestFileTimestamp));

        }

        return modifiedDate;

    }

    //gets the date of the most recently modified file in the document.
    public static Date getNewestFileDate(File documentFile) {

        // Only direct children are listed; files inside subfolders are not checked.
        File[] files = documentFile.listFiles();

        // listFiles gives null when the path is not a directory or cannot be read, and the path's
        // own time is used instead. File.lastModified reports 0 for a path that does not exist.
        if (files == null || files.length == 0) {

            return new Date(documentFile.lastModified());


        }

        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                // Comparing f2 to f1 sorts in descending order, so the newest file ends up at
                // index 0.
                return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
            }
        });

        return new Date(files[0].lastModified());


    }

    public static String getTodayDateString() {
        Calendar calendar = Calendar.getInstance();
        Date today = calendar.getTime();
        // Produces a two-digit month and day and a four-digit year, separated by slashes, using
        // the default locale.
        String todayString = new SimpleDateFormat("MM/dd/yyyy").format(today);
        if (todayString == null) {
            return "";
        }
        return todayString;
    }


    public static boolean isOutsideNorthAmerica() {
        // Locale.equals matches language and country together, so only English Canada and English
        // US count as North America; a French Canada locale returns true.
        return !Locale.getDefault().equals(Locale.CANADA) && !Locale.getDefault().equals(Locale.US);
    }

    /**
     * Expands the stored template with the stored city value (default "City") and an empty second
     * argument, then strips every character in ILLEGAL_FILENAME_CHARS. For example, a result of
     * "Scan:1/2" becomes "Scan12".
     */
    public static String getSanitizedFileName(Context context) {

        SharedPreferences settings = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        String defaultFilenamePath = settings.getString("default_filename_path", "JotNot_[Year]-[Month]-[Day]");

        String resolvedName = MTScanCustomPathHelper.expandTemplate(context, defaultFilenamePath, "", settings.getString("default_city_value", "City"));

        //remove illegal characters
        for (String s : ILLEGAL_FILENAME_CHARS) {
            resolvedName = resolvedName.replace(s, "");
        }

        return resolvedName;

    }

    /**
     * Resolves the default file name and hands it to fileNameHandler as a Message whose obj is the
     * String. A template containing "[City]" with location permission granted goes through
     * MTScanCustomPathHelper.requestLocation. On that path this method sends nothing itself and
     * passes fileNameHandler to both callbacks.
     */
    public static void resolveFileName(final Activity activity, final Handler fileNameHandler) {


        SharedPreferences preferences = activity.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        final String defaultFilePathFormatString = preferences.getString("default_filename_path", "JotNot_[Year]-[Month]-[Day]");

        if (defaultFilePathFormatString.contains("[City]")) {

            // Handler(Callback) binds to the calling thread's Looper, so this branch must run on a
            // thread that has one, such as the main thread.
            Handler handler = new Handler(new MTScanCustomPathHelper.MTScanCustomPathHandler(activity, defaultFilePathFormatString, "", fileNameHandler));

            Handler gpsHandler = new Handler(new MTScanCustomPathHelper.MTScanCustomGPSHandler(activity, defaultFilePathFormatString, "", fileNameHandler));

            if (MTScanPermissionsHandler.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {

                MTScanCustomPathHelper.requestLocation(activity, handler, gpsHandler, -1);

            } else {
                // Without location permission the literal "City" is used, not the stored
                // default_city_value that getSanitizedFileName reads.
                String defaultCityValue = "City";
                String resolvedFileName = MTScanCustomPathHelper.expandTemplate(activity, defaultFilePathFormatString, "", defaultCityValue);
                Message message = Message.obtain();
                message.obj = resolvedFileName;
                fileNameHandler.sendMessage(message);
            }

        } else {
            // The city argument is empty because the template has no "[City]" token.
            String resolvedFileName = MTScanCustomPathHelper.expandTemplate(activity, defaultFilePathFormatString, "", "");
            Message message = Message.obtain();
            message.obj = resolvedFileName;
            fileNameHandler.sendMessage(message);
        }
    }


    /**
     * A stored "signature" entry replaces the default even when it is empty. The default is a
     * string resource followed, on a new line, by a store listing address built from the package
     * name.
     */
    public static String getEmailSignature(Context context) {

        String defaultSignature = "" + context.getString(R.string.created_by_jotnot) + "\n" +
                "http://play.google.com/store/apps/details?id=" + context.getPackageName();

        SharedPreferences settings = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);

        return settings.getString("signature", defaultSignature);
    }

    public static String getEmailSubject(Context context, String documentName, String defaultDocumentName) {

        SharedPreferences settings = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // The caller's default document name stands in when no subject template has been saved.
        String defaultEmailSubjectValue = settings.getString("default_email_subject_path", defaultDocumentName);

        String defaultCityValue = settings.getString("default_city_value", "City");

        // A saved but empty template falls back to using the document name itself as the template.
        if (defaultEmailSubjectValue.isEmpty()) {
            return MTScanCustomPathHelper.expandTemplate(context, documentName, documentName, defaultCityValue);
        }

        return MTScanCustomPathHelper.expandTemplate(context, defaultEmailSubjectValue, documentName, defaultCityValue);

    }

    public static int getAttachmentSize(Context context) {

        //returns the maximum attachment size the user set in settings.

        SharedPreferences settings = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);

        // 80 is returned when the user has never set a value.
        return settings.getInt("attachment_size", 80);

    }

    public static Dialog createProgressDialog(Activity activity, String progressText) {

        // API 21 and up get the platform ProgressDialog; older versions inflate a custom layout
        // into a plain Dialog without a title. Both are non-cancelable, so the back button does
        // not dismiss them, and the caller must show and dismiss the returned dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ProgressDialog dialog = new ProgressDialog(activity);
            dialog.setCancelable(false);
            dialog.setMessage(progressText);
            return dialog;
        } else {

            LayoutInflater inflater = activity.getLayoutInflater();
            View progressLayout = inflater.inflate(R.layout.progress_layout_prelollipop, null);
            TextView progressTextView = (TextView) progressLayout.findViewById(R.id.progress_text);
            progressTextView.setText(progressText);
            Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(progressLayout);

            dialog.setCancelable(false);

            return dialog;

        }
    }

    public static Drawable getMirroredDrawable(Context context, int drawableId) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
        Matrix matrix = new Matrix();
        //scale in the x by -1 to mirror horizontally
        matrix.setScale(-1, 1);
        // The matrix is applied while the bitmap is copied, and the last argument turns on
        // filtering. A new bitmap and drawable are made on every call.
        Bitmap resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return new BitmapDrawable(context.getResources(), resultBitmap);
    }

    //sets the specified menu icon to be auto mirrored.
    public static void mirrorMenuIcon(MenuItem menuItem) {
        // A null item, or an item without an icon, is left unchanged.
        if (menuItem != null) {
            Drawable leftDrawable = menuItem.getIcon();
            if (leftDrawable != null) {
                leftDrawable.setAutoMirrored(true);
            }
        }
    }

    /**
     * Clears the text when a touch lands on the right compound drawable. Every other touch goes to
     * the EditText's own handler, so cursor placement and selection still work.
     */
    public static View.OnTouchListener createClearTouchListener(final EditText editText) {
        return new View.OnTouchListener() {

            public float touchX = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Index 2 of getCompoundDrawables is the right drawable, in the order left, top,
                // right, bottom.
                if (editText.getCompoundDrawables()[2] != null) {

                    final int DRAWABLE_RIGHT = 2;

                    // The hit area starts one drawable width from the right edge. A 300 px wide
                    // field with a 48 px icon gives drawableX 252, so a down at x 260 is consumed.
                    final int drawableX = editText.getWidth() - editText.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width();

                    if (event.getAction() == MotionEvent.ACTION_DOWN && event.getX() >= drawableX) {
                        touchX = event.getRawX();
                        return true;
                    }

                    else if (event.getAction() == MotionEvent.ACTION_UP && touchX >= drawableX) {
                        editText.setText("");
                        // Reset to 0 so a following up event clears again only after a new down
                        // lands on the icon.
                        touchX = 0;
                        return true;
                    }

                    return editText.onTouchEvent(event);

                } else {
                    return editText.onTouchEvent(event);
                }

            }
        };
    }

    /**
     * Lists the accounts in a dialog with a cancel button; picking one dismisses the dialog and
     * opens that account's folder.
     */
    public static void showAccountSelectionDialog(final Activity activity, List<CloudAccount> accounts) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);



        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!activity.isFinishing()) {
                    dialog.dismiss();
                }
            }
        });

        LayoutInflater layoutInflater = activity.getLayoutInflater();

        View dialogView = layoutInflater.inflate(R.layout.manual_upload_account_selection_layout, null);

        builder.setView(dialogView);

        // The dialog is created before the adapter because each row needs it to dismiss on click.
        Dialog dialog = builder.create();

        CloudAccountSelectionAdapter adapter = new CloudAccountSelectionAdapter(activity, accounts, dialog);

        RecyclerView recyclerView = (RecyclerView) dialogView.findViewById(R.id.account_recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);

        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(adapter);

        // The check keeps the dialog from being attached to an activity that is already finishing.
        if (!activity.isFinishing()) {
            dialog.show();
        }

    }

    public static void openCloudAccountFolder(CloudAccount account, Activity activity) {


        // The account goes through a static field rather than the Intent, so it must be set before
        // the activity starts. The result returns to the calling activity's onActivityResult with
        // request code 7731.
        CloudAccountFolderActivity.account = account;

        Intent intent = new Intent(activity, CloudAccountFolderActivity.class);
        intent.putExtra("manual_upload", true);
        activity.startActivityForResult(intent, 7731);
    }

    /**
     * Holds the list it is given rather than a copy, so changes to that list appear after a notify
     * call on the adapter.
     */
    public static class CloudAccountSelectionAdapter extends RecyclerView.Adapter {

        public List<CloudAccount> accounts = new ArrayList<>();

        public Activity activity;

        public Dialog dialog;

        public CloudAccountSelectionAdapter(Activity activity, List<CloudAccount> accounts, Dialog dialog) {
            this.accounts = accounts;
            this.activity = activity;
            this.dialog = dialog;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            LayoutInflater inflater = activity.getLayoutInflater();
            // With a null parent, the layout parameters on the item root in XML are not applied.
            View view = inflater.inflate(R.layout.cloud_account_single_item, null);


            return new CloudAccountViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            CloudAccountViewHolder viewHolder = (CloudAccountViewHolder) holder;

            final CloudAccount account = accounts.get(position);

            viewHolder.accountText.setText(account.accountName);

            // A fresh listener is set on each bind, so a recycled row opens the account now at its
            // position.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Dismissal is skipped for a finishing activity, but the folder is still
                    // opened.
                    if (!activity.isFinishing()) {
                        dialog.dismiss();
                    }

                    openCloudAccountFolder(account, activity);
                }
            });

        }

        @Override
        public int getItemCount() {
            return accounts.size();
        }

        /**
         * Inner, non-static class, so each holder keeps a reference to its adapter.
         */
        public class CloudAccountViewHolder extends RecyclerView.ViewHolder {

            public TextView accountText;

            public CloudAccountViewHolder(@NonNull View itemView) {
                super(itemView);

                this.accountText = (TextView) itemView.findViewById(R.id.account_text_view);
            }
        }

    }



}
