package atws.shared.util;

import android.app.Dialog;
import android.widget.EditText;

/**
 * Checks a string for validity; the nested DialogEditHolder keeps a Dialog and an EditText
 * together so both can be passed as one value.
 */
public interface Validator {
    boolean validate(String str);
    class DialogEditHolder {
        private final Dialog dialog;
        private final EditText editText;

        public Dialog getDialog() {
            return dialog;
        }

        public EditText getEditText() {
            return editText;
        }

        public DialogEditHolder(Dialog dialog, EditText editText) {
            this.dialog = dialog;
            this.editText = editText;
        }
    }
}
