// Small stand-in for the support library's RecyclerView (recyclerview-v7), written from this app's callers:
// a ScrollView holding a vertical LinearLayout with one row per adapter item.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * A scrolling vertical list whose rows an {@link Adapter} creates and binds
 */
public class RecyclerView extends ScrollView {

    public static final int NO_POSITION = -1;

    // The rows, one per adapter position
    final LinearLayout rows;

    // The holders of the rows shown, by position
    private final List<ViewHolder> holders = new ArrayList<ViewHolder>();

    private Adapter<?> adapter;
    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Shows the adapter's items, replacing the previous adapter's rows */
    public void setAdapter(Adapter<?> adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        rebuildRows();
    }

    public Adapter<?> getAdapter() {
        return adapter;
    }

    /** The rows are always laid out by the LinearLayout: the hint changes nothing here */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        if (this.layoutManager != null) {
            this.layoutManager.recyclerView = null;
        }
        this.layoutManager = layoutManager;
        if (layoutManager != null) {
            layoutManager.recyclerView = this;
        }
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (layoutManager != null) {
            layoutManager.onLayoutCompleted();
        }
    }

    // Creates and binds a row for each of the adapter's positions
    void rebuildRows() {
        for (ViewHolder holder : holders) {
            holder.position = NO_POSITION;
        }
        holders.clear();
        rows.removeAllViews();

        if (adapter != null) {
            addRows(adapter);
        }
    }

    private <VH extends ViewHolder> void addRows(Adapter<VH> adapter) {
        int count;
        VH holder;

        count = adapter.getItemCount();
        for (int position = 0; position < count; position++) {
            holder = adapter.onCreateViewHolder(rows, adapter.getItemViewType(position));
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
            holders.add(holder);
            rows.addView(holder.itemView);
        }
    }


    /**
     * Creates and binds the rows of a RecyclerView
     */
    public abstract static class Adapter<VH extends ViewHolder> {

        // The RecyclerView showing this adapter, or null
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        /** Rebuilds the rows of the RecyclerView showing this adapter */
        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.rebuildRows();
            }
        }
    }


    /**
     * A row's view and its position in the adapter
     */
    public abstract static class ViewHolder {

        public final View itemView;

        // Position in the adapter, NO_POSITION once the row is removed
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }


    /**
     * Positions the rows of a RecyclerView
     */
    public abstract static class LayoutManager {

        // The RecyclerView this manager is set on, or null
        RecyclerView recyclerView;

        // Called after each layout of the RecyclerView
        void onLayoutCompleted() {
        }
    }
}
