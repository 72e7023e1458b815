/*
 * Robolectric tests of the main screen, run on three documents that TestDocuments creates before
 * each test. They check the name order and the search hint. They check filtering by typing into
 * the search view's text field, where the expected counts follow ArrayAdapter's case-ignoring
 * prefix match. They check that back first closes the search and then finishes the activity, and
 * that a tap sends the document's folder path.
 */
package com.teltatec.scanninglibrary.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.teltatec.jotnotscanner.android.R;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocumentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MTScanMainActivityTest {

    private MTScanMainActivity activity;

    @Before
    public void startWithThreeDocuments() throws Exception {
        // lastQuery is static and outlives each test, so it is reset before the activity starts.
        MTScanSearchViewHandler.lastQuery = "";
        TestDocuments.create("Receipt March", new int[]{30, 40});
        TestDocuments.create("Invoice", new int[]{30, 40});
        TestDocuments.create("Receipt April", new int[]{30, 40});
        activity = Robolectric.buildActivity(MTScanMainActivity.class).setup().visible().get();
        // Idling the main looper runs the work posted during setup before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(String query) throws InterruptedException {
        // The search view's first child is taken as its text field; the later checks on lastQuery
        // depend on this text change reaching the search handler.
        EditText searchText = (EditText) activity.searchViewHandler.searchView.getChildAt(0);
        searchText.setText(query);
    }

    // The list adapter filters on a worker thread and publishes on the main looper.
    private void waitForCount(int count) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds, before the count is asserted.
        for (int i = 0; i < 500 && activity.adapter.getCount() != count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, activity.adapter.getCount());
    }

    @Test
    public void searchFiltersTheDocumentsAndBackClosesIt() throws Exception {
        // Sorted by name, Invoice comes first and Receipt April comes before Receipt March.
        assertEquals("Invoice", activity.adapter.getItem(0).getName(false));
        assertEquals("Receipt April", activity.adapter.getItem(1).getName(false));
        assertEquals(activity.getString(R.string.search), ((EditText) activity.searchViewHandler.searchView.getChildAt(0)).getHint());
        assertTrue(activity.searchViewHandler.isSearchOpen());

        type("receipt");
        waitForCount(2);
        assertEquals("receipt", MTScanSearchViewHandler.lastQuery);
        assertEquals("Receipt April", activity.adapter.getItem(0).getName(false));

        type("");
        waitForCount(3);

        type("inv");
        waitForCount(1);
        // With the search open, back clears the query and closes the search, so the activity keeps
        // running.
        activity.onBackPressed();
        assertFalse(activity.searchViewHandler.isSearchOpen());
        assertFalse(activity.isFinishing());
        assertEquals("", MTScanSearchViewHandler.lastQuery);
        waitForCount(3);

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTapOpensTheDocument() {
        ListView listView = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Position 1 is Receipt April in the sorted list, so its folder path must be in the extra.
        listView.performItemClick(null, 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MTScanDocumentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(new File(TestDocuments.documentsFolder(), "Receipt April").getPath(), intent.getStringExtra("document_path"));
    }
}
