/*
 * Each constant pairs a market data column id with a label resource and two layout hints, and
 * reads its own value from a MarketRecord through its getValue override. The static lists group
 * constants into the field sets used for different kinds of contracts. toRequestIds turns such a
 * list into the Flags of column ids to request, leaving GAP_FILLER out. The shorter constructors
 * default both hints to false.
 */
package atws.activity.contractdetails2;

import atws.app.R;

import marketdata.ColumnIds;
import marketdata.Flags;

import pricing.MarketRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum ContractDetailsField {
    /**
     * VOLUME, AVG_DAILY_VOL, OPEN and CLOSE are the only constants with wide labels, and OPEN and
     * CLOSE the only ones with bold values.
     */
    VOLUME(ColumnIds.VOLUME.intValue(), R.string.TODAY_LONG, true) {
        @Override
        public String getValue(MarketRecord r) {
            return r.getVolume();
        }
    }, AVG_DAILY_VOL(ColumnIds.AVG_VOLUME.intValue(), R.string.AVERAGE_LONG, true) {
        @Override
        public String getValue(MarketRecord r) {
            return r.getAvgDailyVolume();
        }
    }, OPEN(ColumnIds.OPEN.intValue(), R.string.OPEN_LABEL_LONG, true, true) {
        @Override
        public String getValue(MarketRecord r) {
            return r.getOpen();
        }
    }, CLOSE(ColumnIds.CLOSE.intValue(), R.string.CLOSE_LABEL_LONG, true, true) {
        @Override
        public String getValue(MarketRecord r) {
            return r.getClose();
        }
    }, EPS(ColumnIds.EPS.intValue(), R.string.EPS_LABEL) {
        @Override
        public String getValue(MarketRecord r) {
            return r.getEps();
        }
    }, PE(ColumnIds.PE.intValue(), R.string.PE_LABEL) {
        @Override
        public String getValue(MarketRecord r) {
            return r.getPe();
        }
    }, OPT_IMPL_VOL(ColumnIds.OPT_IMPLIED_VOL.intValue(), R.string.IMP_VOL) {
        @Override
        public String getValue(MarketRecord r) {
            return r.getImpliedVol();
        }
    }, HISTORIC_VOL(ColumnIds.HISTORIC_VOL.intValue(), R.string.HIST_VOL) {
        @Override
        public String getValue(MarketRecord r) {
            return r.getHistoricVol();
        }
    }, HIGH_52_WEEK(ColumnIds.HIGH_52_WEEK.intValue(), R.string.HIGH_52) {
        @Override
        public String getValue(MarketRecord r) {
            return r.getHigh52Week();
        }
    }, LOW_52_WEEK(ColumnIds.LOW_52_WEEK.intValue(), R.string.LOW_52) {
        @Override
        public String getValue(MarketRecord r) {
            return r.getLow52Week();
        }
    }, HIGH(ColumnIds.HIGH.intValue(), R.string.HIGH) {
        @Override
        public String getValue(MarketRecord r) {
            return r.getHigh();
        }
    }, LOW(ColumnIds.LOW.intValue(), R.string.LOW) {
        @Override
        public String getValue(MarketRecord r) {
            return r.getLow();
        }
    }, DIVIDEND_AMOUNT(ColumnIds.DIVIDEND_AMOUNT.intValue(), R.string.DIVIDEND) {
        @Override
        public String getValue(MarketRecord r) {
            return r.getDividendAmount();
        }
    }, DIVIDEND_YIELD(ColumnIds.DIVIDEND_YIELD.intValue(), R.string.DIVIDEND_YIELD_LABEL) {
        @Override
        public String getValue(MarketRecord r) {
            return r.getDividendYield();
        }
    }, IV_LAST(ColumnIds.IV_LAST.intValue(), R.string.IV_LAST) {
        @Override
        public String getValue(MarketRecord r) {
            return r.getIvLast();
        }
    }, EX_DATE(ColumnIds.EX_DATE.intValue(), R.string.EX_DATE) {
        @Override
        public String getValue(MarketRecord r) {
            return r.getExDate();
        }
    }, DELTA_GREEK(ColumnIds.DELTA.intValue(), R.string.DELTA_LABEL) {
        @Override
        public String getValue(MarketRecord r) {
            return r.getDelta();
        }
    }, GAMMA_GREEK(ColumnIds.GAMMA.intValue(), R.string.GAMMA_LABEL) {
        @Override
        public String getValue(MarketRecord r) {
            return r.getGamma();
        }
    }, THETA_GREEK(ColumnIds.THETA.intValue(), R.string.THETA_LABEL) {
        @Override
        public String getValue(MarketRecord r) {
            return r.getTheta();
        }
    }, VEGA_GREEK(ColumnIds.VEGA.intValue(), R.string.VEGA_LABEL) {
        @Override
        public String getValue(MarketRecord r) {
            return r.getVega();
        }
    },
    // Placeholder entry without a value; it is skipped when building the request ids.
    GAP_FILLER(0, 0) {
        @Override
        public String getValue(MarketRecord r) {
            return null;
        }
    };
    /**
     * These lists are static and mutable, so a change made through any reference is seen by every
     * user of that list. Their order is the order in which toRequestIds adds the ids.
     */
    public static final List<ContractDetailsField> defaultFields = new ArrayList<>(Arrays.asList(
            OPEN,
            CLOSE,
            HIGH_52_WEEK,
            LOW_52_WEEK,
            VOLUME,
            AVG_DAILY_VOL,
            IV_LAST,
            EPS,
            PE,
            DIVIDEND_AMOUNT,
            DIVIDEND_YIELD,
            HISTORIC_VOL
    ));
    public static final List<ContractDetailsField> historicVolFields = new ArrayList<>(Arrays.asList(
            HISTORIC_VOL
    ));
    public static final List<ContractDetailsField> optionFields = new ArrayList<>(Arrays.asList(
            OPEN,
            CLOSE,
            OPT_IMPL_VOL,
            HISTORIC_VOL,
            LOW_52_WEEK,
            HIGH_52_WEEK
    ));
    /**
     * Holds the same single field as historicVolFields, but as a separate list object.
     */
    public static final List<ContractDetailsField> bondHistoricFields = new ArrayList<>(Arrays.asList(
            HISTORIC_VOL
    ));
    public static final List<ContractDetailsField> indexFields = new ArrayList<>(Arrays.asList(
            OPEN,
            CLOSE,
            VOLUME,
            IV_LAST,
            HISTORIC_VOL
    ));
    /**
     * emptyFields and noFields are two distinct empty lists; toRequestIds on either gives an empty
     * Flags.
     */
    public static final List<ContractDetailsField> emptyFields = new ArrayList<>();
    public static final List<ContractDetailsField> greeksFields = new ArrayList<>(Arrays.asList(
            VOLUME,
            AVG_DAILY_VOL,
            OPEN,
            CLOSE,
            GAMMA_GREEK,
            DELTA_GREEK,
            THETA_GREEK,
            VEGA_GREEK
    ));
    public static final List<ContractDetailsField> deltaOnlyFields = new ArrayList<>(Arrays.asList(
            DELTA_GREEK
    ));
    public static final List<ContractDetailsField> equityFields = new ArrayList<>(Arrays.asList(
            OPEN,
            CLOSE,
            VOLUME,
            AVG_DAILY_VOL
    ));
    public static final List<ContractDetailsField> noFields = new ArrayList<>();
    public static final List<ContractDetailsField> rangeFields = new ArrayList<>(Arrays.asList(
            HIGH,
            LOW,
            CLOSE
    ));
    public static final List<ContractDetailsField> closeOnlyFields = new ArrayList<>(Arrays.asList(
            CLOSE
    ));
    /**
     * Taken from the ColumnIds value passed in, and used as the id added to the request Flags.
     */
    private final int fieldId;
    private final int labelResId;
    private final boolean wideLabel;
    private final boolean boldValue;

    public int getFieldId() {
        return fieldId;
    }

    public int getLabelResId() {
        return labelResId;
    }

    public boolean isWideLabel() {
        return wideLabel;
    }

    public boolean isBoldValue() {
        return boldValue;
    }

    ContractDetailsField(int fieldId, int labelResId) {
        this(fieldId, labelResId, false, false);
    }

    ContractDetailsField(int fieldId, int labelResId, boolean wideLabel) {
        this(fieldId, labelResId, wideLabel, false);
    }

    ContractDetailsField(int fieldId, int labelResId, boolean wideLabel, boolean boldValue) {
        this.fieldId = fieldId;
        this.labelResId = labelResId;
        this.wideLabel = wideLabel;
        this.boldValue = boldValue;
    }

    /**
     * Each constant supplies its own reader; GAP_FILLER returns null.
     */
    public abstract String getValue(MarketRecord data);

    /**
     * There is absolutely no point in requesting those field when it is represented by Gap Filler.
     */
    public static Flags toRequestIds(List<ContractDetailsField> cdFields) {
        Flags flags = new Flags();
        // Worked example: rangeFields adds the column ids of HIGH, LOW and CLOSE in that order,
        // while a list of OPEN, GAP_FILLER and CLOSE adds only the OPEN and CLOSE ids, since the
        // filler's 0 is skipped.
        for (ContractDetailsField field : cdFields) {
            // Enum equality is identity, so only the GAP_FILLER constant itself is skipped.
            if (!field.equals(GAP_FILLER)) {
                flags.add(field.getFieldId());
            }
        }
        return flags;
    }
}
