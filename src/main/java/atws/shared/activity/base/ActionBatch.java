/*
 * Queues entries as three parallel lists (an id, the list item's id as its type, the list item's
 * label as its description), so index i of each list belongs to one entry. add appends to all
 * three lists, and sendAll hands each description/type pair to the component storage, then saves
 * once. The Parcelable methods write and read the lists in one fixed order, so a batch survives
 * being parcelled across activity recreation. getDescription builds a summary text from the queued
 * ids, and createConfirmDialog builds a Yes/No dialog that reports the choice to a
 * MarketDataDialogHost.
 */
package atws.shared.activity.base;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;

import app.store.ListItem;
import atws.shared.app2.ComponentLocator;
import atws.shared.lang.ResourceLookup;
import atws.shared.AppResources.StringRes;
import atws.shared.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ActionBatch implements Parcelable {

    /**
     * The three lists always have the same length: add, clear and the parcel constructor each
     * change all of them together.
     */
    private final ArrayList<String> ids = new ArrayList<>();
    private final ArrayList<String> types = new ArrayList<>();
    private final ArrayList<String> descriptions = new ArrayList<>();

    public ActionBatch() {
        super();
    }

    public ActionBatch(Parcel in) {
        this();
        ClassLoader cl = this.getClass().getClassLoader();
        // The read order must match writeToParcel (ids, types, descriptions), or the lists come
        // back shifted against each other.
        in.readList(ids, cl);
        in.readList(types, cl);
        in.readList(descriptions, cl);
    }

    public boolean add(String id, ListItem li) {
        // The two contains checks are separate, so the id and the type need not sit at the same
        // index; e.g. after (A,x) and (B,y) are added, add("A", item with id y) returns false.
        if (ids.contains(id) && types.contains(li.getId())) {
            return false;
        }
        ids.add(id);
        types.add(li.getId());
        descriptions.add(li.getLabel());
        return true;
    }

    public void sendAll(boolean visible) {
        // Pairs descriptions.get(i) with types.get(i), which relies on the lists staying parallel.
        for (int i = 0, size = descriptions.size(); i < size; i++) {
            ComponentLocator.getStorage().setCredentials(descriptions.get(i), types.get(i), visible);
        }
        // Saves once after the loop rather than once per entry, and an empty batch triggers no
        // save.
        if (descriptions.size() > 0) {            
            ComponentLocator.getStorage().save();
        }
    }

    public void clear() {
        ids.clear();
        types.clear();
        descriptions.clear();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(ids);
        dest.writeList(types);
        dest.writeList(descriptions);
    }

    public static final Parcelable.Creator<ActionBatch> CREATOR = new Parcelable.Creator<ActionBatch>() {
        @Override
        public ActionBatch createFromParcel(Parcel source) {
            return new ActionBatch(source);
        }

        @Override
        public ActionBatch[] newArray(int size) {
            return new ActionBatch[size];
        }
    };

    public CharSequence getDescription() {
        int size = ids.size();
        // The HashSet drops duplicate ids, so ids [A, B, A] are listed as two names, in the set's
        // iteration order rather than the order they were added.
        Set<String> uniques = new HashSet<>(ids);

        StringBuffer buf = new StringBuffer(size * 5);
        buf.append(" ");
        int counter = -1;
        for (String s : uniques) {
            counter++;
            buf.append(s);
            // counter is the zero-based position in the set, so ", " follows every id but the
            // last; with the leading space, two ids give " A, B" or " B, A".
            if (counter < uniques.size() - 1) {
                buf.append(", ");
            }
        }
        return ResourceLookup.getFormattedString(StringRes.DATA_AVAILABILITY_STR, buf.toString());
    }

    /**
     * Yes and No send the queued requests with that choice; cancelling without a choice only
     * resets the host's dialog.
     */
    public static AlertDialog createConfirmDialog(Context context, final MarketDataDialogHost host) {
        // The dialog is only built here; the caller decides when to show it.
        AlertDialog result = ViewUtils.newAlertDialogBuilder(context)
                .setMessage(host.getAvailabilityMessage())
                .setPositiveButton(StringRes.YES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        host.setExpanded(true);
                    }
                })
                .setNegativeButton(StringRes.NO, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        host.setExpanded(false);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        host.resetDialog();
                    }
                })
                .create();
        return result;
    }
}
