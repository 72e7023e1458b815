/*
 * Checks the page list of MTScanDocumentActivity on documents made by TestDocuments, opened
 * through the "document_path" extra. start() builds the visible activity, then turns the main
 * looper for up to about five seconds until each of the first three cards has a thumbnail and a
 * hidden progress bar. Both tests therefore use three-page documents. The tests then press the
 * RecyclerView's view holders for selection, preview opening and drag moves, and check the
 * adapter's selectedPositions, corruptedPages and item ids.
 */
package com.teltatec.scanninglibrary.android.document_controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltatec.jotnotscanner.android.R;
import com.teltatec.scanninglibrary.android.TestDocuments;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MTScanDocumentActivityTest {

    private MTScanDocumentActivity activity;

    private void start(File folder) {
        Intent intent = new Intent().putExtra("document_path", folder.getPath());
        // visible() attaches the window, so the RecyclerView lays out and binds its view holders.
        activity = Robolectric.buildActivity(MTScanDocumentActivity.class, intent).setup().visible().get();
        // Previews are made off the main thread, then shown through the main looper.
        for (int i = 0; i < 500 && !allPreviewsShown(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Fails if the previews did not all show within the polling time.
        assertTrue(allPreviewsShown());
    }

    private boolean allPreviewsShown() {
        // Only positions 0 to 2 are checked.
        for (int position = 0; position < 3; position++) {
            DocumentDragAdapter.PageViewHolder holder = card(position);
            // A null holder means the position is not bound yet. A missing drawable or a visible
            // progress bar means the preview is still loading.
            if (holder == null || holder.thumbnail.getDrawable() == null || holder.progressBar.getVisibility() == View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    private DocumentDragAdapter.PageViewHolder card(int position) {
        RecyclerView pages = activity.findViewById(R.id.page_list);
        return (DocumentDragAdapter.PageViewHolder) pages.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void pagesAreShownSelectedOpenedAndMoved() throws Exception {
        // Three pages of different shapes, so each card has its own preview.
        File folder = TestDocuments.create("Letters", new int[]{85, 110}, new int[]{110, 85}, new int[]{60, 60});
        start(folder);
        for (int position = 0; position < 3; position++) {
            // Page labels are one-based with a trailing dot: "1.", "2.", "3.".
            assertEquals((position + 1) + ".", card(position).pageNumber.getText().toString());
            assertEquals(View.VISIBLE, card(position).dragHandle.getVisibility());
        }

        // A long press enters selection mode; the click that follows it keeps the page checked.
        card(0).container.performLongClick();
        card(0).container.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getIsSelected());
        assertEquals(View.VISIBLE, card(2).checkbox.getVisibility());
        assertEquals(View.VISIBLE, activity.selectionFooter.getVisibility());
        assertEquals(activity.getString(R.string.select_all), activity.selectionFooter.getText().toString());
        card(2).container.performClick();
        card(1).container.performClick();
        // selectedPositions keeps pages in the order they were tapped: 0, then 2, then 1.
        assertEquals(Arrays.asList(0, 2, 1), activity.adapter.selectedPositions);
        // With every page selected the footer offers "deselect all"; unselecting one page switches
        // it back to "select all".
        assertEquals(activity.getString(R.string.deselect_all), activity.selectionFooter.getText().toString());
        card(2).container.performClick();
        assertEquals(Arrays.asList(0, 1), activity.adapter.selectedPositions);
        assertEquals(activity.getString(R.string.select_all), activity.selectionFooter.getText().toString());
        // The first footer click selects all three pages, and the second clears the selection.
        activity.selectionFooter.performClick();
        assertEquals(3, activity.adapter.selectedPositions.size());
        activity.selectionFooter.performClick();
        assertTrue(activity.adapter.selectedPositions.isEmpty());

        // Back leaves selection mode; a tap then opens the page's preview.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back in selection mode only leaves that mode and does not finish the activity.
        assertFalse(activity.isFinishing());
        assertFalse(activity.getIsSelected());
        card(1).container.performClick();
        ShadowActivity.IntentForResult preview = shadowOf(activity).getNextStartedActivityForResult();
        // The tapped page opens the preview activity for result with request code 3245, and the
        // zero-based position 1 is passed as "selectedPage".
        assertEquals(3245, preview.requestCode);
        assertEquals(MTScanDocumentPagePreviewActivity.class.getName(), preview.intent.getComponent().getClassName());
        assertEquals(1, preview.intent.getIntExtra("selectedPage", -1));

        // A moved page keeps its stable id, and the new order is saved.
        long firstPageId = activity.adapter.getItemId(0);
        // onMoveItem moves the page in the adapter, and onItemDragFinished ends the drag from 0 to
        // 2.
        activity.adapter.onMoveItem(0, 2);
        activity.adapter.onItemDragFinished(0, 2, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The item id follows the page to its new position.
        assertEquals(firstPageId, activity.adapter.getItemId(2));
        // Page numbers follow the position, so the card at position 2 now reads "3.".
        assertEquals("3.", card(2).pageNumber.getText().toString());
        // A fresh MTScanDocument on the folder finds 1.png as its third page, so the new order was
        // saved to disk.
        assertEquals("1.png", new MTScanDocument(folder).getDocumentPage(2).getId());
    }

    @Test
    public void aPageWithoutPreviewShowsThePlaceholderAndTheCorruptedPageDialog() throws Exception {
        // Robolectric's BitmapFactory then returns null for bytes that are not an image, instead
        // of a made-up bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File folder = TestDocuments.create("Damaged", new int[]{85, 110}, new int[]{85, 110}, new int[]{85, 110});
        // The second page is overwritten with text, so its preview cannot be decoded.
        try (FileOutputStream out = new FileOutputStream(new File(folder, "2.png"))) {
            out.write("not an image".getBytes());
        }
        start(folder);

        // corruptedPages holds only the zero-based position 1.
        assertEquals(Arrays.asList(1), activity.adapter.corruptedPages);
        BitmapDrawable placeholder = (BitmapDrawable) card(1).thumbnail.getDrawable();
        // The placeholder is a light gray bitmap rather than the page image.
        assertEquals(Color.LTGRAY, placeholder.getBitmap().getPixel(0, 0));

        card(1).container.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        TextView message = dialog.findViewById(android.R.id.message);
        // The dialog names the page by its one-based number, 2.
        assertEquals(activity.getString(R.string.corrupted_page, 2), message.getText().toString());
        // A corrupted page opens no preview.
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }
}
