package atws.shared.activity.wheeleditor;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable base of the wheel editor values: the editor title and the message shown when the
 * user leaves with unsaved changes. Subclasses write their own fields after these two strings.
 */
public abstract class StringPair implements Parcelable {
	private final String title;
	private final String message;

	protected StringPair(String title, String message) {
		this.title = title;
		this.message = message;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(message);
	}
}
