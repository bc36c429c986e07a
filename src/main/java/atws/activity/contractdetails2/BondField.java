/*
 * Catalogue of bond attributes for the contract details screen. Each constant carries a label
 * string, an optional icon, a column key for market-data subscription, and an extractValue that
 * turns a MarketRecord into display text. Constants built with only a label use
 * ColumnIds.BOND_DETAILS as their key. The static lists group constants into the field sets that
 * sections show. toFieldSet turns such a list into the Flags a section subscribes with.
 */
package atws.activity.contractdetails2;

import atws.app.R;
import atws.shared.lang.ResourceLookup;
import marketdata.ColumnIds;
import marketdata.Flags;
import pricing.MarketRecord;
import app.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each constant overrides extractValue; the one-argument constructor gives the BOND_DETAILS key
 * and icon 0.
 */
public enum BondField {
    UNDERLYING(R.string.UNDERLYING) {
        @Override
        public String extractValue(MarketRecord record) {
            return record.getUnderlying();
        }
    },

    DESCRIPTION(R.string.DESCRIPTION) {
        @Override
        public String extractValue(MarketRecord record) {
            // Reads the value under the key path fixed_data then bond_short_desc, the same
            // two-string form used by most constants below.
            return record.formatWith("fixed_data", "bond_short_desc");
        }
    },
    ISSUE_DATE(ColumnIds.ISSUE_DATE, R.string.ISSUE_DATE) {
        @Override
        public String extractValue(MarketRecord record) {
            // ISSUE_DATE shows the record's issue date, and LAST_TRADING_DATE below shows
            // its settlement date.
            return record.getIssueDate();
        }
    },

    LAST_TRADING_DATE(ColumnIds.LAST_TRADING_DATE, R.string.LAST_TRADING_DATE) {
        @Override
        public String extractValue(MarketRecord record) {
            // Returns the settlement date under the LAST_TRADING_DATE label and column key;
            // ISSUE_DATE above reads the issue date.
            return record.getSettlementDate();
        }
    },
    COUPON(R.string.COUPON) {
        @Override
        public String extractValue(MarketRecord record) {
            return record.getCoupon();
        }
    },
    PAYMENT_FREQUENCY(R.string.PAYMENT_FREQUENCY) {
        @Override
        public String extractValue(MarketRecord record) {
            return record.formatWith(new String[]{"payment_frequency"});
        }
    },
    NEXT_OPTION(R.string.NEXT_OPTION) {
        @Override
        public String extractValue(MarketRecord record) {
            StringBuilder result = new StringBuilder();
            // The whole row hinges on the date: with no date the method returns null even if a
            // type or price exist.
            String date = record.formatWith(new String[]{"next_option_date"});
            // With a date, the result is the date, type and price joined by single spaces; the
            // type and price pass through notNull first.
            return LogUtils.isNotEmpty(date) ? result.append(date).append(" ").append(LogUtils.notNull(record.formatWith("fixed_data", "next_option_type"))).append(" ").append(LogUtils.notNull(record.formatWith("fixed_data", "next_option_price"))).toString() : null;
        }
    },
    NEXT_OPTION_TYPE_CALLED(R.string.BOND_IS_CALLED) {
        @Override
        public String extractValue(MarketRecord record) {
            String called = record.formatWith(new String[]{"bond_is_called"});
            // Builds "<called value> at <price>" only when the bond_is_called value is non-empty,
            // otherwise null. The "at" is a fixed English word, not a resource string.
            return LogUtils.isNotEmpty(called) ? called + " at " + LogUtils.notNull(record.formatWith("fixed_data", "next_option_price")) : null;
        }
    },
    FACE_VALUE(R.string.FACE_VALUE) {
        @Override
        public String extractValue(MarketRecord record) {
            return record.formatWith(new String[]{"face_value"});
        }
    },
    SECURITY_TYPE(ColumnIds.SECURITY_TYPE, R.string.SECURITY_TYPE) {
        @Override
        public String extractValue(MarketRecord record) {
            return record.getSecurityType();
        }
    },
    CUSIP_IBCID(R.string.CUSIP_IBCID) {
        @Override
        public String extractValue(MarketRecord record) {
            // Prefers CUSIP, and falls back to IBCID only when the CUSIP is empty; the IBCID may
            // itself be empty.
            return LogUtils.isNotEmpty(record.getCusip()) ? record.getCusip() : record.getIbcid();
        }
    },
    ISIN(ColumnIds.ISIN, R.string.ISIN) {
        @Override
        public String extractValue(MarketRecord record) {
            return record.getIsin();
        }
    },
    AMOUNT_OUTSTANDING(R.string.AMOUNT_OUTSTANDING) {
        @Override
        public String extractValue(MarketRecord record) {
            return record.formatWith(new String[]{"amount_outstanding"});
        }
    },
    CURRENCY(ColumnIds.CURRENCY, R.string.CURRENCY) {
        @Override
        public String extractValue(MarketRecord record) {
            return record.getCurrency();
        }
    },
    RATINGS(R.string.RATINGS) {
        @Override
        public String extractValue(MarketRecord record) {
            // Three-part key path, unlike the two-part fixed_data lookups elsewhere.
            return record.formatWith(new String[]{"fixed_data", "rating_data", "ratings"});
        }
    },
    RATING_AGENCY(R.string.RATING_AGENCY) {
        @Override
        public String extractValue(MarketRecord record) {
            return record.formatWith(new String[]{"fixed_data", "rating_data", "rating_agency"});
        }
    },
    BOND_TYPE(ColumnIds.BOND_TYPE, R.string.BOND_TYPE) {
        @Override
        public String extractValue(MarketRecord record) {
            return record.getBondType();
        }
    },
    BOND_ISSUER_TYPE(R.string.BOND_ISSUER_TYPE) {
        @Override
        public String extractValue(MarketRecord record) {
            return record.formatWith("fixed_data", "issuer_type");
        }
    },
    ORGANIZATION_TYPE(ColumnIds.ORGANIZATION_TYPE, R.string.ORGANIZATION_TYPE) {
        @Override
        public String extractValue(MarketRecord record) {
            return record.getOrganizationType();
        }
    },
    DEBT_CLASS(ColumnIds.DEBT_CLASS, R.string.DEBT_CLASS) {
        @Override
        public String extractValue(MarketRecord record) {
            return record.getDebtClass();
        }
    },
    COUNTRY_OF_ISSUE(R.string.COUNTRY_OF_ISSUE) {
        @Override
        public String extractValue(MarketRecord record) {
            return record.formatWith("fixed_data", "bond_country_of_issue");
        }
    },
    PARENT_COUNTRY(R.string.PARENT_COUNTRY) {
        @Override
        public String extractValue(MarketRecord record) {
            return record.formatWith("fixed_data", "bond_parent_country");
        }
    },
    TAX_STATUS(R.string.TAX_STATUS) {
        @Override
        public String extractValue(MarketRecord record) {
            return record.formatWith("fixed_data", "bond_tax_status");
        }
    },
    SECTOR(R.string.SECTOR) {
        @Override
        public String extractValue(MarketRecord record) {
            return record.getSector();
        }
    },
    INDUSTRY(R.string.INDUSTRY) {
        @Override
        public String extractValue(MarketRecord record) {
            return record.getIndustry();
        }
    },
    CATEGORY(R.string.CATEGORY) {
        @Override
        public String extractValue(MarketRecord record) {
            return record.getCategory();
        }
    },
    STATE_CODE(ColumnIds.STATE_CODE, R.string.STATE_CODE) {
        @Override
        public String extractValue(MarketRecord record) {
            return record.getStateCode();
        }
    },
    /**
     * CALLABLE, PUTTABLE, CONVERTIBLE and DEFAULTED carry an icon; every other constant gets icon
     * 0 from the shorter constructors.
     */
    CALLABLE(ColumnIds.BOND_DETAILS, R.string.CALLABLE, R.drawable.callable) {
        @Override
        public String extractValue(MarketRecord record) {
            return record.formatWith("fixed_data", "callable");
        }
    },
    PUTTABLE(ColumnIds.BOND_DETAILS, R.string.PUTTABLE, R.drawable.puttable) {
        @Override
        public String extractValue(MarketRecord record) {
            return record.formatWith("fixed_data", "puttable");
        }
    },
    EXCHANGE_LISTED(ColumnIds.BOND_DETAILS, R.string.EXCHANGE_LISTED) {
        @Override
        public String extractValue(MarketRecord record) {
            String listed = record.formatWith("fixed_data", "exchange_listed");
            // Empty or null values are returned unchanged. Any other text becomes YES only if
            // Boolean.parseBoolean accepts it, which means "true" in any case; "1" or "yes" show
            // NO.
            if (!LogUtils.isEmpty(listed)) {
                listed = Boolean.parseBoolean(listed) ? ResourceLookup.getString(R.string.YES) : ResourceLookup.getString(R.string.NO);
            }
            return listed;
        }
    },
    CONVERTIBLE(ColumnIds.BOND_DETAILS, R.string.CONVERTIBLE, R.drawable.convertible) {
        @Override
        public String extractValue(MarketRecord record) {
            return record.formatWith("fixed_data", "convertible");
        }
    },
    DEFAULTED(ColumnIds.BOND_DETAILS, R.string.DEFAULTED, R.drawable.defaulted) {
        @Override
        public String extractValue(MarketRecord record) {
            return record.formatWith("fixed_data", "bond_in_default");
        }
    },
    FEATURES_(ColumnIds.BOND_DETAILS, R.string.FEATURES) {
        @Override
        public String extractValue(MarketRecord record) {
            // Lists the flags that parse as true, separated by ", ", in the fixed order callable,
            // puttable, convertible, defaulted. For example, callable "true" and convertible
            // "true" give the CALLABLE and CONVERTIBLE labels joined as "Callable, Convertible".
            StringBuilder result = new StringBuilder();
            // Boolean.parseBoolean returns false for null, so a missing flag is simply left out.
            if (Boolean.parseBoolean(record.formatWith("fixed_data", "callable"))) {
                result.append(ResourceLookup.getString(R.string.CALLABLE));
            }
            if (Boolean.parseBoolean(record.formatWith("fixed_data", "puttable"))) {
                if (result.length() > 0) {
                    result.append(", ");
                }
                result.append(ResourceLookup.getString(R.string.PUTTABLE));
            }
            if (Boolean.parseBoolean(record.formatWith("fixed_data", "convertible"))) {
                if (result.length() > 0) {
                    result.append(", ");
                }
                result.append(ResourceLookup.getString(R.string.CONVERTIBLE));
            }
            if (Boolean.parseBoolean(record.formatWith("fixed_data", "bond_in_default"))) {
                if (result.length() > 0) {
                    result.append(", ");
                }
                result.append(ResourceLookup.getString(R.string.DEFAULTED));
            }
            // Returns an empty string rather than null when no flag is set.
            return result.toString();
        }
    };

    /**
     * COMPACT_FIELDS is exactly the first eight entries of FULL_FIELDS, which adds FACE_VALUE,
     * SECURITY_TYPE, CUSIP_IBCID and ISIN, so a section can use the pair as its short and long
     * lists.
     */
    public static final List<BondField> COMPACT_FIELDS = new ArrayList<BondField>(Arrays.asList(UNDERLYING, DESCRIPTION, ISSUE_DATE, LAST_TRADING_DATE, COUPON, PAYMENT_FREQUENCY, NEXT_OPTION,
            NEXT_OPTION_TYPE_CALLED));
    public static final List<BondField> FULL_FIELDS = new ArrayList<BondField>(Arrays.asList(UNDERLYING, DESCRIPTION, ISSUE_DATE, LAST_TRADING_DATE,
            COUPON, PAYMENT_FREQUENCY, NEXT_OPTION, NEXT_OPTION_TYPE_CALLED, FACE_VALUE, SECURITY_TYPE, CUSIP_IBCID, ISIN));
    /**
     * RATINGS_FIELDS is the first six entries of FULL_RATINGS_FIELDS, which adds nine more ending
     * with EXCHANGE_LISTED, for fifteen in all.
     */
    public static final List<BondField> RATINGS_FIELDS = new ArrayList<BondField>(Arrays.asList(AMOUNT_OUTSTANDING, CURRENCY,
            RATINGS, RATING_AGENCY, BOND_TYPE, BOND_ISSUER_TYPE));
    public static final List<BondField> FULL_RATINGS_FIELDS = new ArrayList<BondField>(Arrays.asList(AMOUNT_OUTSTANDING, CURRENCY,
            RATINGS, RATING_AGENCY, BOND_TYPE,
            BOND_ISSUER_TYPE, ORGANIZATION_TYPE, DEBT_CLASS, COUNTRY_OF_ISSUE,
            PARENT_COUNTRY, TAX_STATUS, SECTOR, INDUSTRY, CATEGORY, EXCHANGE_LISTED));
    /**
     * EXCHANGE_LISTED appears both here and in FULL_RATINGS_FIELDS; the other four are the
     * constants that carry icons.
     */
    public static final List<BondField> FEATURE_FIELDS = new ArrayList<BondField>(Arrays.asList(CALLABLE, PUTTABLE, CONVERTIBLE, DEFAULTED, EXCHANGE_LISTED));
    /**
     * Mixes fields with their own column keys (ORGANIZATION_TYPE, DEBT_CLASS, STATE_CODE,
     * BOND_TYPE) with BOND_DETAILS fields.
     */
    public static final List<BondField> ISSUER_FIELDS = new ArrayList<BondField>(Arrays.asList(ORGANIZATION_TYPE, DEBT_CLASS, STATE_CODE, BOND_TYPE, RATINGS, FEATURES_));

    /**
     * A boxed Integer that toFieldSet hands to Flags.add for every field in a list.
     */
    private final Integer typeKey;
    private final int labelResId;
    /**
     * 0 for every constant built through the one- or two-argument constructors.
     */
    private final int iconResId;

    public int getLabelResId() {
        return labelResId;
    }

    public int getIconResId() {
        return iconResId;
    }

    public Integer getTypeKey() {
        return typeKey;
    }

    /**
     * Delegates through the two-argument constructor, so such constants end with typeKey
     * BOND_DETAILS and iconResId 0.
     */
    BondField(int nameResId) {
        this(ColumnIds.BOND_DETAILS, nameResId);
    }

    BondField(Integer typeKey, int nameResId) {
        this(typeKey, nameResId, 0);
    }

    BondField(Integer typeKey, int nameResId, int iconResId) {
        this.typeKey = typeKey;
        this.labelResId = nameResId;
        this.iconResId = iconResId;
    }

    /**
     * Adds one key per field with no skipping, so shared keys are added repeatedly. COMPACT_FIELDS
     * makes eight add calls but only three distinct keys: BOND_DETAILS, ISSUE_DATE and
     * LAST_TRADING_DATE. An empty list gives an empty Flags.
     */
    public static Flags toFieldSet(List<BondField> items) {
        Flags result = new Flags();
        for (BondField field : items) {
            result.add(field.getTypeKey());
        }
        return result;
    }

    /**
     * Can return null (for example NEXT_OPTION with no date) or an empty string (FEATURES_ with no
     * flags set), so callers must handle both.
     */
    public abstract String extractValue(MarketRecord record);
}
