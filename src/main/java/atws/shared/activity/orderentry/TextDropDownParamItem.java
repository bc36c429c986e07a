/*
 * Drop-down row with plain string items: parseItem returns normalizeText of the given text, which
 * passes it through unchanged unless a subclass overrides it.
 */
package atws.shared.activity.orderentry;

import android.view.View;

import java.util.List;

/**
 * Common base for a value item lists
 */

abstract class TextDropDownParamItem extends DropDownParamItem {

    protected Object parseItem(String text) {
        return normalizeText(text);
    }

    public TextDropDownParamItem(DialogHost dialog, List items, View root, int rowIdRes, int textIdRes, int headerId, FieldRow.Listener callback2) {
        super(dialog, items, root, rowIdRes, textIdRes, headerId, callback2);
    }

    protected String normalizeText(String text) {
        return text;
    }
}
