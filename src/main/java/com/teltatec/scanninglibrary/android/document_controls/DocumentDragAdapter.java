/*
 * A RecyclerView adapter that shows each page of an MTScanDocument as a card with a thumbnail,
 * page number, checkbox and drag handle, and supports both drag reordering and multi-selection.
 * Binding asks the document for a preview and also hands it a handler from createPreviewHandler,
 * which fills the thumbnail later or draws a placeholder and marks the page corrupted. Selection
 * state is shared with the activity: a long press enters selection mode, and checkbox changes
 * update selectedPositions and report back through changeSelectionState. A drag moves the page
 * inside the document, and a full rebind afterwards renumbers the cards.
 */
package com.teltatec.scanninglibrary.android.document_controls;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.teltatec.scanninglibrary.android.eventtracking.JotNotException;

import java.util.ArrayList;

import unnamed.BitmapUtils;
import unnamed.AnalyticsLogger;
import unnamed.ErrorLogger;
import unnamed.PageDimensions;
import com.teltatec.jotnotscanner.android.R;
import unnamed.StringUtils;

public class DocumentDragAdapter extends RecyclerView.Adapter implements DraggableItemAdapter<RecyclerView.ViewHolder> {

    /**
     * Each holder is added once in onBindViewHolder and is not removed here, so loops over this
     * list reach every card that has been bound, including recycled ones.
     */
    public ArrayList<PageViewHolder> holders = new ArrayList<PageViewHolder>();

    /**
     * Positions of checked pages. The constructor may replace this with the caller's list, and
     * both then share one object.
     */
    public ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
    /**
     * Positions whose preview could not be created. A click on one of these opens a dialog instead
     * of the preview, and setDocument empties the list.
     */
    public ArrayList<Integer> corruptedPages = new ArrayList<>();
    public MTScanDocument document;
    /**
     * The value -1 means "none", and no "check_index" extra is sent with the preview intent.
     */
    public int checkIndex;
    public MTScanDocumentActivity activity;
    public boolean fromFax;

    /**
     * The long-click listener returns false, so Android also delivers a click when the press ends;
     * this flag swallows that one click so the checkbox just ticked is not toggled back off.
     */
    public boolean ignoreNextClick;

    /**
     * Sizes in pixels, read from dimension resources; they size the placeholder for a failed
     * preview.
     */
    public float thumbnailWidth;
    public float thumbnailHeight;

    public DocumentDragAdapter(MTScanDocumentActivity activity, MTScanDocument document, boolean fromFax, int checkIndex, ArrayList<Integer> checkedPositions) {
        super();
        this.document = document;
        this.activity = activity;
        this.fromFax = fromFax;
        this.checkIndex = checkIndex;

        thumbnailWidth = activity.getResources().getDimension(R.dimen.thumbnail_width);
        thumbnailHeight = activity.getResources().getDimension(R.dimen.thumbnail_height);
        // Stable ids, taken from getItemId, let RecyclerView follow a card while pages move.
        setHasStableIds(true);

        // A null list keeps the fresh empty selection.
        if (checkedPositions != null) {
            selectedPositions = checkedPositions;
        }
    }

    // A drag may only start from the drag handle, and not while pages are being selected.
    public boolean onCheckCanStartDrag(RecyclerView.ViewHolder holder, int position, int x, int y) {
        PageViewHolder pageViewHolder = (PageViewHolder) holder;

        boolean handledDrag = false;
        if (!activity.getIsSelected()) {
            RelativeLayout dragContainer = pageViewHolder.dragHandleContainer;
            int containerLeftEdge = dragContainer.getLeft();
            int containerRightEdge = dragContainer.getRight();
            int containerTopEdge = dragContainer.getTop();
            int containerBottomEdge = dragContainer.getBottom();

            // All four edges are inclusive, so with a left edge of 600 and a right edge of 680,
            // both x = 600 and x = 680 start a drag.
            if ((x >= containerLeftEdge) && (x <= containerRightEdge) && (y >= containerTopEdge) && (y <= containerBottomEdge)) {
                handledDrag = true;
            }
        }
        return handledDrag;
    }

    @Override
    public int getItemCount() {
        return document.getNumberOfPages();
    }

    @Override
    public long getItemId(int position) {
        return document.getDocumentPage(position).getId().hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the default means the adapter has a single view type, so every holder is a
        // PageViewHolder.
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder uncastViewHolder, final int position) {
        final PageViewHolder holder = (PageViewHolder) uncastViewHolder;
        // Stored so the preview handler can read the page this holder currently shows.
        holder.position = position;
        // A recycled holder may still show another page's image, so the spinner and the loaded
        // flag are reset.
        holder.progressBar.setVisibility(View.VISIBLE);
        holder.previewLoaded = false;

        // The lookup runs when the posted message is handled on a later pass of the current
        // thread's looper, not inside the bind itself.
        Handler refreshPreviewHandler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                Bitmap bitmap = document.getPreviewImage(activity, position, createPreviewHandler(document, holder), BitmapUtils.getPreviewSize(activity));
                // A null result leaves the progress bar visible until the handler from
                // createPreviewHandler fires.
                if (bitmap != null) {
                    holder.progressBar.setVisibility(View.GONE);

                    // The pending rotation is applied only once, to the page at
                    // updatedPreviewPosition. Resetting the three fields stops this path and
                    // createPreviewHandler from rotating the same page twice.
                    if (position == document.updatedPreviewPosition && document.previewIsDirty) {
                        bitmap = BitmapUtils.rotate(bitmap, document.previewRotation);
                        document.previewRotation = 0;
                        document.previewIsDirty = false;
                        document.updatedPreviewPosition = -1;
                    }
                    holder.thumbnail.setImageBitmap(bitmap);
                    holder.previewLoaded = true;
                    holder.container.setEnabled(true);
                }
                return false;
            }
        });
        refreshPreviewHandler.sendEmptyMessage(0);
        // Labels are 1-based: position 0 becomes "1.".
        String pageNumber = StringUtils.concat((position + 1), ".");
        holder.pageNumber.setText(pageNumber);

        holder.container.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // Entering selection mode switches every known card from its drag handle to its
                // checkbox, then checks the pressed card.
                if (!activity.getIsSelected()) {
                    for(PageViewHolder h : holders) {
                        h.checkbox.setVisibility(View.VISIBLE);
                        h.dragHandle.setVisibility(View.GONE);
                    }
                    ignoreNextClick = true;
                    holder.checkbox.setChecked(true);

                    activity.changeFooterSelection();
                }
                return false;
            }
        });

        holder.container.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!activity.getIsSelected()) {
                    if (corruptedPages.contains(position)) {
                        activity.showCorruptedPageDialog(position);
                    } else {
                        Intent intent = new Intent(activity, MTScanDocumentPagePreviewActivity.class);
                        // The current adapter position is sent rather than the position captured
                        // at bind time.
                        intent.putExtra("selectedPage", holder.getAdapterPosition());
                        intent.putExtra("share_ready", activity.getIsShareReady());
                        if (checkIndex != -1) {
                            intent.putExtra("check_index", checkIndex);
                        }
                        // The two request codes let the activity tell fax previews apart from
                        // ordinary ones.
                        if (!fromFax) {
                            activity.startActivityForResult(intent, 3245);
                        } else {
                            intent.putExtra("from_fax", true);
                            activity.startActivityForResult(intent, 8877);
                        }
                    }
                } else {
                    // In selection mode a click toggles the checkbox, except for the single click
                    // that follows the long press.
                    if (!ignoreNextClick) {
                        boolean checked = holder.checkbox.isChecked();
                        holder.checkbox.setChecked(!checked);
                    } else {
                       ignoreNextClick = false;
                    }
                }
            }
        });

        // Per-card visibility is set again on every bind, since the long-click loop only touches
        // holders that have already been bound.
        if (activity.getIsSelected()) {
            holder.checkbox.setVisibility(View.VISIBLE);
            holder.dragHandle.setVisibility(View.GONE);
        } else {
            holder.checkbox.setVisibility(View.GONE);
            holder.dragHandle.setVisibility(View.VISIBLE);
        }

        // The new listener replaces the one from this holder's previous page before setChecked
        // runs at the end of the bind. Any state change that call makes is then applied to the
        // current position.
        holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                int checkedPosition = holder.getAdapterPosition();
                // getAdapterPosition returns -1 while the holder has no position, so the bound
                // position is used instead.
                if (checkedPosition < 0) {
                    checkedPosition = position;
                }

                if (isChecked) {
                    // The contains check keeps the list free of duplicates when a rebind re-checks
                    // an already selected page.
                    if (!selectedPositions.contains(checkedPosition) && (checkedPosition >= 0)) {
                        selectedPositions.add(checkedPosition);

                        // When every page is selected the activity gets false; any uncheck sends
                        // true.
                        if (selectedPositions.size() == document.getNumberOfPages()) {
                            activity.changeSelectionState(false);
                        }
                    }
                } else {
                    if (selectedPositions.contains(checkedPosition)) {
                        // Boxing makes this remove by value; remove(int) would remove by index
                        // instead.
                        selectedPositions.remove(Integer.valueOf(checkedPosition));
                        activity.changeSelectionState(true);
                    }
                }
            }
        });

        holder.checkbox.setChecked(selectedPositions.contains(position));

        if (!holders.contains(holder)) {
            holders.add(holder);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The card is inflated against the parent without being attached, because RecyclerView
        // adds it itself. The layout's root must be a CardView.
        CardView cardView = (CardView) activity.getLayoutInflater()
                .inflate(R.layout.draggable_item_layout, parent, false);
        return new PageViewHolder(cardView);
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(RecyclerView.ViewHolder holder, int position) {
        int min = 0;
        // Every page can be dragged anywhere; an empty document gives max = -1.
        int max = document.getNumberOfPages() - 1;

        return new ItemDraggableRange(min, max);
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        return true;
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        // Only the document's order changes here. The page labels are stale until
        // onItemDragFinished rebinds.
        document.movePage(fromPosition, toPosition);
    }

    @Override
    public void onItemDragStarted(int position) {
    }

    // Rebinds the cards so that each shows its new page number.
    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
        notifyDataSetChanged();
    }

    public class PageViewHolder extends AbstractDraggableItemViewHolder {

        /**
         * True once the thumbnail shows a preview or a placeholder.
         */
        public boolean previewLoaded;

        /**
         * The position from the last bind.
         */
        public int position;
        public ImageView dragHandle;
        public RelativeLayout container;
        public TextView pageNumber;
        public ImageView thumbnail;
        public ProgressBar progressBar;
        public CheckBox checkbox;
        public RelativeLayout dragHandleContainer;

        public PageViewHolder(View itemView) {
            super(itemView);

            container = (RelativeLayout) itemView.findViewById(R.id.container);
            dragHandle = (ImageView) itemView.findViewById(R.id.drag_handle);
            pageNumber = (TextView) itemView.findViewById(R.id.document_page_number);
            thumbnail = (ImageView) itemView.findViewById(R.id.document_thumbnail);
            checkbox = (CheckBox) itemView.findViewById(R.id.checkbox);
            dragHandleContainer = (RelativeLayout) itemView.findViewById(R.id.drag_handle_container);
            progressBar = (ProgressBar) itemView.findViewById(R.id.document_page_progress_bar);
        }
    }

    // arg1 == 1 means the preview was created; otherwise a placeholder is shown and the page is marked corrupted.
    public final Handler createPreviewHandler(MTScanDocument document, PageViewHolder holder) {
        return new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                // The position is read when the message is handled, so a recycled holder gets the
                // page it shows now, not the one it showed when the handler was made.
                final int position = holder.position;
                holder.progressBar.setVisibility(View.GONE);
                holder.previewLoaded = true;

                Bitmap createdBitmap;
                if (msg.arg1 == 1) {
                    // A null handler asks for the preview without arranging another callback.
                    createdBitmap = DocumentDragAdapter.this.document.getPreviewImage(activity, position, null, BitmapUtils.getPreviewSize(activity));

                    if (position == DocumentDragAdapter.this.document.updatedPreviewPosition && DocumentDragAdapter.this.document.previewIsDirty) {
                        createdBitmap = BitmapUtils.rotate(createdBitmap, DocumentDragAdapter.this.document.previewRotation);
                        DocumentDragAdapter.this.document.previewRotation = 0;
                        DocumentDragAdapter.this.document.previewIsDirty = false;
                        DocumentDragAdapter.this.document.updatedPreviewPosition = -1;
                    }
                    holder.thumbnail.setImageBitmap(createdBitmap);
                } else {
                    PageDimensions pageSize = document.getPageSize(position);
                    // The page's aspect ratio is passed so the placeholder keeps the page's shape
                    // inside the thumbnail bounds.
                    float pageAspectRatio = pageSize.width / pageSize.height;
                    Bitmap corruptedThumb = BitmapUtils.createPlaceholder(activity, (int) thumbnailWidth, (int) thumbnailHeight, pageAspectRatio);
                    holder.thumbnail.setImageBitmap(corruptedThumb);

                    if (!corruptedPages.contains(position)) {
                        corruptedPages.add(position);
                    }
                    // The failure is logged as a non-fatal exception and counted as an analytics
                    // event; the card stays usable.
                    Exception exception = new JotNotException(activity.getString(R.string.preview_creation));
                    ErrorLogger.logException(exception);
                    AnalyticsLogger.logEvent("non_fatal_event_occurred", null, activity);
                }

                // The card is enabled again whether or not the preview was created.
                holder.container.setEnabled(true);
                return false;
            }
        });
    }

    public void setDocument(MTScanDocument document, int checkIndex) {
        // A null document is ignored, and the current document stays.
        if (document == null) {
            return;
        }

        this.document = document;
        this.checkIndex = checkIndex;
        // Corrupted positions belong to the old document, so they are cleared before the rebind.
        corruptedPages.clear();
        notifyDataSetChanged();
    }

    public void clearSelection() {
        // Unchecking each card fires its listener, which removes the position and notifies the
        // activity. The final clear also drops positions that have no bound holder.
        for(PageViewHolder h : holders) {
            h.checkbox.setChecked(false);
        }
        selectedPositions.clear();
    }
}
