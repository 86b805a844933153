/*
 * Stand-in for the ExpandableRecyclerView of the expandable-RecyclerView library (com.dravilor.widget)
 * for this project, which no registry serves. Written from this app's callers (dams/DamsDetailAdapter,
 * DamsDetailFragment), not from the library's sources.
 *
 * ExpandableRecyclerView is a plain RecyclerView (usable in layouts). Its nested Adapter is the base of
 * adapters whose rows hold an ExpandableItem: its onBindViewHolder, which subclasses call through
 * super, finds the row's ExpandableItem, opens or shuts it to match the one open position, and makes a
 * tap on the item (its header or itself) open it, shutting any other open row on screen, or shut it.
 */
package com.dravilor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ExpandableRecyclerView extends RecyclerView {

    public ExpandableRecyclerView(@NonNull Context context) {
        super(context);
    }

    public ExpandableRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Base adapter for rows holding an ExpandableItem. At most one row is open; its position is kept
     * across rebinds (notifyItemChanged, notifyDataSetChanged, recycling).
     */
    public abstract static class Adapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

        private final LinearLayoutManager layoutManager;
        private int openedPosition = RecyclerView.NO_POSITION;

        public Adapter(@NonNull LinearLayoutManager layoutManager) {
            this.layoutManager = layoutManager;
        }

        @CallSuper
        @Override
        public void onBindViewHolder(@NonNull final VH holder, int position) {
            final ExpandableItem item = ExpandableItem.find(holder.itemView);
            if (item == null) {
                throw new IllegalStateException(
                        "ExpandableRecyclerView.Adapter: the row layout holds no com.dravilor.widget.ExpandableItem");
            }
            if (position == openedPosition) {
                item.showNow();
            } else {
                item.hideNow();
            }
            View.OnClickListener toggle = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int current = holder.getBindingAdapterPosition();
                    if (current == RecyclerView.NO_POSITION) {
                        return;
                    }
                    if (item.isOpened()) {
                        item.hide();
                        openedPosition = RecyclerView.NO_POSITION;
                    } else {
                        shutOthers(item);
                        item.show();
                        openedPosition = current;
                    }
                }
            };
            item.getHeaderLayout().setOnClickListener(toggle);
            item.setOnClickListener(toggle);
        }

        /** Shuts every open item on screen other than the given one. */
        private void shutOthers(ExpandableItem keep) {
            for (int i = 0; i < layoutManager.getChildCount(); i++) {
                View child = layoutManager.getChildAt(i);
                ExpandableItem other = child == null ? null : ExpandableItem.find(child);
                if (other != null && other != keep && other.isOpened()) {
                    other.hide();
                }
            }
        }
    }
}
