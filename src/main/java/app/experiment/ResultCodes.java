/*
 * Holds a single integer result-code constant, NO_ERROR, set to zero.
 */
package app.experiment;

import com.google.flatbuffers.Table;

public abstract class ResultCodes extends Table {
    public static final int NO_ERROR = 0;
}
