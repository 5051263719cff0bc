/*
 * Checks that ItemClickSupport reports the adapter position of a tapped row to its click listener,
 * and of a long-pressed row to its long-click listener, on a three-row RecyclerView in a bare
 * activity.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.ui.clicks.ItemClickSupport;

@RunWith(RobolectricTestRunner.class)
public class ItemClickSupportTest {
    @Test
    public void clickAndLongClickReportTheRowPosition() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("row " + position);
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        List<Integer> clicks = new ArrayList<>();
        // The long-click listener records the negated position, so both kinds of click land in one
        // list in order; position 0 is avoided because -0 equals 0.
        ItemClickSupport.from(list).setItemClickListener((parent, position, view) -> clicks.add(position))
                .setItemLongClickListener((parent, position, view) -> clicks.add(-position));
        activity.setContentView(list);
        // Measuring with zero specs, which mean unspecified, and then laying out creates the three
        // child rows that receive the clicks.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);

        list.getChildAt(2).performClick();
        // performLongClick returns true only when the long click was handled.
        assertTrue(list.getChildAt(1).performLongClick());
        assertEquals(List.of(2, -1), clicks);
    }
}
