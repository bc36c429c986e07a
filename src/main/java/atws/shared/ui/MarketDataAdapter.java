/*
 * Feeds a RecyclerView with one row per MarketDataField constant, each showing a label and a text
 * value taken from a MarketRecord. updateData copies every field's text out of the record into the
 * enum constants and redraws all rows. Binding then hands that text to
 * MarketDataViewHolder.bindValue, which sets text and colour and returns a minimum width. The
 * field keeps that width for its next bind, so a column does not shrink as its value changes.
 * Selection goes through SelectableAdapter, which uses field ids as item identities and maps them
 * to and from row positions.
 */
package atws.shared.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import atws.shared.R;
import atws.shared.lang.ResourceLookup;
import atws.shared.util.ViewUtils;
import marketdata.ColumnIds;
import pricing.MarketRecord;

public class MarketDataAdapter extends SelectableAdapter {

    /**
     * Filled in the same order as fields, so index i here matches fields[i].
     */
    private final List<Integer> fieldIds = new ArrayList<>();
    /**
     * values() gives the constants in declaration order, which is also the row order.
     */
    private final MarketDataField[] fields = MarketDataField.values();
    private final LayoutInflater inflater;
    private final int positiveColor;
    private final int negativeColor;

    public MarketDataAdapter(Context ctx) {
        for (MarketDataField f : fields) {
            fieldIds.add(f.fieldId);
        }
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        positiveColor = ViewUtils.resolveColor(ctx, R.color.positive_green_100);
        negativeColor = ViewUtils.resolveColor(ctx, R.color.negative_red_100);
    }

    /**
     * Returns the adapter's own list, not a copy.
     */
    public List<Integer> getFieldIds() {
        return fieldIds;
    }

    public MarketDataViewHolder createMarketDataViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.market_data_recycler_view_item, parent, false);
        TextView label = view.findViewById(R.id.label);
        TextView value = view.findViewById(R.id.value);
        return new MarketDataViewHolder(view, label, value, this, positiveColor, negativeColor);
    }

    public void bindViewHolder(MarketDataViewHolder holder, int position) {
        fields[position].bindTo(holder);
    }

    @Override
    public int getItemCount() {
        return fields.length;
    }

    @Override
    protected int findPosition(Object itemId) {
        // itemId must be an Integer field id, or the cast throws. An id not in fields gives -1.
        return indexOfFieldId((Integer) itemId);
    }

    @Override
    protected Object getItemAt(int position) {
        // A row's item identity is its field id; for example, position 0 maps to the id of VWAP.
        return selectPosition(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMarketDataViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Both untyped entry points cast the holder and call the MarketDataViewHolder overload,
        // which the more specific parameter type selects.
        bindViewHolder((MarketDataViewHolder) holder, position);
    }

    public void bindViewHolder(SelectableViewHolder holder, int position) {
        bindViewHolder((MarketDataViewHolder) holder, position);
    }

    protected Integer selectPosition(int position) {
        return fields[position].fieldId;
    }

    protected int indexOfFieldId(Integer fieldId) {
        for (int i = 0; i < fields.length; ++i) {
            // fieldId is unboxed for the comparison, so a null id throws here.
            if (fields[i].fieldId == fieldId) {
                return i;
            }
        }
        return -1;
    }

    public void updateData(MarketRecord marketRecord) {
        // Field texts are stored on the enum constants and so are shared by every adapter
        // instance. Each update overwrites them all, then the whole list is rebound.
        for (MarketDataField field : fields) {
            field.updateText(marketRecord);
        }
        notifyDataSetChanged();
    }

    public static class MarketDataViewHolder extends SelectableAdapter.SelectableViewHolder {
        private final TextView labelView;
        private final TextView valueView;
        private final int positiveColor;
        private final int negativeColor;
        private final int defaultTextColor;
        /**
         * The layout's original minimum width, used as the floor when a changed value is narrower.
         */
        private final int minWidth;

        public MarketDataViewHolder(View view,
                                    TextView labelView,
                                    TextView valueView,
                                    SelectableAdapter selectableAdapter,
                                    int positiveColor,
                                    int negativeColor) {
            super(view, selectableAdapter);
            this.labelView = labelView;
            this.valueView = valueView;
            this.positiveColor = positiveColor;
            this.negativeColor = negativeColor;
            defaultTextColor = valueView.getCurrentTextColor();
            minWidth = valueView.getMinWidth();
        }

        /**
         * Sets the label and value and returns the width to suggest next time. When the value text
         * changes, the width is the larger of its measured width and suggestedWidth. For example,
         * text measuring 30.7 px with 8 px padding on each side gives 30 + 1 + 16 = 47, which
         * beats a suggestion of 40 and becomes the minimum width unless the layout's own minimum
         * is larger.
         */
        public int bindValue(String label, String value, int suggestedWidth, boolean highlight) {
            if (!labelView.getText().toString().equals(label)) {
                labelView.setText(label);
            }
            if (!valueView.getText().toString().equals(value)) {
                int measuredWidth = 0;
                if (value != null) {
                    measuredWidth = ((int) valueView.getPaint().measureText(value)) +
                            1 +
                            valueView.getPaddingLeft() +
                            valueView.getPaddingRight();
                }
                int width = measuredWidth > suggestedWidth ? measuredWidth : suggestedWidth;
                valueView.setText(value);
                // The placeholder "-" is never coloured. Other highlighted values turn negative or
                // positive colour according to ViewUtils.isNegativeText.
                if (highlight && !"-".equals(value)) {
                    int textColor = ViewUtils.isNegativeText(value) ? negativeColor : positiveColor;
                    valueView.setTextColor(textColor);
                } else {
                    valueView.setTextColor(defaultTextColor);
                }
                if (minWidth < width) {
                    valueView.setMinWidth(width);
                } else {
                    valueView.setMinWidth(minWidth);
                }
                return width;
            }
            // When the text is unchanged, the minimum width is set to suggestedWidth as is, with
            // no floor from minWidth.
            valueView.setMinWidth(suggestedWidth);
            return suggestedWidth;
        }
    }

    /**
     * Each constant pairs a column id, a label string and the MarketRecord getter that supplies
     * its text. The label is looked up through ResourceLookup when the constants are created.
     */
    private enum MarketDataField {
        VWAP(ColumnIds.FIELD_79.intValue(), R.string.VWAP) {
            @Override
            protected String extractText(MarketRecord marketRecord) {
                return marketRecord.getRawSymbol();
            }
        },
        OPT_VOLUME(ColumnIds.FIELD_85.intValue(), R.string.OPT_VOLUME) {
            @Override
            protected String extractText(MarketRecord marketRecord) {
                return marketRecord.getSessionMode();
            }
        },
        IV_LAST(ColumnIds.FIELD_88.intValue(), R.string.IV_LAST) {
            @Override
            protected String extractText(MarketRecord marketRecord) {
                return marketRecord.getFundFamily();
            }
        },
        IV_LAST_HIST_VOL_PCT(ColumnIds.FIELD_80.intValue(), R.string.IV_LAST_HIST_VOL_PCT) {
            @Override
            protected String extractText(MarketRecord marketRecord) {
                return marketRecord.getLocalSymbol();
            }
        },
        PUT_CALL_INTEREST(ColumnIds.FIELD_81.intValue(), R.string.PUT_CALL_INTEREST) {
            @Override
            protected String extractText(MarketRecord marketRecord) {
                return marketRecord.getTradingHours();
            }
        },
        PUT_CALL_VOLUME(ColumnIds.FIELD_82.intValue(), R.string.PUT_CALL_VOLUME) {
            @Override
            protected String extractText(MarketRecord marketRecord) {
                return marketRecord.getLiquidHours();
            }
        },
        IV_CLOSE(ColumnIds.FIELD_89.intValue(), R.string.IV_CLOSE) {
            @Override
            protected String extractText(MarketRecord marketRecord) {
                return marketRecord.getIssuer();
            }
        },
        IV_CHANGE(ColumnIds.FIELD_90.intValue(), R.string.IV_CHANGE, true) {
            @Override
            protected String extractText(MarketRecord marketRecord) {
                return marketRecord.getMaturityDate();
            }
        },
        HIST_VOL_PCT(ColumnIds.FIELD_83.intValue(), R.string.HIST_VOL_PCT) {
            @Override
            protected String extractText(MarketRecord marketRecord) {
                return marketRecord.getIndexName();
            }
        },
        HIST_VOL_CLOSE_PCT(ColumnIds.FIELD_84.intValue(), R.string.HIST_VOL_CLOSE_PCT) {
            @Override
            protected String extractText(MarketRecord marketRecord) {
                return marketRecord.getIndexType();
            }
        },
        OPT_VOLUME_CHANGE_PCT(ColumnIds.FIELD_86.intValue(), R.string.OPT_VOLUME_CHANGE_PCT, true) {
            @Override
            protected String extractText(MarketRecord marketRecord) {
                return marketRecord.getFundName();
            }
        };

        private final String labelRes;
        /**
         * Set only through the three-argument constructor; IV_CHANGE and OPT_VOLUME_CHANGE_PCT
         * pass true.
         */
        private boolean highlight = false;
        /**
         * The last width returned by bindValue. It starts at 0 and is fed back as the suggestion,
         * so it never decreases across binds of this field.
         */
        private int lastWidth = 0;
        protected final int fieldId;
        protected String text;

        MarketDataField(int fieldId, String labeRes) {
            this.fieldId = fieldId;
            this.labelRes = labeRes;
        }

        MarketDataField(int fieldId, int stringId, boolean highlight) {
            this(fieldId, stringId);
            this.highlight = highlight;
        }

        /**
         * Resolves the string resource and delegates to the String constructor. Every constant
         * reaches this constructor directly or through the highlight one.
         */
        MarketDataField(int fieldId, int stringId) {
            this(fieldId, ResourceLookup.getString(stringId));
        }

        public void updateText(MarketRecord marketRecord) {
            text = extractText(marketRecord);
            // A missing value is shown as "-", which bindValue leaves uncoloured.
            if (text == null) {
                text = "-";
            }
        }

        protected abstract String extractText(MarketRecord marketRecord);

        public void bindTo(MarketDataViewHolder viewHolder) {
            // Before the first updateData, text is null. bindValue then measures nothing and keeps
            // the suggested width.
            lastWidth = viewHolder.bindValue(labelRes, text, lastWidth, highlight);
        }
    }
}
