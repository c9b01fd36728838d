/*
 * Small replacement for the Support Library's RecyclerView. The Support Library is published only
 * on Google's Maven repository, which this build cannot reach. This one recycles nothing: it is a
 * ScrollView holding a vertical LinearLayout with one row per adapter item, each row made by the
 * adapter's onCreateViewHolder and filled by its onBindViewHolder.
 */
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
    public static final int NO_POSITION = -1;

    /** The rows, in adapter order: row i shows item i. */
    final LinearLayout rows;
    private final List<ViewHolder> holders = new ArrayList<>();
    private Adapter<?> adapter;
    private LayoutManager layoutManager;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(Adapter<?> adapter) {
        if (this.adapter != null)
            this.adapter.recyclerView = null;
        for (ViewHolder holder : holders)
            holder.position = NO_POSITION;
        holders.clear();
        rows.removeAllViews();

        this.adapter = adapter;
        if (adapter != null)
            adapter.recyclerView = this;
        bindRows();
    }

    public Adapter<?> getAdapter() {
        return adapter;
    }

    /** Has no effect here: the rows are always laid out as one list. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        if (this.layoutManager != null)
            this.layoutManager.recyclerView = null;
        this.layoutManager = layoutManager;
        if (layoutManager != null)
            layoutManager.recyclerView = this;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The rows now have their places, so a scroll the layout manager was asked for can be made.
        if (layoutManager != null)
            layoutManager.onLayoutCompleted();
    }

    /**
     * Makes the rows match the adapter: one row per item, in order. A row already there keeps its
     * view and is bound again; a new row gets a holder from the adapter.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void bindRows() {
        // The holders come from this adapter, so they are of the type its onBindViewHolder takes.
        Adapter adapter = this.adapter;
        int count = (adapter == null) ? 0 : adapter.getItemCount();
        while (holders.size() > count) {
            ViewHolder removed = holders.remove(holders.size() - 1);
            removed.position = NO_POSITION;
            rows.removeViewAt(holders.size());
        }
        for (int position = 0; position < count; position++) {
            if (position == holders.size()) {
                // The viewType is always 0; the Support Library passes the adapter's
                // getItemViewType.
                ViewHolder created = adapter.onCreateViewHolder(this, 0);
                holders.add(created);
                rows.addView(created.itemView);
            }
            ViewHolder holder = holders.get(position);
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        /** The list showing this adapter's items, or null. */
        private RecyclerView recyclerView;

        /** Makes the view for one row; parent is the RecyclerView the row will be shown in. */
        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /** Binds every row of the list showing this adapter again, adding or removing rows to match the count. */
        public final void notifyDataSetChanged() {
            if (recyclerView != null)
                recyclerView.bindRows();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        private int position = NO_POSITION;

        public ViewHolder(View itemView) {
            // A null itemView is kept here; the Support Library throws IllegalArgumentException.
            this.itemView = itemView;
        }

        /** The item this row shows, or NO_POSITION when the row is no longer in a list. */
        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
        /** The list this manager places, or null. */
        RecyclerView recyclerView;

        /** Called after each layout of the list. */
        void onLayoutCompleted() {
        }
    }
}
