// Stand-in for the support library's RecyclerView: a vertical scrolling list with one row per
// adapter item. A change binds the rows already made again, as RecyclerView reuses its holders; a
// new adapter gets new rows.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {
    private final LinearLayout rows;
    private Adapter adapter;
    private final List<ViewHolder> holders = new ArrayList<>();

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Rows are always laid out vertically, as a LinearLayoutManager does. */
    public void setLayoutManager(LayoutManager layoutManager) {
    }

    /** Rows change without animation. */
    public void setItemAnimator(ItemAnimator animator) {
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        adapter.recyclerView = this;
        holders.clear();
        rows.removeAllViews();
        fillRows();
    }

    @SuppressWarnings("unchecked")
    private void fillRows() {
        while (holders.size() > adapter.getItemCount()) {
            rows.removeView(holders.remove(holders.size() - 1).itemView);
        }
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (i == holders.size()) {
                // Here every item gets a row at once and onCreateViewHolder always receives view
                // type 0. RecyclerView creates holders only for visible positions and passes
                // getItemViewType(position).
                holders.add(adapter.onCreateViewHolder(this, 0));
                rows.addView(holders.get(i).itemView);
            }
            adapter.onBindViewHolder(holders.get(i), i);
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                // Rebinds synchronously here, whereas RecyclerView only requests a new layout
                // pass.
                recyclerView.fillRows();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
    }

    public abstract static class ItemAnimator {
    }
}
