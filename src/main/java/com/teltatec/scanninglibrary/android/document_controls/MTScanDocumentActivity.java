/*
 * Opens the document from the folder path in the intent, titles the screen with its name and shows
 * its pages in a RecyclerView through DocumentDragAdapter, wrapped by a drag-drop manager. The
 * selection state is shared with the adapter. changeFooterSelection turns selection mode on and
 * offers select all. The footer button then either selects every position or clears the selection.
 * Back leaves selection mode before it leaves the screen.
 */
package com.teltatec.scanninglibrary.android.document_controls;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.teltatec.jotnotscanner.android.R;
import com.teltatec.scanninglibrary.android.ScannerErrorHandler;

import java.io.File;

/**
 * The pages of the document whose folder the extra "document_path" names, as cards that can be
 * dragged into a new order, or selected after a long press.
 */
public class MTScanDocumentActivity extends AppCompatActivity {

    public DocumentDragAdapter adapter;
    public MTScanDocument document;
    public Button selectionFooter;
    public boolean isSelected;
    // True when the footer's action selects every page, false when it deselects them.
    public boolean selectAllOffered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.document_layout);
        // getStringExtra gives null when "document_path" is missing, and new File(null) then
        // throws, so every starter must set this extra.
        document = new MTScanDocument(new File(getIntent().getStringExtra("document_path")));
        setTitle(document.getName(false));

        // Missing extras fall back to false for "from_fax" and -1 for "check_index".
        adapter = new DocumentDragAdapter(this, document, getIntent().getBooleanExtra("from_fax", false), getIntent().getIntExtra("check_index", -1), null);
        RecyclerViewDragDropManager dragDropManager = new RecyclerViewDragDropManager();
        RecyclerView recyclerView = findViewById(R.id.page_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is wrapped by the manager before attachRecyclerView, the order the drag-drop
        // library expects.
        recyclerView.setAdapter(dragDropManager.createWrappedAdapter(adapter));
        dragDropManager.attachRecyclerView(recyclerView);

        selectionFooter = findViewById(R.id.selection_footer);
        selectionFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectAllOffered) {
                    // Each missing position is added once, so selectedPositions gets no
                    // duplicates; all cards are then redrawn and the footer switches to deselect.
                    for (int position = 0; position < document.getNumberOfPages(); position++) {
                        if (!adapter.selectedPositions.contains(position)) {
                            adapter.selectedPositions.add(position);
                        }
                    }
                    adapter.notifyDataSetChanged();
                    changeSelectionState(false);
                } else {
                    adapter.clearSelection();
                }
            }
        });
    }

    public boolean getIsSelected() {
        return isSelected;
    }

    public boolean getIsShareReady() {
        return getIntent().getBooleanExtra("share_ready", false);
    }

    // Enters selection mode and shows the selection footer.
    public void changeFooterSelection() {
        isSelected = true;
        selectionFooter.setVisibility(View.VISIBLE);
        changeSelectionState(true);
    }

    /**
     * true shows the select-all text and makes the next tap select every page; false shows
     * deselect-all and makes the next tap clear the selection.
     */
    public void changeSelectionState(boolean selectAll) {
        selectAllOffered = selectAll;
        selectionFooter.setText(selectAll ? R.string.select_all : R.string.deselect_all);
    }

    public void showCorruptedPageDialog(int position) {
        // Positions are zero-based, so position 0 is reported as page 1.
        new ScannerErrorHandler(this).showDialog(ScannerErrorHandler.Errors.CUSTOM, getString(R.string.corrupted_page, position + 1), null);
    }

    @Override
    public void onBackPressed() {
        // In selection mode back only leaves that mode: the flag, the selection and the footer are
        // reset and the cards redrawn, while the screen stays open.
        if (isSelected) {
            isSelected = false;
            adapter.clearSelection();
            selectionFooter.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        } else {
            super.onBackPressed();
        }
    }
}
