package app.experiment;

import android.os.Parcel;
import android.os.Parcelable;
import dc.l_2;

public final class ExperimentKey implements Parcelable {
  public static final ResultCreator CREATOR = new ResultCreator();
  public final String name;

  public final String value;

  public ExperimentKey(Parcel source) {
    String nameValue = source.readString();
    l_2.c(nameValue);
    this.name = nameValue;
    String valueValue = source.readString();
    l_2.c(valueValue);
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
    dest.writeString(this.name);
    dest.writeString(this.value);
  }
}
