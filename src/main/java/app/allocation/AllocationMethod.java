/*
 * Lists the allocation methods, each with a single-character code and a label translated when the
 * enum is initialised. fromCode and fromLabel scan the values in declaration order and return null
 * when nothing matches, so callers must handle null. INVALID is left out of the enabled and
 * selectable lists.
 */
package app.allocation;

import app.LogUtils;
import app.i18n.AppStrings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum AllocationMethod {
    EqualQuantity('E',AppStrings.translate(AppStrings.EQUAL_QUANTITY)),
    AvailableEquity('A',AppStrings.translate(AppStrings.AVAILABLE_EQUITY)),
    NetLiq('N',AppStrings.translate(AppStrings.NET_LIQ)),
    PctChange('P',AppStrings.translate(AppStrings.ALLOCATION_PCT_CHANGE)),
    INVALID('\uDBFF', AppStrings.translate(AppStrings.INVALID));

    private final char code;
    private final String label;

    public char getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    AllocationMethod(char code, String label) {
        this.code = code;
        this.label = label;
    }

    @Override
    public String toString() {
        return getLabel() +"(" + getCode() +")";
    }

    /**
     * Compares against the labels translated at enum initialisation, so the input must use that
     * same translated text; an empty or null label can match through equalsIgnoreEmpty.
     */
    static public AllocationMethod fromLabel(String label) {
        AllocationMethod result = null;
        for (AllocationMethod am : values()) {
            if (LogUtils.equalsIgnoreEmpty(am.getLabel(), label)) {
                result = am;
                break;
            }
        }
        return result;
    }


    static public AllocationMethod fromCode(char code) {
        AllocationMethod result = null;
        for (AllocationMethod am : values()) {
            if (am.getCode() == code) {
                result = am;
                break;
            }
        }
        return result;
    }

    /**
     * The methods the user can choose from: the enabled ones.
     */
    static public List<AllocationMethod> getSelectableMethods() {
        return enabledValues();
    }

    /**
     * Builds a new mutable list on each call, so a caller can change it without affecting other
     * callers or the enum.
     */
    static public List<AllocationMethod> enabledValues(){
        List<AllocationMethod> result=new ArrayList<>(Arrays.asList(AllocationMethod.values()));
        result.remove(INVALID);
        return result;
    }
}
