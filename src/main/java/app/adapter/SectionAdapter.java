/*
 * Base RecyclerView adapter for lists split into sections. Subclasses report sections, item counts
 * and footers, and this class maps each flat position to a header, item or footer row. The mapping
 * lives in four parallel arrays. They are rebuilt on attach, on notifyDataSetChanged through the
 * registered observer, and lazily when first queried. Binding and holder creation are then sent to
 * the matching abstract method with the section and item index.
 */
package app.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Flattens sections into one list of rows: a header per section, then its items,
 * then an optional footer.
 */
public abstract class SectionAdapter<HeaderHolder extends RecyclerView.ViewHolder, ItemHolder extends RecyclerView.ViewHolder, FooterHolder extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Parallel arrays indexed by flat position: the section number, the item number within that
     * section, and whether the row is a header or a footer.
     */
    private int[] sectionIndices = null;
    private int[] itemIndices = null;
    private boolean[] headerFlags = null;
    private boolean[] footerFlags = null;
    /**
     * Returned as the item count, so it stays 0 until the tables are first built.
     */
    private int rowCount = 0;

    public SectionAdapter() {
        // Only onChanged is overridden, so a full data-set change rebuilds the tables while range
        // notifications leave them as they are.
        registerAdapterDataObserver(new SectionAdapter.SectionDataObserver());
    }

    private void allocateArrays(int slotCount) {
        sectionIndices = new int[slotCount];
        itemIndices = new int[slotCount];
        headerFlags = new boolean[slotCount];
        footerFlags = new boolean[slotCount];
    }

    private int countRows() {
        int sectionCount = getSectionCount();
        int rows = 0;
        for (int i = 0; i < sectionCount; i++) {
            int itemCount = getSectionItemCount(i);
            // Each section takes one header row, its items, and one more row when it has a footer.
            // Example: a section with 2 items and a footer plus a section with 0 items and no
            // footer give 4 + 1 = 5 rows.
            rows += itemCount + 1 + (hasFooter(i) ? 1 : 0);
        }
        return rows;
    }

    private void buildRows() {
        int position = 0;
        int sectionCount = getSectionCount();
        // In the example, positions 0 to 4 become header 0, item 0 of section 0, item 1 of section
        // 0, footer 0 and header 1; header and footer rows store item 0.
        for (int i = 0; i < sectionCount; i++) {
            setRow(position, true, false, i, 0);
            position++;
            for (int j = 0; j < getSectionItemCount(i); j++) {
                setRow(position, false, false, i, j);
                position++;
            }
            if (hasFooter(i)) {
                setRow(position, false, true, i, 0);
                position++;
            }
        }
    }

    private void setRow(int position, boolean isHeader, boolean isFooter, int section, int item) {
        headerFlags[position] = isHeader;
        footerFlags[position] = isFooter;
        sectionIndices[position] = section;
        itemIndices[position] = item;
    }

    /**
     * The order matters, because the count sizes the arrays before buildRows writes into them.
     */
    private void rebuildRows() {
        rowCount = countRows();
        allocateArrays(rowCount);
        buildRows();
    }

    public boolean isFooterPosition(int position) {
        // The lazy build covers calls made before the adapter is attached.
        if (footerFlags == null) {
            rebuildRows();
        }
        return footerFlags[position];
    }

    public boolean isHeaderPosition(int position) {
        if (headerFlags == null) {
            rebuildRows();
        }
        return headerFlags[position];
    }

    @Override
    public int getItemViewType(int position) {
        if (sectionIndices == null) {
            rebuildRows();
        }
        int section = sectionIndices[position];
        int item = itemIndices[position];

        // Header and footer rows use the overridable type methods, which by default give -1 and
        // -2; item rows get -3.
        return isHeaderPosition(position) ? getHeaderViewType(section)
                : isFooterPosition(position) ? getFooterViewType(section)
                : getSectionItemViewType(section, item);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        rebuildRows();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Reads the arrays without a null check and relies on getItemViewType or attachment having
        // built them first.
        int section = sectionIndices[position];
        int item = itemIndices[position];

        if (isHeaderPosition(position)) {
            bindHeaderViewHolder((HeaderHolder) holder, section);
        } else if (isFooterPosition(position)) {
            bindFooterViewHolder((FooterHolder) holder, section);
        } else {
            bindItemViewHolder((ItemHolder) holder, section, item);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Routing depends on isHeaderViewType and isFooterViewType, so a subclass that changes
        // header or footer view types must override these to match.
        return isHeaderViewType(viewType) ? createHeaderViewHolder(parent, viewType)
                : isFooterViewType(viewType) ? createFooterViewHolder(parent, viewType)
                : createItemViewHolder(parent, viewType);
    }

    protected abstract void bindItemViewHolder(ItemHolder holder, int section, int item);

    protected abstract void bindFooterViewHolder(FooterHolder holder, int section);

    protected abstract void bindHeaderViewHolder(HeaderHolder holder, int section);

    protected abstract ItemHolder createItemViewHolder(ViewGroup parent, int viewType);

    protected abstract FooterHolder createFooterViewHolder(ViewGroup parent, int viewType);

    protected abstract HeaderHolder createHeaderViewHolder(ViewGroup parent, int viewType);

    protected abstract int getSectionCount();

    protected abstract int getSectionItemCount(int section);

    protected abstract boolean hasFooter(int section);

    protected int getHeaderViewType(int section) {
        return -1;
    }

    protected int getFooterViewType(int section) {
        return -2;
    }

    /**
     * Any view type not recognised as a header or footer type is created as an item holder.
     */
    protected int getSectionItemViewType(int section, int item) {
        return -3;
    }

    protected boolean isHeaderViewType(int viewType) {
        return viewType == -1;
    }

    protected boolean isFooterViewType(int viewType) {
        return viewType == -2;
    }

    @Override
    public int getItemCount() {
        return rowCount;
    }

    class SectionDataObserver extends RecyclerView.AdapterDataObserver {
        @Override
        public void onChanged() {
            rebuildRows();
        }
    }
}
