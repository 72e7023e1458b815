package com.teltatec.scanninglibrary.android.document_controls;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A page's full preview, opened from the document screen with the extra "selectedPage". Its
 * content is not part of this code, so the screen shows only its title.
 */
public class MTScanDocumentPagePreviewActivity extends AppCompatActivity {
}
