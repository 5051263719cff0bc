/*
 * Adds item-level click and long-click callbacks to a RecyclerView. One instance is stored as a
 * tag on the RecyclerView. As each child view attaches to the window, it receives the shared
 * listeners. Those listeners resolve the view's adapter position and forward it to whichever item
 * listener is set. Listeners should be set before children attach, because a view only gets them
 * at attach time.
 */
package app.ui.clicks;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.udemy.free.study.courses.R;

public class ItemClickSupport {
    public final RecyclerView recyclerView;
    public OnItemClickListener itemClickListener;
    public OnItemLongClickListener itemLongClickListener;
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while an adapter
                // update is pending, and that value is passed on unchanged.
                RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(view);
                itemClickListener.onItemClick(recyclerView, viewHolder.getAdapterPosition(), view);
            }
        }
    };
    public View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (itemLongClickListener != null) {
                RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(view);
                return itemLongClickListener.onItemLongClick(recyclerView, viewHolder.getAdapterPosition(), view);
            }
            // Returning false when no long-click listener is set leaves the press unhandled for
            // the view.
            return false;
        }
    };
    public RecyclerView.OnChildAttachStateChangeListener attachStateListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            // These checks run once per attach, so a listener set later only reaches views
            // attached after that point.
            if (itemClickListener != null) {
                view.setOnClickListener(clickListener);
            }

            if (itemLongClickListener != null) {
                view.setOnLongClickListener(longClickListener);
            }
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {

        }
    };

    public ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The tag lets from() find this instance again, so repeated calls reuse one object instead
        // of registering another attach listener.
        this.recyclerView.setTag(R.id.item_click_support, this);
        this.recyclerView.addOnChildAttachStateChangeListener(attachStateListener);
    }

    /**
     * Callers should use this rather than the constructor, because constructing twice adds a
     * second attach listener and replaces the tag.
     */
    public static ItemClickSupport from(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        if (support == null) {
            support = new ItemClickSupport(view);
        }

        return support;
    }

    /**
     * Returns this so the setters can be chained after from().
     */
    public ItemClickSupport setItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
        return this;
    }

    public ItemClickSupport setItemLongClickListener(OnItemLongClickListener listener) {
        this.itemLongClickListener = listener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClick(RecyclerView parent, int position, View view);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(RecyclerView parent, int position, View view);
    }
}
