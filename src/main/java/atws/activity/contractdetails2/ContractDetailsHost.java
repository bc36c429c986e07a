/*
 * Callback surface that contract-details sections use to reach the screen hosting them: actions
 * such as adding an order row, showing leg details, exercising an option or refreshing, plus
 * access to the activity, its views, inflater, fragment manager, subscription and shown contract.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;

import app.market.PositionDetails;

import pricing.MarketRecord;

public interface ContractDetailsHost {
    void addOrderRow(char side, boolean isOpen, PositionDetails position);
    void showLegsDetails();
    void refreshSections();
    /** Opens the exercise of the shown option position (the position section's exercise/lapse button). */
    void exerciseOption();
    Activity getHostActivity();
    void refreshData();
    boolean isActive();
    ContractDetailsSubscription getSubscription();
    <T extends View> T findViewById(int id);
    LayoutInflater getLayoutInflater();
    FragmentManager getSupportFragmentManager();
    MarketRecord getContract();
}
