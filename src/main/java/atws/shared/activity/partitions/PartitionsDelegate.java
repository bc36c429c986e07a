package atws.shared.activity.partitions;

import app.LogUtils;
import app.allocation.Account;
import app.i18n.AppStrings;
import app.market.Order;
import app.market.Position;
import app.portfolio.ColumnSet;
import app.portfolio.Portfolio;
import app.portfolio.PortfolioListener;
import app.portfolio.PortfolioType;
import app.portfolio.SortOrder;
import app.rows.RowList;

import atws.shared.AppResources;
import atws.shared.lang.ResourceLookup;
import atws.shared.persistent.AppPreferences;
import atws.shared.ui.table.ProxyTableModel;

import marketdata.ColumnIds;
import marketdata.Flags;

import pricing.TradingControl;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the partitioned portfolio for its callback's table: the partitions of the portfolio become
 * sections and subsections, the positions of an expanded partition become rows under it. It also
 * keeps the filter, the search text and the sorting, and builds the table rows from all of these.
 */
public class PartitionsDelegate implements PortfolioListener {

    /** Rows asked for in one portfolio page. */
    private static final int VIEWPORT_ROWS = 100;

    private final PartitionsCallback callback;
    private final int groupBy1;
    private final int groupBy2;

    /** The top-level sections, in server order; guarded by this. */
    private final List<PartitionedPortfolioRow.SectionData> sections = new ArrayList<PartitionedPortfolioRow.SectionData>();
    private PortfolioType portfolioType = PortfolioType.OPEN;
    private Portfolio portfolio;
    private boolean shown;
    private boolean snapshotReceived;
    private String searchText;
    private String filter;
    private SortOrder sortOrder;
    private boolean sortFlag;
    /** The section or subsection whose positions were asked for and have not arrived yet. */
    private PartitionedPortfolioRow.ExpandableRowData pending;
    private String selectedSectionId;
    private Integer sortIndex;
    /** The rows made for sections, subsections and positions, by their data; guarded by this. */
    private Map<Object, PartitionedPortfolioRow> rowCache = new IdentityHashMap<Object, PartitionedPortfolioRow>();

    public PartitionsDelegate(PartitionsCallback callback, int groupBy1, int groupBy2) {
        this.callback = callback;
        this.groupBy1 = groupBy1;
        this.groupBy2 = groupBy2;
        sortOrder = AppPreferences.INSTANCE.getPortfolioSorting();
    }

    /**
     * The title of a P&amp;L column: the daily P&amp;L for section headers (true), the unrealized
     * P&amp;L otherwise.
     */
    public static String getPlTitle(boolean daily) {
        return daily ? ResourceLookup.getString(AppResources.StringRes.DAILY_P_L) : AppStrings.translate(AppStrings.UNREALIZED_P_L);
    }

    public void onShow() {
        shown = true;
        if (portfolio == null) {
            subscribe();
        } else {
            portfolio.addListener(this);
            postRebuild();
        }
    }

    public void onHide() {
        shown = false;
        if (portfolio != null) {
            portfolio.removeListener(this);
        }
    }

    /** The table view went away: positions still awaited are no longer shown as loading. */
    public void onListenerCleared() {
        PartitionedPortfolioRow.ExpandableRowData target;
        synchronized (this) {
            target = pending;
            pending = null;
        }
        if (target != null) {
            target.setLoading(false);
            ((PartitionInfo) target.getInfo()).loading = false;
        }
        callback.setLoading(false);
    }

    /**
     * (Re)subscribes the portfolio of the current account, grouped by the two partition levels
     * given at construction. The sections are dropped until the server sends them again.
     */
    public void subscribe() {
        Account account = TradingControl.getInstance().getCurrentAccount();
        if (account == null) {
            LogUtils.logValue("Partitions subscribe ignored - no account", true);
            return;
        }
        if (portfolio != null) {
            portfolio.removeListener(this);
        }
        synchronized (this) {
            sections.clear();
            pending = null;
            snapshotReceived = false;
        }
        callback.setLoading(true);
        portfolio = TradingControl.getInstance().getOrCreatePortfolio(account, portfolioType);
        portfolio.addListener(this);
        Flags columns = new Flags(ColumnIds.POSITION, ColumnIds.MARKET_VALUE, ColumnIds.AVG_PRICE, ColumnIds.UNREALIZED_PNL,
                ColumnIds.DAILY_PNL_INCL_OPEN);
        String[] partitions = {String.valueOf(groupBy1), String.valueOf(groupBy2)};
        portfolio.subscribe(columns, VIEWPORT_ROWS, 0, null, sortOrder, sortFlag, sortIndex, VIEWPORT_ROWS, partitions,
                Portfolio.getPositionsHolderId(), null, null, null, null, null, null);
        loadPartitions(Portfolio.getPartitions());
    }

    /** Whether positions were asked for and are still on their way. */
    public synchronized boolean hasData() {
        return pending != null;
    }

    public synchronized boolean isSnapshotReceived() {
        return snapshotReceived;
    }

    /**
     * Portfolio type change: the portfolio of that type is subscribed instead, when shown.
     */
    public void setSortListener(PortfolioType type) {
        if (type != portfolioType) {
            portfolioType = type;
            if (portfolio != null) {
                portfolio.removeListener(this);
                portfolio = null;
            }
            if (shown) {
                subscribe();
            }
        }
    }

    public SortOrder getSortingType() {
        return sortOrder;
    }

    /** The direction flag of the last sorting applied. */
    public boolean isSortable() {
        return sortFlag;
    }

    /** Asks the server for the positions in the new order. */
    public void applySortingType(SortOrder order, boolean flag) {
        sortOrder = order;
        sortFlag = flag;
        if (portfolio != null) {
            portfolio.requestSort(order, flag);
        }
    }

    /** Only the section with this id is shown; null or empty shows all. */
    public void setFilter(String selectedFilter) {
        filter = selectedFilter;
        postRebuild();
    }

    /** Only positions whose name contains the text (any case) are shown; null or empty shows all. */
    public void setSearchText(String text) {
        searchText = text;
        postRebuild();
    }

    /** Marks the section of the row at the index as the selected one. */
    public void selectSection(int index) {
        PartitionedPortfolioRow row = rowAt(index);
        if (row != null && row.getExpandableData() != null) {
            PartitionedPortfolioRow.ExpandableRowData data = row.getExpandableData();
            PartitionedPortfolioRow.SectionData section = data instanceof PartitionedPortfolioRow.SubsectionData
                    ? ((PartitionedPortfolioRow.SubsectionData) data).getSection() : (PartitionedPortfolioRow.SectionData) data;
            selectedSectionId = section.getId2();
        }
    }

    /** Shows or hides the details of the section at the row index. */
    public void setExpanded(int index, boolean expanded) {
        PartitionedPortfolioRow row = rowAt(index);
        if (row != null && row.getSection() != null && row.getSection().isDetailsExpanded() != expanded) {
            row.getSection().setDetailsExpanded(expanded);
            createRow(row.getSection());
        }
    }

    /**
     * The section's details were toggled: the detail columns are built from its partition the
     * first time they are shown, and its row is drawn again.
     */
    public void createRow(PartitionedPortfolioRow.SectionData data) {
        if (data.isDetailsExpanded() && data.getColumns() == null) {
            data.setColumns(new PositionColumns(((PartitionInfo) data.getSectionInfo()).partition));
        }
        ProxyTableModel table = callback.getTable();
        RowList rows = table.getRows();
        for (int i = 0; i < rows.size(); i++) {
            PartitionedPortfolioRow row = (PartitionedPortfolioRow) rows.getRow(i);
            if (row.getType() == PartitionType.SECTION && row.getSection() == data) {
                table.fireRowChanged(i);
                break;
            }
        }
    }

    public void updateSection(int index, PartitionedPortfolioRow row, PartitionedRowsAnimation animation) {
        updateSection(index, row, animation, true);
    }

    /**
     * Expands or collapses the section or subsection of the row; with updateSubsections the
     * subsections of a section follow its state. The rows that appear or go away are handed to the
     * animation: appearing rows are in the table at once, rows going away stay until the
     * animation ends. Positions not known yet are asked for from the server.
     */
    public void updateSection(int index, PartitionedPortfolioRow row, PartitionedRowsAnimation animation, boolean updateSubsections) {
        final PartitionedPortfolioRow.ExpandableRowData data = row.getExpandableData();
        if (data == null) {
            return;
        }
        boolean expand = !data.isExpanded2();
        List<PartitionedPortfolioRow> children = new ArrayList<PartitionedPortfolioRow>();
        if (expand) {
            animation.startExpanding();
            setExpanded(data, true, updateSubsections);
            addChildRows(data, children);
        } else {
            animation.startCollapsing();
            addChildRows(data, children);
            setExpanded(data, false, updateSubsections);
        }
        for (PartitionedPortfolioRow child : children) {
            animation.addRow(child);
        }
        if (expand && data.getPositions() == null && portfolio != null) {
            synchronized (this) {
                pending = data;
            }
            data.setLoading(true);
            ((PartitionInfo) data.getInfo()).loading = true;
            portfolio.requestPartitionExpandCollapse(data.getId2(), null);
        } else if (!expand && portfolio != null) {
            portfolio.requestPartitionExpandCollapse(null, data.getId2());
        }
        if (expand || !animation.hasRows()) {
            rebuildRows();
        } else {
            animation.addFinishCallback(new Runnable() {
                @Override
                public void run() {
                    rebuildRows();
                }
            });
        }
    }

    private static void setExpanded(PartitionedPortfolioRow.ExpandableRowData data, boolean expanded, boolean withSubsections) {
        data.setExpanded(expanded);
        if (withSubsections && data instanceof PartitionedPortfolioRow.SectionData) {
            List<PartitionedPortfolioRow.SubsectionData> subsections = ((PartitionedPortfolioRow.SectionData) data).getSubsections();
            if (subsections != null) {
                for (PartitionedPortfolioRow.SubsectionData subsection : subsections) {
                    subsection.setExpanded(expanded);
                }
            }
        }
    }

    /** Reads the partitions again and rebuilds the rows. */
    public void refreshSections() {
        loadPartitions(Portfolio.getPartitions());
    }

    /** Rebuilds the rows from the sections on the UI thread. */
    private void postRebuild() {
        callback.post(new Runnable() {
            @Override
            public void run() {
                rebuildRows();
            }
        });
    }

    private PartitionedPortfolioRow rowAt(int index) {
        RowList rows = callback.getTable().getRows();
        return index >= 0 && index < rows.size() ? (PartitionedPortfolioRow) rows.getRow(index) : null;
    }

    /**
     * Puts the rows of the shown sections in the table. A section, subsection or position keeps
     * its row object from one rebuild to the next, so a running animation still finds its rows.
     */
    private void rebuildRows() {
        RowList rows = new RowList();
        Map<Object, PartitionedPortfolioRow> used = new IdentityHashMap<Object, PartitionedPortfolioRow>();
        synchronized (this) {
            for (PartitionedPortfolioRow.SectionData section : sections) {
                if (LogUtils.isEmpty(filter) || section.matchesFilter(filter)) {
                    rows.add(rowFor(section, used));
                    if (section.isExpanded2()) {
                        List<PartitionedPortfolioRow> children = new ArrayList<PartitionedPortfolioRow>();
                        addChildRows(section, children);
                        for (PartitionedPortfolioRow child : children) {
                            used.put(child.getPositionData() != null ? child.getPositionData() : child.getExpandableData(), child);
                        }
                        rows.addAll(children);
                    }
                }
            }
            rowCache = used;
        }
        callback.getTable().setRows(rows);
        callback.refresh();
    }

    /** The row of a section, subsection or position, made once and then reused. */
    private synchronized PartitionedPortfolioRow rowFor(Object data, Map<Object, PartitionedPortfolioRow> used) {
        PartitionedPortfolioRow row = rowCache.get(data);
        if (row == null) {
            row = data instanceof PartitionedPortfolioRow.PositionData
                    ? new PartitionedPortfolioRow((PartitionedPortfolioRow.PositionData) data)
                    : new PartitionedPortfolioRow((PartitionedPortfolioRow.RowContainer) data);
            rowCache.put(data, row);
        }
        if (used != null) {
            used.put(data, row);
        }
        return row;
    }

    /**
     * The rows under an expanded section or subsection: its positions, then its subsections with
     * their own positions when they are expanded.
     */
    private void addChildRows(PartitionedPortfolioRow.ExpandableRowData data, List<PartitionedPortfolioRow> out) {
        List<PartitionedPortfolioRow.PositionData> positions = data.getPositions();
        if (positions != null) {
            for (PartitionedPortfolioRow.PositionData position : positions) {
                if (matchesSearch(position)) {
                    out.add(rowFor(position, null));
                }
            }
        }
        if (data instanceof PartitionedPortfolioRow.SectionData) {
            List<PartitionedPortfolioRow.SubsectionData> subsections = ((PartitionedPortfolioRow.SectionData) data).getSubsections();
            if (subsections != null) {
                for (PartitionedPortfolioRow.SubsectionData subsection : subsections) {
                    out.add(rowFor(subsection, null));
                    if (subsection.isExpanded2()) {
                        addChildRows(subsection, out);
                    }
                }
            }
        }
    }

    private boolean matchesSearch(PartitionedPortfolioRow.PositionData position) {
        if (LogUtils.isEmpty(searchText)) {
            return true;
        }
        String name = position.getName();
        return name != null && name.toLowerCase().contains(searchText.toLowerCase());
    }

    /**
     * Builds a section per root partition and a subsection per child partition; the state of
     * sections already known (expanded, positions, details) is kept.
     */
    private void loadPartitions(List<Position> roots) {
        if (roots != null) {
            synchronized (this) {
                List<PartitionedPortfolioRow.SectionData> old = new ArrayList<PartitionedPortfolioRow.SectionData>(sections);
                sections.clear();
                for (Position root : roots) {
                    PartitionedPortfolioRow.SectionData section = find(old, root.getPath());
                    if (section == null) {
                        section = createSection(root, sections.size());
                    } else {
                        section.update(root);
                        section.setSubsections(mergeSubsections(section, root));
                    }
                    sections.add(section);
                }
            }
        }
        postRebuild();
    }

    private static PartitionedPortfolioRow.SectionData find(List<PartitionedPortfolioRow.SectionData> list, String id) {
        for (PartitionedPortfolioRow.SectionData section : list) {
            if (LogUtils.equalsIgnoreEmpty(section.getId2(), id)) {
                return section;
            }
        }
        return null;
    }

    private static List<PartitionedPortfolioRow.SubsectionData> mergeSubsections(PartitionedPortfolioRow.SectionData section, Position root) {
        List<PartitionedPortfolioRow.SubsectionData> result = new ArrayList<PartitionedPortfolioRow.SubsectionData>();
        List<PartitionedPortfolioRow.SubsectionData> old = section.getSubsections();
        List<Position> children = root.getChildren();
        if (children != null) {
            for (Position child : children) {
                PartitionedPortfolioRow.SubsectionData subsection = null;
                if (old != null) {
                    for (PartitionedPortfolioRow.SubsectionData known : old) {
                        if (LogUtils.equalsIgnoreEmpty(known.getId2(), child.getPath())) {
                            subsection = known;
                            break;
                        }
                    }
                }
                if (subsection == null) {
                    subsection = new PartitionedPortfolioRow.SubsectionData(
                            new PartitionInfo(child, ((PartitionInfo) section.getSectionInfo()).index));
                } else {
                    subsection.update(child);
                }
                result.add(subsection);
            }
        }
        return result;
    }

    private static PartitionedPortfolioRow.SectionData createSection(Position partition, int index) {
        PartitionedPortfolioRow.SectionData section = new PartitionedPortfolioRow.SectionData(new PartitionInfo(partition, index), null);
        section.setIndex(index);
        List<PartitionedPortfolioRow.SubsectionData> subsections = new ArrayList<PartitionedPortfolioRow.SubsectionData>();
        List<Position> children = partition.getChildren();
        if (children != null) {
            for (Position child : children) {
                subsections.add(new PartitionedPortfolioRow.SubsectionData(new PartitionInfo(child, index)));
            }
        }
        section.setSubsections(subsections);
        return section;
    }

    // PortfolioListener

    /** Reads the partitions again and rebuilds the rows (also the portfolio's whole-list refresh). */
    @Override
    public void refresh() {
        loadPartitions(Portfolio.getPartitions());
    }

    @Override
    public void setPosition(Portfolio portfolio, int position) {
        LogUtils.logVerbose("Partitions viewport at " + position);
    }

    @Override
    public void setPartition(Portfolio portfolio, Position partition) {
        synchronized (this) {
            if (find(sections, partition.getPath()) == null) {
                sections.add(createSection(partition, sections.size()));
            }
        }
        postRebuild();
    }

    @Override
    public void updatePartition(Portfolio portfolio, Position partition) {
        synchronized (this) {
            for (PartitionedPortfolioRow.SectionData section : sections) {
                if (LogUtils.equalsIgnoreEmpty(section.getId2(), partition.getPath())) {
                    section.update(partition);
                    section.setColumns(section.isDetailsExpanded() ? new PositionColumns(partition) : null);
                }
                List<PartitionedPortfolioRow.SubsectionData> subsections = section.getSubsections();
                if (subsections != null) {
                    for (PartitionedPortfolioRow.SubsectionData subsection : subsections) {
                        if (LogUtils.equalsIgnoreEmpty(subsection.getId2(), partition.getPath())) {
                            subsection.update(partition);
                        }
                    }
                }
            }
        }
        postRebuild();
    }

    /**
     * The positions of the partition asked for last; they are put under it. The message may have
     * brought a new partition tree (sub type Z, or a snapshot), so the sections are read again.
     */
    @Override
    public void setItems(Portfolio portfolio, Order[] orders, int index, boolean flag) {
        PartitionedPortfolioRow.ExpandableRowData target;
        synchronized (this) {
            snapshotReceived = true;
            target = pending;
            pending = null;
        }
        if (target != null) {
            List<PartitionedPortfolioRow.PositionData> positions = new ArrayList<PartitionedPortfolioRow.PositionData>();
            for (Order order : orders) {
                positions.add(new PartitionedPortfolioRow.PositionData(order));
            }
            target.setLoading(false);
            ((PartitionInfo) target.getInfo()).loading = false;
            target.setPositions(positions);
        }
        callback.setLoading(false);
        loadPartitions(Portfolio.getPartitions());
    }

    @Override
    public void setItem(Portfolio portfolio, Order order, int index) {
        PartitionedPortfolioRow.ExpandableRowData target;
        synchronized (this) {
            target = pending;
            if (target != null) {
                List<PartitionedPortfolioRow.PositionData> positions = target.getPositions();
                int at = positions == null ? 0 : Math.min(index, positions.size());
                target.addPosition(new PartitionedPortfolioRow.PositionData(order), at);
            }
        }
        if (target != null) {
            postRebuild();
        }
    }

    /** A position changed: the row holding the same contract takes the new data. */
    @Override
    public void updateItem(Portfolio portfolio, Order order, int index) {
        boolean found = false;
        synchronized (this) {
            for (PartitionedPortfolioRow.SectionData section : sections) {
                found |= updatePosition(section, order);
                List<PartitionedPortfolioRow.SubsectionData> subsections = section.getSubsections();
                if (subsections != null) {
                    for (PartitionedPortfolioRow.SubsectionData subsection : subsections) {
                        found |= updatePosition(subsection, order);
                    }
                }
            }
        }
        if (found) {
            postRebuild();
        }
    }

    private static boolean updatePosition(PartitionedPortfolioRow.ExpandableRowData data, Order order) {
        boolean found = false;
        List<PartitionedPortfolioRow.PositionData> positions = data.getPositions();
        if (positions != null) {
            for (PartitionedPortfolioRow.PositionData position : positions) {
                if (position.getPosition() != null && LogUtils.equalsIgnoreEmpty(position.getPosition().getKey(), order.getKey())) {
                    position.setPosition(order);
                    found = true;
                }
            }
        }
        return found;
    }

    @Override
    public void setColumns(Portfolio portfolio, ColumnSet columnSet) {
        postRebuild();
    }

    @Override
    public void setSortIndex(Portfolio portfolio, Integer sortIndex) {
        this.sortIndex = sortIndex;
    }

    @Override
    public void setFlag(String name, boolean value) {
        LogUtils.logVerbose("Partitions flag " + name + "=" + value);
    }

    @Override
    public void setLive(boolean live) {
        callback.setLoading(!live);
    }

    /**
     * A partition as the row data of a section or subsection.
     */
    private static final class PartitionInfo implements PartitionedPortfolioRow.SectionData.SectionInfo,
            PartitionedPortfolioRow.SubsectionData.SubsectionInfo {
        private final Position partition;
        private final int index;
        private boolean loading;

        PartitionInfo(Position partition, int index) {
            this.partition = partition;
            this.index = index;
        }

        @Override
        public String getId() {
            return partition.getPath();
        }

        @Override
        public boolean isExpanded() {
            return partition.isOpen();
        }

        @Override
        public boolean isLoading() {
            return loading;
        }

        @Override
        public int getIndex() {
            return index;
        }

        @Override
        public void update(Position data) {
            partition.copyFrom(data);
        }

        @Override
        public String getTitle() {
            return partition.getDisplayName();
        }

        @Override
        public String getSubtitle() {
            return partition.getDescription();
        }

        @Override
        public String getSummary() {
            return partition.getDisplayCode();
        }

        /** The daily P&L of the partition, as the server formats it. */
        @Override
        public String getPnl() {
            return new PositionColumns(partition).getDailyPnlColumn().getValue();
        }

        @Override
        public String getMarketValue() {
            return new PositionColumns(partition).getMarketValueColumn().getValue();
        }

        @Override
        public int getCount() {
            List<Position> children = partition.getChildren();
            return children == null ? 0 : children.size();
        }

        @Override
        public boolean isDetailsVisible() {
            return partition.isAccount();
        }

        @Override
        public String getDetailsText() {
            return partition.getAccountName();
        }
    }
}
