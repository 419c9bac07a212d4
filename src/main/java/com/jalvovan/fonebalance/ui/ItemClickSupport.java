/*
 * Adds item click and long-click callbacks to a RecyclerView. One instance is kept per
 * RecyclerView in its view tag. Shared handlers are set on each child view as it is attached. Each
 * handler maps the view back to its holder and reports the adapter position to the registered
 * listener. A listener must be set before rows attach, because children already attached when it
 * is set are not touched.
 */
package com.jalvovan.fonebalance.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.listeners.RecyclerItemClickListener;
import com.jalvovan.fonebalance.listeners.RecyclerItemLongClickListener;

public class ItemClickSupport {

    private RecyclerView recyclerView;
    private RecyclerItemClickListener clickListener;
    private RecyclerItemLongClickListener longClickListener;

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Storing itself under this tag id lets attachTo find the same instance again, so repeated
        // calls share one set of listeners.
        this.recyclerView.setTag(R.id.item_click_support, this);
        this.recyclerView.addOnChildAttachStateChangeListener(attachListener);
    }


    public static ItemClickSupport attachTo(RecyclerView view) {
        // Returns the instance already tagged on this view, or creates and registers a new one.
        ItemClickSupport itemClickSupport = (ItemClickSupport) view.getTag(R.id.item_click_support);

        if (itemClickSupport == null) {
            itemClickSupport = new ItemClickSupport(view);
        }

        return itemClickSupport;
    }

    public ItemClickSupport setClickListener(RecyclerItemClickListener listener) {
        this.clickListener = listener;
        return this;
    }


    /**
     * One handler object serves every row. The clicked view is mapped to its holder so the
     * position is read at click time rather than at bind time.
     */
    private View.OnClickListener clickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                // getAdapterPosition can return RecyclerView.NO_POSITION when the adapter has
                // changes not yet laid out.
                clickListener.onItemClick(recyclerView, view, holder.getAdapterPosition());
            }
        }
    };

    private View.OnLongClickListener longClickHandler = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            boolean handled = false;
            if (longClickHandler != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                // Returning the listener's result tells the view whether the long press was
                // consumed. false lets the normal click handling go on.
                handled = longClickListener.onItemLongClick(recyclerView, view, holder.getAdapterPosition());
            }

            return handled;
        }
    };


    // Wires the click handlers to each child view as it is attached.
    private RecyclerView.OnChildAttachStateChangeListener attachListener =
            new RecyclerView.OnChildAttachStateChangeListener() {
                @Override
                public void onChildViewAttachedToWindow(View view) {
                    // Handlers are set only if a listener exists at attach time. A view attached
                    // earlier gets nothing.
                    if (clickListener != null) {
                        view.setOnClickListener(clickHandler);
                    }
                    if (longClickListener != null) {
                        view.setOnLongClickListener(longClickHandler);
                    }
                }

                @Override
                public void onChildViewDetachedFromWindow(View view) {

                }
            };
}
