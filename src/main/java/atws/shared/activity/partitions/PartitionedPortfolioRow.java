/*
 * Models one row of the partitioned portfolio table, which can be a section, subsection, position,
 * leg, wizard or pie row. A top-level container (SectionData, SubsectionData, WizardData or
 * PieData) passes its id and type to the row constructor and then attaches itself to the row field
 * that matches its kind. A section owns its subsections, and each expandable row owns a list of
 * PositionData whose index and last flag it renumbers after every change. A position row builds
 * one LEG child row per child order, and it turns its POSITION type into CASH the first time the
 * type is read.
 */
package atws.shared.activity.partitions;

import android.graphics.Color;

import app.LogUtils;

import market.DisplayNameFormatter;
import app.market.Order;
import app.market.Position;

import app.session.ServerRecord;

import contract.ComboContract;
import contract.SecType;

import data.table.model.RowUtils;

import pricing.TradingControl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Data model for a row in the partitioned portfolio.
 * <p/>
 * Can represent different types of rows.
 * <p/>
 * To create a different row type, extend {@link BaseTopRowData} and connect with PartitionedPortfolioRow
 * by overriding {@link BaseTopRowData#attach(PartitionedPortfolioRow)}.
 */
public class PartitionedPortfolioRow extends RowUtils {

    /**
     * Container for top-level row's data.
     */
    public static abstract class BaseTopRowData implements RowContainer {
        private int index = -1;
        private boolean expanded;
        private boolean loading;

        /**
         * The expanded flag and the index are copied from the RowInfo only here. After that they
         * live in this object's fields, so later changes to the RowInfo do not reach them. Loading
         * is not copied, so it always starts false.
         */
        public BaseTopRowData(RowInfo rowInfo) {
            expanded = rowInfo.isExpanded();
            index = rowInfo.getIndex();
        }

        /**
         * With no index given, the index is -1. Because SimpleRowInfo reports not expanded, the
         * row starts collapsed.
         */
        public BaseTopRowData(String rowId) {
            this(rowId, -1);
        }

        public BaseTopRowData(String rowId, int index) {
            this(new SimpleRowInfo(rowId, index));
        }

        @Override
        public String getId2() {
            // The id is read through getRowInfo on every call, so getRowInfo must not return null.
            // Subclasses that build a fresh RowInfo on each call, such as WizardData, still report
            // their current id.
            return getRowInfo().getId();
        }

        public boolean isExpanded2() {
            return expanded;
        }

        public int getIndex2() {
            return index;
        }

        public boolean isLoading2() {
            return loading;
        }

        /**
         * Nothing happens when the value does not change. The verbose log is written only while a
         * login is pending.
         */
        public void setExpanded(boolean expanded) {
            if (this.expanded != expanded) {
                this.expanded = expanded;
                if (TradingControl.isLoginPending()) {
                    LogUtils.logVerbose("BaseTopRowData expanded changed to " + expanded + "; on " + this);
                }
            }
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setLoading(boolean loading) {
            // Same rule as setExpanded: the state changes and is logged only when the value
            // differs. ExpandableRowData extends this to drop its positions.
            if (this.loading != loading) {
                this.loading = loading;
                if (TradingControl.isLoginPending()) {
                    LogUtils.logVerbose("BaseTopRowData loading changed to " + loading + "; on " + this);
                }
            }
        }

        public abstract RowInfo getRowInfo();

        /**
         * Holds a fixed id and index. It always reports not expanded and not loading, so any row
         * built from a plain id starts collapsed and not loading.
         */
        public static class SimpleRowInfo implements RowInfo {
            private final String infoId;
            private final int index;

            public SimpleRowInfo(String rowId, int index) {
                infoId = rowId;
                this.index = index;
            }

            public String getId() {
                return infoId;
            }

            public int getIndex() {
                return index;
            }

            public boolean isExpanded() {
                return false;
            }

            public boolean isLoading() {
                return false;
            }
        }

        public interface RowInfo {
            public String getId();

            boolean isExpanded();

            boolean isLoading();

            int getIndex();
        }
    }

    /**
     * Container for Section data.
     */
    public static class SectionData extends ExpandableRowData {
        /**
         * The same value 204 in each channel gives a light grey. updateIndices returns this
         * colour.
         */
        private static final int DEFAULT_COLOR = Color.rgb(204, 204, 204);

        /**
         * Fixed at construction. Only getParent reads it in this file.
         */
        private final SectionData parent;
        private List<SubsectionData> subsections;
        private boolean detailsExpanded;
        private PositionColumns columns;
        private SectionInfo info;

        public SectionData(SectionInfo sectionInfo, SectionData parent) {
            super(sectionInfo);

            info = sectionInfo;
            this.parent = parent;
        }

        @Override
        public ExpandableRowInfo getInfo() {
            return getSectionInfo();
        }

        @Override
        public RowInfo getRowInfo() {
            return getSectionInfo();
        }

        public int getCount() {
            return info.getCount();
        }

        public List<SubsectionData> getSubsections() {
            return subsections;
        }

        public SectionData getParent() {
            return parent;
        }

        /**
         * Numbers the subsections again and returns the colour the section is drawn in.
         */
        public int updateIndices() {
            // The call is skipped while no subsections are set. This public method does not
            // override ExpandableRowData's private updateIndices, so position numbering is
            // untouched here.
            if (subsections != null) {
                updateSubsectionIndices();
            }
            return DEFAULT_COLOR;
        }

        public boolean isDetailsExpanded() {
            return detailsExpanded;
        }

        public boolean hasDetails() {
            return info.isDetailsVisible();
        }

        public String getDetailsText() {
            return info.getDetailsText();
        }

        public PositionColumns getColumns() {
            return columns;
        }

        public SectionInfo getSectionInfo() {
            return info;
        }

        public PartitionType getType() {
            return PartitionType.SECTION;
        }

        public void attach(PartitionedPortfolioRow row) {
            row.section = this;
        }

        public void setColumns(PositionColumns columns) {
            this.columns = columns;
        }

        @Override
        public boolean matchesFilter(String filter) {
            // A section passes the filter when its own id matches or when any one of its
            // subsections matches. The search stops at the first match.
            return super.matchesFilter(filter) || anySubsectionMatches(filter);
        }

        public void setDetailsExpanded(boolean detailsExpanded) {
            this.detailsExpanded = detailsExpanded;
        }

        @Override
        public String toString() {
            return "SectionData[title=" + getSubtitle() + ", expanded=" + isExpanded2() + ", detailsExpanded=" + detailsExpanded + "]";
        }

        public void toggleDetailsExpanded() {
            detailsExpanded = !detailsExpanded;
        }

        public void setSubsections(List<SubsectionData> subsections) {
            // The list must not be null. It is numbered first; then each subsection gets a
            // back-link to this section and a top-level index equal to this section's. For
            // example, a section at index 3 with two subsections gives them index2 values 0 and 1,
            // marks the second as last, and calls setIndex(3) on both.
            this.subsections = subsections;
            updateSubsectionIndices();
            for (SubsectionData subsection : this.subsections) {
                subsection.setSection(this);
                subsection.setIndex(getIndex2());
            }
        }

        private void updateSubsectionIndices() {
            // For example, three subsections get index2 values 0, 1 and 2, and only the third is
            // marked last. An empty list changes nothing.
            int count = subsections.size();
            for (int i = 0; i < count; i++) {
                SubsectionData subsection = subsections.get(i);
                subsection.setIndex2(i);
                subsection.setLast(i == count - 1);
            }
        }

        private boolean anySubsectionMatches(String searchString) {
            // A null list counts as no match.
            if (subsections != null) {
                for (SubsectionData subsection : subsections) {
                    if (subsection.matchesFilter(searchString)) {
                        return true;
                    }
                }
            }
            return false;
        }

        public static interface SectionInfo extends ExpandableRowInfo {
            int getCount();

            boolean isDetailsVisible();

            String getDetailsText();
        }
    }

    /**
     * Data to visualize a row in the table, to click on which expands further table rows.
     */
    public static abstract class ExpandableRowData extends BaseTopRowData {
        private List<PositionData> positions;
        private boolean expandedByDefault = true;

        public ExpandableRowData(ExpandableRowInfo rowInfo) {
            super(rowInfo);
        }

        @Override
        public RowInfo getRowInfo() {
            return getInfo();
        }

        public abstract ExpandableRowInfo getInfo();

        public String getSubtitle() {
            return getInfo().getSubtitle();
        }

        public String getSummary() {
            return getInfo().getSummary();
        }

        public String getTitle() {
            return getInfo().getTitle();
        }

        public String getPnl() {
            return getInfo().getPnl();
        }

        public String getMarketValue() {
            return getInfo().getMarketValue();
        }

        public String getId() {
            return getId2();
        }

        public boolean isExpanded() {
            return isExpanded2();
        }

        /**
         * The column titles are shown above the rows only while the row is expanded and has
         * positions under it.
         */
        public boolean isHeaderVisible() {
            return isExpanded2() && positions != null && !positions.isEmpty();
        }

        public List<PositionData> getPositions() {
            return positions;
        }

        public boolean isExpandedByDefault() {
            return expandedByDefault;
        }

        /**
         * This reads loading from the info object, not the flag set through setLoading. That flag
         * is read by isLoading2.
         */
        public boolean isLoading() {
            return getInfo().isLoading();
        }

        public boolean matchesFilter(String filter) {
            // Compares the row id with the filter through LogUtils.equalsIgnoreEmpty. SectionData
            // widens this rule to cover its subsections.
            return LogUtils.equalsIgnoreEmpty(getId2(), filter);
        }

        @Override
        public void setLoading(boolean loading) {
            super.setLoading(loading);
            // Starting to load drops the positions. As a result, isHeaderVisible turns false and
            // getPositions returns null until setPositions runs again. Setting loading to false
            // leaves the positions as they are.
            if (loading) {
                positions = null;
                if (TradingControl.isLoginPending()) {
                    LogUtils.logVerbose(" positions forgotten since loading on " + this);
                }
            }
        }

        public void setPositions(List<PositionData> positions) {
            // The list must not be null. It is stored as given and renumbered, and each position
            // is pointed back at this row.
            this.positions = positions;
            updateIndices();
            for (PositionData position : positions) {
                position.setParent(this);
            }
        }

        public void addPosition(PositionData position, int indexToInsertAfter) {
            // The list is created on the first insert. List.add puts the position at exactly
            // indexToInsertAfter and shifts the later ones down. For example, with [a, b],
            // addPosition(c, 1) gives [a, c, b] with indices 0, 1 and 2, and b stays last. The
            // index must be between 0 and the list size.
            if (positions == null) {
                positions = new ArrayList<PositionData>();
            }
            positions.add(indexToInsertAfter, position);
            updateIndices();
            position.setParent(this);
        }

        public void removePosition(int index) {
            // Ignored while there are no positions. Otherwise the index must be in range, and the
            // rest are renumbered.
            if (positions != null) {
                positions.remove(index);
                updateIndices();
            }
        }

        private void updateIndices() {
            // Sets each position's index to its list slot and marks only the final one as last.
            // For example, four positions get indices 0 to 3, and only index 3 is last.
            int count = positions.size();
            for (int i = 0; i < count; i++) {
                PositionData position = positions.get(i);
                position.setIndex(i);
                position.setLast(i == count - 1);
            }
        }

        public void update(Position data) {
            getInfo().update(data);
        }

        public static interface ExpandableRowInfo extends BaseTopRowData.RowInfo {
            void update(Position data);

            String getPnl();

            String getMarketValue();

            String getTitle();

            String getSubtitle();

            String getSummary();
        }
    }

    /**
     * Container for a subsection data.
     */
    public static class SubsectionData extends ExpandableRowData {
        /**
         * Null until setSection runs. SectionData.setSubsections sets it for each subsection.
         */
        private SectionData section;
        private final SubsectionInfo info;
        private int index2;
        private boolean last;

        public SubsectionData(SubsectionInfo subsectionInfo) {
            super(subsectionInfo);
            info = subsectionInfo;
        }

        @Override
        public ExpandableRowInfo getInfo() {
            return info;
        }

        @Override
        public RowInfo getRowInfo() {
            return getInfo();
        }

        /**
         * A subsection reports its section's top-level index, so setSection must come first. Its
         * own slot within the section is kept separately in index2.
         */
        @Override
        public int getIndex2() {
            return section.getIndex2();
        }

        public SectionData getSection() {
            return section;
        }

        public void setIndex2(int index2) {
            this.index2 = index2;
        }

        public void setLast(boolean last) {
            this.last = last;
        }

        public void setSection(SectionData section) {
            this.section = section;
        }

        public PartitionType getType() {
            return PartitionType.SUBSECTION;
        }

        public void attach(PartitionedPortfolioRow row) {
            row.subsection = this;
        }

        @Override
        public String toString() {
            return "SubsectionData[title=" + getSubtitle() + ", expanded=" + isExpanded2() + "]";
        }

        public interface SubsectionInfo extends ExpandableRowInfo {
        }
    }

    /**
     * Container for data about a portfolio position (or leg).
     */
    public static class PositionData {
        /**
         * One counter is shared by every PositionData, so ids stay distinct across all rows
         * created in the process.
         */
        private static int nextId = 1;

        private final String id;
        private Order position;
        private ExpandableRowData parent;
        private boolean last;
        private int index;

        public String getId() {
            return id;
        }

        public Order getPosition() {
            return position;
        }

        public ExpandableRowData getParent() {
            return parent;
        }

        public boolean isLast() {
            return last;
        }

        public void setParent(ExpandableRowData parent) {
            this.parent = parent;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setLast(boolean last) {
            this.last = last;
        }

        public void setPosition(Order data) {
            position = data;
        }

        public PositionData(Order data) {
            // Ids run p1, p2, p3 and so on, in creation order.
            this.id = "p" + Integer.toString(nextId++);
            position = data;
        }

        public String getName() {
            return position == null ? null : position.getKey();
        }

        public ComboContract getModel() {
            // A new ComboContract is built from the order key on each call. It is null when there
            // is no order.
            return position == null ? null : new ComboContract(position.getKey());
        }

        public ServerRecord getSummaryModel() {
            // The position must not be null here. The result is null when the order's id is empty.
            Order pos = getPosition();
            return pos.isIdEmpty() ? null : new ServerRecord(pos);
        }

        @Override
        public String toString() {
            return "PositionData[id=" + id + ", position=" + position + "]";
        }
    }

    /**
     * Container for wizard data.
     */
    public static class WizardData extends BaseTopRowData {
        private int step;
        private int backgroundColor;
        private boolean visible;
        private String title;
        private String subtitle;
        private String description;

        /**
         * Uses a null row id, so getId2 on a wizard returns null.
         */
        protected WizardData() {
            super((String) null);
        }

        public int getStep() {
            return step;
        }

        public int getBackgroundColor() {
            return backgroundColor;
        }

        public boolean isVisible() {
            return visible;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getDescription() {
            return description;
        }

        public PartitionType getType() {
            return PartitionType.WIZARD;
        }

        public void attach(PartitionedPortfolioRow row) {
            row.wizard = this;
        }

        /**
         * A new SimpleRowInfo is built on each call. It has a null id and the wizard's current
         * index, and it is never expanded or loading.
         */
        public RowInfo getRowInfo() {
            return new SimpleRowInfo(null, getIndex2());
        }
    }

    /**
     * The row constructor reads getId2 and getType before it calls attach. Each attach stores the
     * container in the matching field of the row.
     */
    public interface RowContainer {
        public PartitionType getType();

        public String getId2();

        public void attach(PartitionedPortfolioRow prow);
    }

    private final String rowId;
    /**
     * Which of the fields below is set depends on the constructor used. Section, subsection,
     * wizard and pie rows set their own field, and position and leg rows set positionData.
     */
    private PartitionType type;
    private SectionData section;
    private SubsectionData subsection;
    private PositionData positionData;
    private List<PartitionedPortfolioRow> children;
    private PartitionedRowsAnimation rowsAnimation;
    private WizardData wizard;
    public PieData pieData;

    public String getRowId() {
        return rowId;
    }

    public PartitionType getType() {
        // A POSITION row becomes CASH when its order reports isTypeSixteen. The change is written
        // back, so later calls skip the check. This needs positionData with a non-null order.
        if (type == PartitionType.POSITION) {
            PartitionType adjustedType = getPositionData().getPosition().isTypeSixteen() ? PartitionType.CASH : PartitionType.POSITION;
            type = adjustedType;
        }
        return type;
    }

    public SectionData getSection() {
        return section;
    }

    public SubsectionData getSubsection() {
        return subsection;
    }

    public ExpandableRowData getExpandableData() {
        // Prefers the subsection, so a row holding both returns the subsection.
        return subsection != null ? subsection : section;
    }

    public PositionData getPositionData() {
        return positionData;
    }

    @Override
    public Order getOrder() {
        return positionData == null ? null : positionData.getPosition();
    }

    @Override
    public boolean isLeg() {
        return getType() == PartitionType.LEG;
    }

    @Override
    public boolean isCash() {
        return getType() == PartitionType.CASH;
    }

    public PartitionedRowsAnimation getRowsAnimation() {
        return rowsAnimation;
    }

    public WizardData getWizard() {
        return wizard;
    }

    public PieData getPieData() {
        return pieData;
    }

    @Override
    public List<PartitionedPortfolioRow> getChildren() {
        // The list is created on first use. The method needs positionData to be set.
        if (children == null) {
            children = new ArrayList<PartitionedPortfolioRow>();
        }
        Order pos = positionData.getPosition();
        if (PartitionDetailsTable.isAvailable()) {
            // The legs are rebuilt only when the detail table is available and the number of child
            // orders differs from the number of cached rows. If the count stays the same, the old
            // rows are kept even when the entries have changed. For example, 2 cached legs against
            // 3 child orders triggers a rebuild with 3 LEG rows.
            if (pos != null && children.size() != pos.getChildren().size()) {
                children.clear();
                Map<Integer, Order> posChildren = pos.getChildren();
                for (Order childRow : posChildren.values()) {
                    PositionData data = new PositionData(childRow);
                    // Every leg row uses the parent position's id as its rowId, while its own
                    // PositionData gets a fresh p-id.
                    PartitionedPortfolioRow d = new PartitionedPortfolioRow(positionData.getId(), PartitionType.LEG);
                    d.positionData = data;
                    children.add(d);
                }
            }
        }
        return children;
    }

    public void setRowsAnimation(PartitionedRowsAnimation rowsAnimation) {
        this.rowsAnimation = rowsAnimation;
    }

    public PartitionedPortfolioRow(RowContainer container) {
        // The id and type must be read before attach, because attach fills only the payload field.
        this(container.getId2(), container.getType());
        container.attach(this);
    }

    public PartitionedPortfolioRow(String id, PartitionType type) {
        rowId = id;
        this.type = type;
    }

    public PartitionedPortfolioRow(PositionData position) {
        this(position.getId(), PartitionType.POSITION);
        positionData = position;
        // The leg children are built as soon as the row is created, so getChildren already holds
        // them when the row is first read.
        getChildren();
    }

    @Override
    public String getName() {
        return positionData == null ? null : positionData.getName();
    }

    public ComboContract getPositionModel() {
        return positionData == null ? null : positionData.getModel();
    }

    public ServerRecord getSummaryModel() {
        return positionData == null ? null : positionData.getSummaryModel();
    }

    @Override
    public Object getPositionModelObject() {
        return getPositionModel();
    }

    @Override
    public Object getSummaryModelObject() {
        return getSummaryModel();
    }

    @Override
    public String toString() {
        return "PartitionedPortfolioRow[id=" + rowId + ", type=" + type + "]";
    }

    @Override
    public SecType getSecType() {
        // Needs an order; getOrder returns null when there is no positionData.
        return SecType.fromCode(getOrder().getPrimaryCode());
    }

    @Override
    public String getSymbol() {
        return getOrder().getSecondaryCode();
    }

    @Override
    public String getDisplayName() {
        // Reads the order field directly, so both positionData and its order must be set.
        Order pos = positionData.position;
        return DisplayNameFormatter.format(pos, SecType.fromCode(pos.getPrimaryCode()));
    }

    public void updateData(Position data) {
        // getType may turn POSITION into CASH as a side effect. Position, leg, cash and wizard
        // rows ignore the update.
        PartitionType t = getType();
        if (t == PartitionType.SECTION) {
            section.update(data);
        } else if (t == PartitionType.SUBSECTION) {
            subsection.update(data);
        } else if (t == PartitionType.PIE) {
            pieData.setData(data);
        }
    }
}
