/*
 * Stores a list of string pairs through EncodedListStorage under the name ComboWebAppSettings.
 * Each pair becomes a two-field list when saved and is rebuilt from that list when loaded.
 */
package atws.shared.persistent;

import app.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ComboWebAppSettingsStorage extends EncodedListStorage {
    @Override
    protected List toFields(Object pair) {
        return pairToList((ComboSettingsPair) pair);
    }

    @Override
    protected Object fromFields(List fields) {
        return listToPair(fields);
    }

    /**
     * Always two fields, first then second; listToPair reads them back in the same order.
     */
    protected List<String> pairToList(ComboSettingsPair pair) {
        final List<String> l;
        l = new ArrayList<>(Arrays.asList(pair.getFirst(), pair.getSecond()));
        return l;
    }

    /**
     * Tolerates short lists by using null for a missing field, so an empty list gives a pair of
     * two nulls.
     */
    protected ComboSettingsPair listToPair(List<String> values) {
        final String first, second;
        final int size = values.size();
        first = size > 0 ? values.get(0) : null;
        second = size > 1 ? values.get(1) : null;
        return new ComboSettingsPair(first, second);
    }

    @Override
    protected String getStorageName() {
        return "ComboWebAppSettings";
    }

    /**
     * Immutable pair whose identity for equals rests on its first value.
     */
    public static class ComboSettingsPair {
        private final String first;
        private final String second;

        public String getFirst() {
            return first;
        }

        public String getSecond() {
            return second;
        }

        public ComboSettingsPair(String first, String second) {
            this.first = first;
            this.second = second;
        }

        // pairs are equal when their first values match
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof ComboSettingsPair)) {
                return false;
            }
            // Compares only first, so two pairs with the same first and different seconds are
            // equal: {a}:x equals {a}:y.
            return LogUtils.stringsEqual(first, ((ComboSettingsPair) o).getFirst());
        }

        @Override
        public String toString() {
            // Renders as {first}:second, for example {a}:x.
            return String.format("{%s}:%s", first, second);
        }
    }
}
