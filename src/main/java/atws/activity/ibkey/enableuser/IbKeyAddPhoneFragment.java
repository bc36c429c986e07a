/*
 * Collects a country, a phone number and a phone type, builds a PhoneNumber from them and hands it
 * to a PhoneSubmitListener. initFragment fills a sorted country array from the JVM's ISO country
 * codes, and createView then uses that array for the autocomplete adapter, so the array has to be
 * loaded first. While the user types, a filter suggests countries by localized or English name. A
 * validator checks the typed text against the exact localized name, and it updates the
 * countryValid flag on each edit; submitting from the button or the enter key is blocked while the
 * flag is false. The saved state records whether the suggestion popup was open, so restoring the
 * text does not pop it up again uninvited.
 */
package atws.activity.ibkey.enableuser;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Spinner;

import app.LogUtils;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.activity.ibkey.PhoneNumberInputFilter;
import atws.app.R;
import atws.helper.ActivityUtils;
import atws.ibkey.model.auth.PhoneNumber;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.SimpleTextWatcher;
import atws.shared.ui.table.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class IbKeyAddPhoneFragment extends IbKeyBaseFragment {
    private static final String POPUP_SHOWN_KEY = "autocompletePopupShown";

    private AutoCompleteTextView countryInput;
    private TextInputLayout countryLayout;
    private TextInputLayout phoneNumberLayout;
    private Spinner phoneTypeSpinner;

    private Country[] countries;
    private PhoneSubmitListener submitListener;

    private final CountryValidator countryValidator = new CountryValidator();

    private boolean countryValid;

    private int savedThreshold;

    @Override
    protected int getSoftInputMode() {
        return 4;
    }

    public void setSubmitListener(PhoneSubmitListener phoneSubmitListener) {
        this.submitListener = phoneSubmitListener;
    }

    /**
     * Builds one Country per ISO code and sorts them by localized name, ignoring case.
     * findCountryCode's binary search depends on this order.
     */
    private void loadCountries() {
        String[] codes = Locale.getISOCountries();
        countries = new Country[codes.length];
        for (int idx = 0; idx < codes.length; idx++) {
            countries[idx] = new Country(codes[idx]);
        }
        Arrays.sort(countries);
    }

    /**
     * Country.compareTo compares only displayName, ignoring case, so the key needs no real code.
     * Only an exact localized name matches, for example typed "germany" when the default locale
     * shows "Germany". Typing the English name in a different locale gives null.
     */
    private String findCountryCode(String countryValue) {
        final Country key = new Country("", countryValue);
        int keyIdx = Arrays.binarySearch(countries, key);
        return keyIdx >= 0 ? countries[keyIdx].countryCode : null;
    }

    private void submitPhone() {
        // countryValid was computed from this same text on its last edit, so findCountryCode finds
        // a code here. With no listener set, a valid submit does nothing.
        if (submitListener != null && countryValid) {
            final String countryCode = findCountryCode(countryInput.getText().toString());
            final String phoneNumber = phoneNumberLayout.getEditText().getText().toString();
            final PhoneNumber.PhoneType type = (PhoneNumber.PhoneType) phoneTypeSpinner.getSelectedItem();
            final PhoneNumber phone = new PhoneNumber(phoneNumber, countryCode, type);
            submitListener.onPhoneSubmitted(phone);
        } else if (!countryValid) {
            countryLayout.setError(ResourceLookup.getString(R.string.IBKEY_INVALID_COUNTRY));
        }
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        loadCountries();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ibkey_addphone_fragment, container, false);

        countryLayout = (TextInputLayout) v.findViewById(R.id.localeInputLayout);
        countryInput = (AutoCompleteTextView) countryLayout.getEditText();

        ArrayList<Country> countriesList = new ArrayList<Country>();
        countriesList.addAll(Arrays.asList(countries));
        CountryAdapter adapter = new CountryAdapter(inflater.getContext(), countriesList);

        countryInput.setAdapter(adapter);
        countryInput.setValidator(countryValidator);
        countryInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, so submitPhone always sees the flag for the current text.
                countryValid = countryValidator.isValid(s);
            }
        });
        countryInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Shows the error only when the user leaves the field with text that does not
                // match. Focusing it again, or leaving it empty, clears the error.
                if (!hasFocus && !countryValid && countryInput.getText().length() != 0) {
                    countryLayout.setError(ResourceLookup.getString(R.string.IBKEY_INVALID_COUNTRY));
                } else {
                    clearError(countryLayout);
                }
            }
        });

        // savedThreshold is set only when the popup was closed. onRestoreViewState checks the same
        // condition before putting it back.
        if (savedInstanceState != null) {
            if (!savedInstanceState.getBoolean(POPUP_SHOWN_KEY)) {
                savedThreshold = countryInput.getThreshold();
                // keep the dropdown hidden until the view state is restored
                countryInput.setThreshold(Integer.MAX_VALUE);
            }
        }

        phoneNumberLayout = (TextInputLayout) v.findViewById(R.id.phoneNumberInputLayout);
        EditText phoneNumberInput = phoneNumberLayout.getEditText();
        PhoneNumberInputFilter phoneInputFilter = new PhoneNumberInputFilter();
        // Replaces any filters the layout already set on the field.
        phoneNumberInput.setFilters(new InputFilter[]{phoneInputFilter});

        phoneTypeSpinner = (Spinner) v.findViewById(R.id.phoneTypeSpinner);
        ArrayAdapter<PhoneNumber.PhoneType> spinnerAdapter = new ArrayAdapter<PhoneNumber.PhoneType>(inflater.getContext(),
                R.layout.simple_spinner_dropdown_item_unified, PhoneNumber.PhoneType.values());
        phoneTypeSpinner.setAdapter(spinnerAdapter);

        View sendPhoneButton = v.findViewById(R.id.activationButton);
        sendPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPhone();
            }
        });

        ActivityUtils.setOnEnterAction(getContext(), phoneNumberLayout.getEditText(), new Runnable() {
            @Override
            public void run() {
                submitPhone();
            }
        });

        return v;
    }

    @Override
    public void onRestoreViewState(Bundle state) {
        if (state != null) {
            if (!state.getBoolean(POPUP_SHOWN_KEY)) {
                countryInput.setThreshold(savedThreshold);
            }
        }
        watchTextChanges(phoneNumberLayout);
    }

    @Override
    protected void onSaveState(Bundle state) {
        // Read on restore by both createView and onRestoreViewState.
        state.putBoolean(POPUP_SHOWN_KEY, countryInput.isPopupShowing());
    }

    public void showPhoneError(String errorMessage) {
        phoneNumberLayout.setError(errorMessage);
    }

    private class CountryValidator implements AutoCompleteTextView.Validator {
        @Override
        public boolean isValid(CharSequence text) {
            // Valid only if the whole text is an exact localized country name, ignoring case.
            return findCountryCode(text.toString()) != null;
        }

        @Override
        public CharSequence fixText(CharSequence invalidText) {
            // Returns the text unchanged, so an invalid entry is never rewritten when the field
            // loses focus.
            return invalidText;
        }
    }

    /**
     * Keeps its own list of shown countries and overrides getCount and getItem to read it, so the
     * list given to ArrayAdapter is not used for the rows.
     */
    private static class CountryAdapter extends ArrayAdapter {
        private final ArrayList<Country> allCountries;
        private ArrayList<Country> shownCountries;
        private CountryFilter countryFilter;

        @Override
        public Object getItem(int position) {
            return getCountryAt(position);
        }

        private CountryAdapter(Context context, ArrayList<Country> countries) {
            super(context, R.layout.simple_spinner_dropdown_item_unified, countries);
            shownCountries = countries;
            // A separate full copy, so narrowing the shown list never loses countries for later
            // searches.
            allCountries = new ArrayList<Country>(shownCountries);
        }

        @Override
        public int getCount() {
            return shownCountries.size();
        }

        public Country getCountryAt(int position) {
            return shownCountries.get(position);
        }

        @Override
        public Filter getFilter() {
            if (countryFilter == null) {
                countryFilter = new CountryFilter();
            }
            return countryFilter;
        }

        private class CountryFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults countryResults = new FilterResults();
                // Empty or null text shows every country again, as a new list.
                if (LogUtils.isNullOrEmptyText(constraint)) {
                    ArrayList<Country> allList = new ArrayList<Country>(allCountries);
                    countryResults.values = allList;
                    countryResults.count = allList.size();
                } else {
                    // The text is lowercased and leading whitespace is dropped, but trailing
                    // spaces are kept, so "ger " matches fewer names than "ger".
                    final String prefix = trimLeading(constraint.toString().toLowerCase());

                    ArrayList<Country> countryLIst = new ArrayList<Country>();
                    // Two passes put prefix matches first, then names that only contain the text.
                    // For example, with English names, "ger" gives Germany in the first pass and
                    // Algeria and Niger in the second. Both passes follow the sorted order.
                    final Predicate<String> startWith = new Predicate<String>() {
                        @Override
                        public boolean matches(String value) {
                            return value.startsWith(prefix);
                        }
                    };
                    for (final Country country : allCountries) {
                        addMatches(countryLIst, country, startWith);
                    }
                    final Predicate<String> contains = new Predicate<String>() {
                        @Override
                        public boolean matches(String value) {
                            return value.contains(prefix);
                        }
                    };
                    for (final Country country : allCountries) {
                        addMatches(countryLIst, country, contains);
                    }

                    countryResults.values = countryLIst;
                    countryResults.count = countryLIst.size();
                }
                return countryResults;
            }

            private void addMatches(ArrayList<Country> countryList, final Country country, Predicate<String> condition) {
                if (condition.matches(country.displayName.toLowerCase())) {
                    // Country does not override equals, so this is an identity check. It works
                    // because every entry comes from allCountries. It also stops a country whose
                    // two names both match from being added twice.
                    if (!countryList.contains(country)) {
                        countryList.add(country);
                    }
                }
                if (condition.matches(country.englishName.toLowerCase())) {
                    if (!countryList.contains(country)) {
                        countryList.add(country);
                    }
                }
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Null results become an empty list. A count of zero invalidates the data instead
                // of just notifying a change.
                shownCountries = results.values != null ? (ArrayList<Country>) results.values : new ArrayList<Country>();
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            /**
             * Skips characters at or below space, as String.trim does, but only at the start.
             */
            private String trimLeading(String str) {
                int len = str.length();
                int st = 0;

                while ((st < len) && str.charAt(st) <= ' ') {
                    st++;
                }
                return (st > 0) ? str.substring(st, str.length()) : str;
            }
        }
    }

    interface PhoneSubmitListener {
        void onPhoneSubmitted(PhoneNumber number);
    }

    /**
     * Ordering depends on displayName alone, ignoring case. That ordering is what the binary
     * search in findCountryCode relies on.
     */
    private static class Country implements Comparable {
        String countryCode;
        String displayName;
        String englishName;

        @Override 
        public int compareTo(Object country) {
            return compareByName((Country) country);
        }

        /**
         * Used only as the search key in findCountryCode. englishName stays null, and compareTo
         * never reads it.
         */
        Country(String code, String name) {
            countryCode = code;
            displayName = name;
        }

        Country(String code) {
            countryCode = code;

            // A Locale with an empty language and only a country, used to get the name in the
            // default locale and in English.
            final Locale locale = new Locale("", countryCode);
            displayName = locale.getDisplayCountry();
            englishName = locale.getDisplayCountry(Locale.ENGLISH);
        }

        @Override
        public String toString() {
            return displayName;
        }

        public int compareByName(Country anotherCountry) {
            return displayName.compareToIgnoreCase(anotherCountry.displayName);
        }
    }
}
