/*
 * Maps an integer share option to a ScannerShareOptions constant and to a drawable icon id, with
 * both switches using the same 0 to 4 numbering. For example, 2 yields OPEN_PDF and the gray PDF
 * icon.
 */
package com.teltatec.scanninglibrary.android.scannershareutils;

import com.teltatec.jotnotscanner.android.R;

public abstract class ScannerShareOptionsHelper {

    public static ScannerShareOptions getShareOption(int option) {
        switch (option) {
            case 0:
                return ScannerShareOptions.EMAIL;
            case 1:
                return ScannerShareOptions.EMAIL_MYSELF;
            case 2:
                return ScannerShareOptions.OPEN_PDF;
            case 3:
                return ScannerShareOptions.PRINT;
            case 4:
                return ScannerShareOptions.FAX;
            // Any value outside 0 to 4, negatives included, falls back to EMAIL.
            default:
                return ScannerShareOptions.EMAIL;
        }
    }

    public static int getShareIconResId(int option) {
        switch (option) {
            case 0:
                return R.drawable.ic_email_logged_out;
            case 1:
                return R.drawable.ic_email_image;
            case 2:
                return R.drawable.ic_pdf_open_icon_gray;
            case 3:
                return R.drawable.ic_printer;
            case 4:
                return R.drawable.ic_fax2go_logo;
            // Out-of-range values give 0, which Android treats as no resource.
            default:
                return 0;
        }
    }

    public enum ScannerShareOptions{EMAIL, EMAIL_MYSELF, OPEN_PDF, PRINT, FAX}
}
