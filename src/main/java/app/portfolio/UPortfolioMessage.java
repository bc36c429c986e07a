/*
 * Builds outgoing portfolio requests, with one factory method per request kind. Each method makes
 * an anonymous subclass whose appendBody writes that kind's tags. Every request carries the
 * portfolio type id, a subType tag naming its kind (S subscription, M viewport move, J jump, F
 * fetch, T sort, E expand or collapse, V partition flags) and an id from assignId. Only the
 * subscription uses MessageParams, which holds its many settings and writes them in a fixed order.
 */
package app.portfolio;

import app.LogUtils;
import app.fixmsg.CapabilityChange;
import app.fixmsg.SessionSettings;
import marketdata.Bitmask;
import messages.Message2;
import messages.core.FixTags;
import pricing.TradingControl;

public class UPortfolioMessage extends Message2 {

    /**
     * Subscription settings: the four layout values are set afterwards through setLayout, and the
     * rest are fixed at construction.
     */
    private static class MessageParams {
        private String rowTypesFlags;
        private String expandedRowIds;
        private String positionsHolderId;
        private Integer colorSchemeId;

        private final String account;
        private final Bitmask dataFlags;
        private final int viewportHeight;
        private final int viewportStart;
        private final String conidex;
        private final char sortingCode;
        private final boolean reversed;
        private final int preloadingSize;
        private final int preloadingInterval;
        private final Boolean comboFlag;
        private final String capabilities;

        private MessageParams(String account, Bitmask dataFlags, int viewportHeight, int viewportStart,
                              String conidex, SortOrder sorting, boolean reversed,
                              Integer preloadingSize, Integer preloadingInterval,
                              Boolean comboFlag, String capabilities
        ) {
            this.account = account;
            this.dataFlags = dataFlags;
            this.viewportHeight = viewportHeight;
            this.viewportStart = viewportStart;
            this.conidex = conidex;
            // A null sorting is stored as SORT_SERVER's code, the same rule SortOrder.toCode
            // applies.
            this.sortingCode = sorting != null ? sorting.getCode() : SortOrder.SORT_SERVER.getCode();
            this.reversed = reversed;
            // -1 stands for "not given". Example: size 50 with a null interval stores -1 for the
            // interval, so appendTo writes neither preloading tag.
            this.preloadingSize = preloadingSize == null ? -1 : preloadingSize;
            this.preloadingInterval = preloadingInterval == null ? -1 : preloadingInterval;
            this.comboFlag = comboFlag;
            this.capabilities = capabilities;
        }

        protected void setLayout(String rowTypesFlags, String expandedRowIds, String positionsHolderId, Integer colorSchemeId) {
            this.rowTypesFlags = rowTypesFlags;
            this.expandedRowIds = expandedRowIds;
            this.positionsHolderId = positionsHolderId;
            this.colorSchemeId = colorSchemeId;
        }

        /**
         * Writes account first, then the extended data flags in Base64 only when a bit is set,
         * then the viewport height only when it is positive. Viewport start, conidex, sorting code
         * and reversed flag are always passed to appendValue.
         */
        public void appendTo(StringBuffer buffer) {
            FixTags.account.parseBoolean(this.account).appendTo(buffer);
            if (Bitmask.isSet(this.dataFlags)) {
                FixTags.dataFlagsExtended.appendValue(buffer, Bitmask.toBase64(this.dataFlags));
            }
            if (this.viewportHeight > 0) {
                FixTags.viewportHeight.appendValue(buffer, this.viewportHeight);
            }
            FixTags.viewportStart.appendValue(buffer, this.viewportStart);
            FixTags.conidex.appendValue(buffer, this.conidex);
            FixTags.listSortingType.appendValue(buffer, this.sortingCode);
            FixTags.listSortingReversed.appendValue(buffer, this.reversed);
            // Preloading is only sent when both values were given.
            if (this.preloadingSize >= 0 && this.preloadingInterval >= 0) {
                FixTags.preloadingSize.appendValue(buffer, this.preloadingSize);
                FixTags.preloadingInterval.appendValue(buffer, this.preloadingInterval);
            }
            // createSubscription always calls setLayout before the body is written, so these hold
            // the caller's layout values.
            FixTags.rowTypesFlags.appendValue(buffer, this.rowTypesFlags);
            FixTags.expandedPartitionRowIds.appendValue(buffer, this.expandedRowIds);
            FixTags.positionsHolderId.appendValue(buffer, this.positionsHolderId);
            if (this.colorSchemeId != null) {
                FixTags.colorSchemeId.appendValue(buffer, this.colorSchemeId.intValue());
            }
            // The combo setting is sent only when a combo flag was given and override is not
            // enabled; it goes out as a changeable capability merged from a one-flag
            // SessionSettings.
            if (!(this.comboFlag == null || TradingControl.getInstance().getReadOnlyState().isOverrideEnabled())) {
                SessionSettings settings = new SessionSettings();
                settings.setFlag("combopos", this.comboFlag);
                FixTags.changeableCapability.appendValue(buffer, CapabilityChange.mergeFrom(settings));
            }
            FixTags.clientPortfolioCapabilities.appendValue(buffer, this.capabilities);
        }
    }

    /**
     * The type's id goes to the base message, so each request targets that portfolio type.
     */
    private UPortfolioMessage(PortfolioType type) {
        super(type.getId());
    }

    /**
     * Parameters are captured in a final MessageParams so the anonymous subclass can write them
     * whenever the base asks for the body. The query argument fills the conidex slot, and
     * viewportTop becomes the viewport start.
     */
    public static UPortfolioMessage createSubscription(PortfolioType type, String accountId, Bitmask dataFlags, int viewportHeight, int viewportTop, String query, SortOrder sortOrder, boolean descendingOrder, Integer preloadingSize, Integer preloadingIntervalSeconds, String rowTypesFlags, String expandedPartitionRowIds, String positionsHolderId, Integer colorSchemeId, Boolean comboFlag, String capabilities) {
        final MessageParams params = new MessageParams(accountId, dataFlags, viewportHeight, viewportTop, query, sortOrder, descendingOrder, preloadingSize, preloadingIntervalSeconds, comboFlag, capabilities);
        params.setLayout(rowTypesFlags, expandedPartitionRowIds, positionsHolderId, colorSchemeId);
        UPortfolioMessage message = new UPortfolioMessage(type) {
            @Override
            protected void appendBody(StringBuffer buffer) {
                params.appendTo(buffer);
            }
        };
        message.addField(FixTags.subType.parseBoolean("S"));
        message.assignId();
        return message;
    }

    /**
     * Sends only the new viewport start; sorting and the other subscription settings are not
     * repeated.
     */
    public static UPortfolioMessage createViewportMoveRequest(PortfolioType type, final int viewportTop) {
        if (TradingControl.isLoginPending()) {
            LogUtils.logVerbose("UPortfolioMessage createViewportMoveRequest() viewportPosition=" + viewportTop);
        }
        UPortfolioMessage message = new UPortfolioMessage(type) {
            @Override
            protected void appendBody(StringBuffer buffer) {
                FixTags.viewportStart.appendValue(buffer, viewportTop);
            }
        };
        message.addField(FixTags.subType.parseBoolean("M"));
        message.assignId();
        return message;
    }

    /**
     * Carries the search term in the symbol tag together with the viewport start.
     */
    public static UPortfolioMessage createJumpRequest(PortfolioType type, final int viewportTop, final String searchTerm) {
        UPortfolioMessage message = new UPortfolioMessage(type) {
            @Override
            public void appendBody(StringBuffer buffer) {
                FixTags.viewportStart.appendValue(buffer, viewportTop);
                FixTags.symbol.appendValue(buffer, searchTerm);
            }
        };
        message.addField(FixTags.subType.parseBoolean("J"));
        message.assignId();
        return message;
    }

    /**
     * Sends viewport start together with sorting; a null sortOrder goes out as the server sort
     * code.
     */
    public static UPortfolioMessage createFetchRequest(PortfolioType type, final int viewportTop, final SortOrder sortOrder, final boolean reverseOrder) {
        UPortfolioMessage message = new UPortfolioMessage(type) {
            @Override
            public void appendBody(StringBuffer buffer) {
                FixTags.viewportStart.appendValue(buffer, viewportTop);
                FixTags.listSortingType.appendValue(buffer, SortOrder.toCode(sortOrder));
                FixTags.listSortingReversed.appendValue(buffer, reverseOrder);
            }
        };
        message.addField(FixTags.subType.parseBoolean("F"));
        message.assignId();
        return message;
    }

    /**
     * Changes sorting without sending a viewport position.
     */
    public static UPortfolioMessage createSortRequest(PortfolioType type, final SortOrder sortOrder, final boolean reverseOrder) {
        UPortfolioMessage message = new UPortfolioMessage(type) {
            @Override
            public void appendBody(StringBuffer buffer) {
                FixTags.listSortingType.appendValue(buffer, SortOrder.toCode(sortOrder));
                FixTags.listSortingReversed.appendValue(buffer, reverseOrder);
            }
        };
        message.addField(FixTags.subType.parseBoolean("T"));
        message.assignId();
        return message;
    }

    /**
     * Either row id may be null and is then skipped. When both are given, expand comes first.
     * Example: expand "r1", collapse "r2" writes partitionRowId r1, expanded 1, partitionRowId r2,
     * expanded 0.
     */
    public static UPortfolioMessage createExpandRequest(PortfolioType type, final String toExpandRowId, final String toCollapseRowId, final String positionsHolderId) {
        UPortfolioMessage message = new UPortfolioMessage(type) {
            @Override
            public void appendBody(StringBuffer buffer) {
                if (positionsHolderId != null) {
                    FixTags.positionsHolderId.appendValue(buffer, positionsHolderId);
                }
                if (toExpandRowId != null) {
                    FixTags.partitionRowId.appendValue(buffer, toExpandRowId);
                    FixTags.expanded.appendValue(buffer, 1);
                }
                if (toCollapseRowId != null) {
                    FixTags.partitionRowId.appendValue(buffer, toCollapseRowId);
                    FixTags.expanded.appendValue(buffer, 0);
                }
            }
        };
        message.addField(FixTags.subType.parseBoolean("E"));
        message.assignId();
        return message;
    }

    /**
     * Writes one partition row id and its flags string as given.
     */
    public static UPortfolioMessage createPartitionFlagsRequest(PortfolioType type, final String partitionRowId, final String flagsString) {
        UPortfolioMessage message = new UPortfolioMessage(type) {
            @Override
            public void appendBody(StringBuffer buffer) {
                FixTags.partitionRowId.appendValue(buffer, partitionRowId);
                FixTags.partitionFlags.appendValue(buffer, flagsString);
            }
        };
        message.addField(FixTags.subType.parseBoolean("V"));
        message.assignId();
        return message;
    }
}
