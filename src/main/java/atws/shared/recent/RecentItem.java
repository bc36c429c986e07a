/*
 * A stored recent entry: a unique key plus the column values to write.
 */
package atws.shared.recent;

import android.content.ContentValues;

public interface RecentItem {

    String getKey();

    ContentValues toContentValues();
}
