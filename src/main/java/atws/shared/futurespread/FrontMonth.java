/*
 * List row for one front month. Its date comes from the snapshot timestamp, it owns the back
 * months shown in its horizontal list, and it keeps that list's saved layout-manager state.
 * Keeping that state lets the horizontal scroll position survive view recycling and saved instance
 * state.
 */
package atws.shared.futurespread;

import ah.data.model.TimedSnapshot;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

public class FrontMonth extends ListItem {
    private Date date;
    private ArrayList<BackMonth> backMonths;
    private Parcelable state; //Holds scroll position of the back months list of this front month.
    private boolean initialized;

    public Date getDate() { return date; }
    public ArrayList<BackMonth> getBackMonths() { return backMonths; }
    public Parcelable getState () { return state; }
    public void setState (Parcelable state) { this.state = state; }

    public FrontMonth (TimedSnapshot snapshot, ArrayList<BackMonth> backMonths)
    {
        super(FRONT_MONTH);
        date = new Date(snapshot.getTimestamp());
        this.backMonths = backMonths;
        initialized = false;
    }
}
