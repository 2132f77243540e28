package app.experiment;

import flatbuffers.Table;

public abstract class ResultCodes extends Table {
    public static final int NO_ERROR = 0;
}
