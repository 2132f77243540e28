/*
 * Parcelable creator for ExperimentKey: createFromParcel delegates to ExperimentKey's Parcel
 * constructor, and newArray returns an array of the given size filled with nulls.
 */
package app.experiment;

import android.os.Parcel;
import android.os.Parcelable;

public final class ResultCreator implements Parcelable.Creator<ExperimentKey> {
    @Override
    public ExperimentKey createFromParcel(Parcel source) {
        return new ExperimentKey(source);
    }

    @Override
    public ExperimentKey[] newArray(int size) {
        return new ExperimentKey[size];
    }
}
