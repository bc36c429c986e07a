/*
 * Builds the handshake sent to the column chooser Web App, describing the columns a table layout
 * shows. addFields puts a "CLM" object into the payload. That object holds the table name under
 * "TBL" when the layout type maps to one, and an "SLC" array of column ids. The ids come from the
 * layout's related columns followed by its default columns, each translated by its custom label
 * through ColumnsDescriptor. Columns with no label or no mapped id are logged and left out.
 */
package atws.activity.columnchooser;

import app.LogUtils;
import app.columns.ColumnsDescriptor;
import app.net2.HandshakePayload;

import atws.shared.columns.ColumnWidths;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.TableColumn;
import atws.ui.table.TableItemRegistry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppColumnsChooserHandshakePayload extends HandshakePayload {
    private final String layoutId;
    private final String layoutType;

    public WebAppColumnsChooserHandshakePayload(String layoutId, String layoutType)
    {
        super("1", null);
        this.layoutId = layoutId;
        this.layoutType = layoutType;
    }

    @Override
    protected void addFields(JSONObject payload) throws JSONException {
        JSONObject clmSchema = new JSONObject();
        // CLM is attached before it is filled; later puts still appear in the payload because the
        // same object is referenced.
        payload.put("CLM", clmSchema);
        String tableName = ColumnWidths.getTableNames().get(layoutType);
        if (LogUtils.isNotEmpty(tableName)) {
            clmSchema.put("TBL", tableName);
        }
        // Relies on findLayout returning a layout for this type and id, since its columns are read
        // directly.
        ColumnLayout layout = TableItemRegistry.getInstance().findLayout(layoutType, layoutId);
        List<TableColumn> related = layout.getRelatedColumns();
        List<TableColumn> allColumns = new ArrayList<>();
        // Related columns come first and are optional; a null or empty list adds nothing. Example:
        // related [A] with defaults [B, C] gives SLC order A, B, C when all three labels map to
        // ids.
        if (!LogUtils.isEmpty(related)) {
            allColumns.addAll(related);
        }
        allColumns.addAll(layout.getDefaultColumns());
        JSONArray slc = new JSONArray();
        clmSchema.put("SLC", slc);
        ColumnsDescriptor columnsDescriptor = ColumnsDescriptor.getInstance();
        for(TableColumn c : allColumns) {
            String label = c.getCustomLabel();
            if (LogUtils.isNotEmpty(label)) {
                ColumnsDescriptor.ColumnDescriptor cd = columnsDescriptor.getColumns().get(label);
                if (cd != null) {
                    slc.put(cd.getId());
                } else {
                    LogUtils.logFailure(String.format("WebAppColumnsChooserHandshakePayload.putExtrasToPayload: " +
                                    "failed to add selected column \"%s\" since no mapping to ID in \"%s\"",
                            label, "columns.json"));
                }
            } else {
                LogUtils.logFailure(String.format("WebAppColumnsChooserHandshakePayload.putExtrasToPayload: " +
                                "failed to provide legacy column \"%s\"(%s) into Web App since not found in \"%s\"",
                        label,
                        c.getClass().getName(),
                        "columns.json"));
            }
        }
    }
}
