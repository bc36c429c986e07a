/*
 * Holds a pie chart row built from a position's formatted text. That text is a list of records
 * separated by Strings.RECORD_SEPARATOR, each made of key=value fields separated by
 * Strings.FIELD_SEPARATOR. Parsing merges each record into the slice with the same id, or creates
 * a new slice; a record with key s first wipes all slices and the selection. setData parses again
 * into the existing slices, so slices that are not mentioned keep their earlier values.
 */
package atws.shared.activity.partitions;

import app.LogUtils;
import app.StringUtils;

import app.market.Position;

import atws.shared.chart.ChartStyle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import messages.Strings;

/**
 * Container for a pie chart data.
 */
public class PieData extends PartitionedPortfolioRow.BaseTopRowData {
    private RowInfo info;
    private Position data;
    private ChartStyle palette;
    private List<PieSlice> slices;
    private PieSlice selectedSlice;

    public ChartStyle getPalette() {
        return palette;
    }

    public List<PieSlice> getSlices() {
        return slices;
    }

    public void setPalette(ChartStyle palette) {
        this.palette = palette;
    }

    public void setSlices(List<PieSlice> slices) {
        this.slices = slices;
    }

    public PartitionType getType() {
        return PartitionType.PIE;
    }

    public void attach(PartitionedPortfolioRow row) {
        row.pieData = this;
    }

    public RowInfo getRowInfo() {
        // Fixed at construction with index 1.
        return info;
    }

    public PieData(String id, Position data) {
        super(id);
        setPalette(ChartStyle.DEFAULT);
        info = new SimpleRowInfo(id, 1);
        this.data = data;
        // The data must not be null, because parsing reads its formatted text at once.
        parseSlices();
    }

    public void setData(Position data) {
        this.data = data;
        // The new text is merged into the current slices and does not replace them, unless one of
        // its records carries s.
        parseSlices();
    }

    private PieSlice getOrCreateSlice(String id) {
        if (slices == null) {
            slices = new ArrayList<PieSlice>();
        }
        for (PieSlice slice : slices) {
            // The slice id is stored through setAmount and matched through getAmount. It is not
            // stored as the slice name.
            if (slice.getAmount().equals(id)) {
                return slice;
            }
        }
        PieSlice ret = new PieSlice();
        ret.setAmount(id);
        slices.add(ret);
        return ret;
    }

    private void parseSlices() {
        List<String> slices = StringUtils.splitToList(data.getFormattedText(), Strings.RECORD_SEPARATOR);

        for (String slice : slices) {
            Map<String, String> map = new HashMap<String, String>();

            List<String> attributes = StringUtils.splitToList(slice, Strings.FIELD_SEPARATOR);
            for (String attribute : attributes) {
                // Each field is split on = and keyed by its first part, with its second part as
                // the value.
                List<String> parts = StringUtils.splitToList(attribute, "=");
                map.put(parts.get(0), parts.get(1));
            }

            // Reset, if clear slices requested
            if (map.containsKey("s")) {
                // The clearing happens before this record's own id is applied. A record holding
                // both s and an id therefore starts a fresh list containing only that slice.
                this.slices = null;
                selectedSlice = null;
            }

            String sliceId = map.get("id");
            // Records with an empty or missing id can only clear the slices; they never create
            // one.
            if (LogUtils.isNotEmpty(sliceId)) {
                PieSlice pieSlice = getOrCreateSlice(sliceId);

                String amount = map.get("c");
                if (amount != null) {
                    // The c value becomes the slice's name. That name is what getSelectedId
                    // returns.
                    pieSlice.setName(amount);
                }

                String percentValue = map.get("pt");
                if (percentValue != null) {
                    pieSlice.setPercent(percentValue);
                }

                String color = map.get("cl");
                if (color != null) {
                    // The cl, pas and pae values must be integers; Integer.parseInt throws
                    // otherwise.
                    pieSlice.setColor(Integer.parseInt(color));
                }

                String start = map.get("pas");
                if (start != null) {
                    pieSlice.setStartAngle(Integer.parseInt(start));
                }

                String end = map.get("pae");
                if (end != null) {
                    pieSlice.setEndAngle(Integer.parseInt(end));
                }

                String type = map.get("t");
                if (type != null) {
                    // The mere presence of t selects the slice, whatever its value. If several
                    // records carry t, the last one wins.
                    selectedSlice = pieSlice;
                }
            }
        }
    }

    public String getSelectedId() {
        return selectedSlice == null ? null : selectedSlice.getName();
    }

    public void setSelectedId(String selectedId) {
        if (selectedSlice == null) {
            // When nothing is selected, this creates a slice that is not added to the slice list,
            // so it is not drawn as part of the pie.
            selectedSlice = new PieSlice();
        }
        selectedSlice.setName(selectedId);
    }
}
