/*
 * Parcelable pair of name and value strings.
 */
package app.experiment;

import android.os.Parcel;
import android.os.Parcelable;
import kotlin.jvm.internal.Intrinsics;

public final class ExperimentKey implements Parcelable {
  public static final ResultCreator CREATOR = new ResultCreator();
  public final String name;

  public final String value;

  /**
   * Reads the strings in the order writeToParcel writes them; checkNotNull throws if either comes
   * back null.
   */
  public ExperimentKey(Parcel source) {
    String nameValue = source.readString();
    Intrinsics.checkNotNull(nameValue);
    this.name = nameValue;
    String valueValue = source.readString();
    Intrinsics.checkNotNull(valueValue);
    this.value = valueValue;
  }

  public ExperimentKey(String name, String value) {
    this.name = name;
    this.value = value;
  }

  @Override
  public final int describeContents() {
    return 0;
  }

  @Override
  public final void writeToParcel(Parcel dest, int flags) {
    // This order must match the Parcel constructor: name first, then value.
    dest.writeString(this.name);
    dest.writeString(this.value);
  }
}
