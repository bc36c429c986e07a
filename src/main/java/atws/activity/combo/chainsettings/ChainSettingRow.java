/*
 * Represents one selectable row of a chain settings section and builds its view: a radio-button
 * row, a checkbox row, or a row with an inline text editor when the underlying labeled value is
 * detailed. createView must run first, because it inflates the layout, finds the child views and
 * stores the owning section; refresh and the listeners rely on those fields. User actions (typing,
 * focus changes, clicks) are passed to the section through setRowValue or selectRow, and the
 * section decides selection and calls refresh back. An optional Validator decides whether a detail
 * string counts as valid.
 */
package atws.activity.combo.chainsettings;

import android.app.Activity;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import app.LogUtils;

import atws.app.R;
import atws.shared.persistent.ChainFilterOption;
import atws.shared.persistent.LabeledValue;
import atws.shared.util.ViewUtils;

/**
 * Class for ComboBox Chain settings app options section row.
 */
class ChainSettingRow extends LabeledValue {

    private ViewGroup m_row;
    /**
     * Hidden view that takes focus so that focus leaves the row's editor and other controls.
     */
    private View m_focusRequester;
    private boolean m_selected;
    /**
     * Set only in createView; every listener calls back into this section.
     */
    private ChainSettingsSection m_section;
    private TextView m_valueView;
    private boolean m_isCheckbox = false;
    private EditText m_valueEditor;

    private CheckBox m_checkBox;
    private RadioButton m_radioButton;
    private View m_invalidIndicator;
    private Validator m_validator;
    /**
     * Applied only to the value editor of detailed rows.
     */
    private int m_inputType;

    public ChainSettingRow(String value) {
        this(value, value);
    }

    public ChainSettingRow(ChainFilterOption option) {
        this(option.getValue(), option.getLabel());
    }


    public ChainSettingRow(String value, String label) {
        this(value, label, false, InputType.TYPE_CLASS_TEXT, null, false);
    }

    /**
     * The label becomes the flag's text, "true" or "false".
     */
    public ChainSettingRow(String value, boolean isCheckBox) {
        this(value, String.valueOf(isCheckBox), false, InputType.TYPE_CLASS_TEXT, null, isCheckBox);
    }


    public ChainSettingRow(String value, String label, boolean isInput, int inputType, Validator validator,
            boolean isCheckBox) {
        super(value, label, isInput);
        m_inputType = inputType;
        m_validator = validator;
        m_isCheckbox = isCheckBox;
    }

    public boolean isSelected() {
        return m_selected;
    }

    public int getLayoutId() {
        return m_isCheckbox
               ? R.layout.chain_settings_checkbox_row
               : R.layout.chain_settings_row;
    }

    public ViewGroup getRow() {
        return m_row;
    }

    public View getFocusRequester() {
        return m_focusRequester;
    }

    public boolean isValueValid() {
        return isValid(getDetail());
    }

    /**
     * With no validator every string, including an empty one, is accepted.
     */
    public boolean isValid(String value) {
        return m_validator == null || m_validator.validate(value);
    }

    public EditText getValueEditor() {
        return m_valueEditor;
    }

    public boolean isCheckBoxRow() {
        return m_isCheckbox;
    }

    public void setSelected(boolean selected) {
        m_selected = selected;
    }

    public void setRow(ViewGroup row) {
        m_row = row;
    }

    public void setFocusRequester(View focusRequester) {
        m_focusRequester = focusRequester;
    }

    /**
     * Create row view.
     *
     * @param activity fragment activity.
     * @param section  section which owns this row.
     * @return row view created for this row.
     */
    public View createView(final Activity activity, final ChainSettingsSection section) {
        m_section = section;
        ViewGroup rowView = (ViewGroup) activity.getLayoutInflater().inflate(getLayoutId(), null, false);
        setRow(rowView);
        // Detailed rows show their text in the editor itself; the other rows use a plain value
        // label.
        m_valueView = (TextView) m_row.findViewById(isDetailed()
                                                    ? R.id.valueEditor
                                                    : R.id.value);
        setFocusRequester(rowView.findViewById(R.id.hidden_focus_requester));

        // Checkbox rows have no radio button and no invalid indicator, so those fields stay null
        // for them.
        if (m_isCheckbox) {
            m_checkBox = (CheckBox) rowView.findViewById(R.id.expiry_checkbox);
        } else {
            m_radioButton = (RadioButton) rowView.findViewById(R.id.radioButton);
            m_invalidIndicator = m_row.findViewById(R.id.invalid_indicator);
        }
        if (isDetailed()) {
            m_valueEditor = (EditText) rowView.findViewById(R.id.valueEditor);
            m_valueEditor.setInputType(m_inputType);

            ViewUtils.bindEditText(m_valueEditor, new ViewUtils.FilterListener() {
                @Override
                public void onChanged(EditText editText) {
                    // Each text change is passed to the section at once; an empty or invalid text
                    // makes the section commit its pending value instead of selecting this row.
                    m_section.setRowValue(ChainSettingRow.this, editText.getText().toString());
                    m_section.refreshRows();
                }

            }, R.id.valueEditor, rowView.findViewById(R.id.hidden_focus_requester)) ;
              m_valueEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    EditText editText = (EditText) v;
                    String value = editText.getText().toString();
                    if (hasFocus) {  // going to edit field set proper value text or select row
                        // Gaining focus selects the row: a non-empty valid text goes through
                        // setRowValue, otherwise the row is selected with selected=false, so the
                        // tab keeps pending values.
                        if (LogUtils.isNotEmpty(value) && isValid(value)) {
                            m_section.setRowValue(ChainSettingRow.this, value);
                        }
                        else{
                            m_section.selectRow(ChainSettingRow.this, false);
                        }
                        // select the whole text once the field has got focus
                        new Handler().post(new Runnable() {
                            public void run() {
                                Editable text = editText.getText();
                                // The check is needed because replace(0, 1, …) would fail on an
                                // empty text; the first character is rewritten in place before
                                // everything is selected.
                                if (text.length() > 0) {
                                    text.replace(0, 1, text.subSequence(0, 1), 0, 1);
                                    editText.selectAll();
                                }
                            }
                        });
                    } else {  // leaving edit logic
                        // The detail is stored on leaving even when it is empty or invalid;
                        // refresh then shows the invalid indicator.
                        setDetail(value);
                        ViewUtils.hideKeyboard(activity, editText.getWindowToken());
                    }
                }
            });

            // The radio button is the next focus target after the editor.
            ViewUtils.setFocusChain(m_valueEditor, new View[]{m_radioButton});

        } else {  // for non Editable section catches row clicks and delegates row selection/edit to section.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Takes focus away from any editor before the row's value changes.
                    getFocusRequester().requestFocus();
                    if (m_isCheckbox) {
                        // The checkbox toggles and its new state is sent as the detail. For
                        // example, unchecking sends "false", and selectRow then calls
                        // setSelected(Boolean.parseBoolean("false")), so the row ends up
                        // unselected.
                        boolean isChecked = !m_checkBox.isChecked();
                        m_checkBox.setChecked(isChecked);
                        m_section.setRowValue(ChainSettingRow.this, String.valueOf(isChecked));
                    } else {
                        // A radio row selects itself again with its current detail, then every row
                        // of the section is redrawn.
                        m_section.setRowValue(ChainSettingRow.this, getDetail());
                        m_section.refreshRows();
                    }
                }
            });
        }

        refresh();

        return rowView;
    }

    /**
     * Must run only after createView, because the checkbox or radio button it updates is null
     * before then.
     */
    public void refresh() {
        boolean isSelected = isSelected();
        if (m_isCheckbox)
            m_checkBox.setChecked(isSelected);
        else
            m_radioButton.setChecked(isSelected);
        updateValueText();
        // Passing true hides the indicator. It shows only when the detail is non-empty and fails
        // validation. An empty detail never counts as invalid.
        setInvalidIndicatorVisible(LogUtils.isEmpty(getDetail()) || isValueValid());
    }


    private void updateValueText() {
        if (isDetailed()) {
            if (getDetail() != null) {
                m_valueView.setText(getDetail());
            }
        } else if (m_isCheckbox) {
            if (getDetail() != null) {
                m_valueView.setText(getValue());
            }
        } else {
            m_valueView.setText(getDisplayText());
        }
        m_valueView.setVisibility(View.VISIBLE);
    }

    private void setInvalidIndicatorVisible(boolean visible) {
        ViewUtils.setVisibleFlag(m_invalidIndicator, !visible);
    }

    /**
     * Supplied per row to accept or reject detail text. It is used both when the editor gains
     * focus and when the section sets a value.
     */
    static interface Validator {
        boolean validate(String text);
    }
}
