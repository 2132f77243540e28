/*
 * Builds one Device table from strings and ints prepared earlier on the same builder; zeros are
 * left out of the buffer.
 */
package schema;

import com.google.flatbuffers.FlatBufferBuilder;

/**
 * Table Device { sdkInt:int; packageName:string; model:string; versionCode:int; appName:string;
 * sessionId:string; appId:string; region:string }.
 */
public final class DeviceEntry {

    public static int createDevice(FlatBufferBuilder builder, int sdkInt, int packageOffset, int modelOffset,
                                   int versionCode, int appNameOffset, int sessionIdOffset, int appIdOffset,
                                   int regionOffset) {
        builder.startTable(8);
        // Slots are added from highest to lowest, which is allowed because the slot number alone
        // sets each field's vtable entry.
        builder.addOffset(7, regionOffset, 0);
        builder.addOffset(6, appIdOffset, 0);
        builder.addOffset(5, sessionIdOffset, 0);
        builder.addOffset(4, appNameOffset, 0);
        builder.addInt(3, versionCode, 0);
        builder.addOffset(2, modelOffset, 0);
        builder.addOffset(1, packageOffset, 0);
        builder.addInt(0, sdkInt, 0);
        return builder.endTable();
    }
}
