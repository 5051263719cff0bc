/*
 * Shows a menu resource as a vertical RecyclerView list instead of a popup. The menu is inflated
 * into a MenuBuilder once, the adapter reads titles straight from it, and a tap is mapped by its
 * position back to a MenuItem.
 */
package app.menu.sheet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.clicks.ItemClickSupport;

/**
 * Lists the items of a menu resource; a tapped item goes to the OnMenuItemClickListener.
 */
public class MenuSheet extends RecyclerView {
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    public final Menu menu;
    private OnMenuItemClickListener listener;

    public MenuSheet(Context context, int menuResId) {
        super(context);
        // MenuInflater needs a concrete Menu; MenuBuilder holds the items without any window.
        menu = new MenuBuilder(context);
        new MenuInflater(context).inflate(menuResId, menu);
        setLayoutManager(new LinearLayoutManager(context));
        setAdapter(new Adapter<ViewHolder>() {
            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // The root of simple_list_item_1 is a TextView, which the cast in onBindViewHolder
                // relies on.
                View row = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
                // ViewHolder is abstract, hence the empty anonymous subclass.
                return new ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(menu.getItem(position).getTitle());
            }

            @Override
            public int getItemCount() {
                // One row per menu item, in the menu's order, so a position is an item index.
                return menu.size();
            }
        });
        ItemClickSupport.from(this).setItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, int position, View view) {
                // NO_POSITION guards taps made during a layout change. Without a listener a tap is
                // ignored, and the listener's return value is not used.
                if (listener != null && position != NO_POSITION) {
                    listener.onMenuItemClick(menu.getItem(position));
                }
            }
        });
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        // Replaces any earlier listener; null stops delivery.
        this.listener = listener;
    }
}
