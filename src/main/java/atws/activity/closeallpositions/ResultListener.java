/*
 * Callback that gets one flag telling whether the outcome was a cancel.
 */
package atws.activity.closeallpositions;

public interface ResultListener {
    void onResult(boolean isCancel);
}
