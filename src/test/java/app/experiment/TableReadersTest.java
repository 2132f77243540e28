package app.experiment;

import static org.junit.Assert.assertEquals;

import com.google.flatbuffers.FlatBufferBuilder;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.table.AppConfigTable;

/** Readers that once set bb_pos/bb directly (vtable left unread) and AppConfigTable's slot 3. */
@RunWith(RobolectricTestRunner.class)
public class TableReadersTest {
    @Test
    public void readersSeeWrittenFieldsNotDefaults() {
        FlatBufferBuilder b = new FlatBufferBuilder();
        int name = b.createString("af");
        int value = b.createString("1");
        b.startTable(2);
        b.addOffset(1, value, 0);
        b.addOffset(0, name, 0);
        int item = b.endTable();
        int items = b.createVectorOfTables(new int[]{item});
        b.startTable(4);
        b.addOffset(2, items, 0);
        b.addShort(1, (short) 3, 0);
        b.finish(b.endTable());

        ResponseTable response = ResponseTable.wrap(ByteBuffer.wrap(b.sizedByteArray()));
        assertEquals(3, response.getCode());
        assertEquals(1, response.getCount());
        assertEquals("af", response.getItem(0).getName());
        assertEquals("1", response.getItem(0).getValue());
    }

    @Test
    public void appConfigNameIsWrittenAsAnOffsetAndReadBack() {
        FlatBufferBuilder b = new FlatBufferBuilder();
        int name = b.createString("cfg");
        AppConfigTable.startTable(b);
        AppConfigTable.addOffset(b, name);
        AppConfigTable.addTimestamp(b, 42L);
        b.finish(AppConfigTable.endTable(b));

        AppConfigTable table = AppConfigTable.getRootAs(ByteBuffer.wrap(b.sizedByteArray()));
        assertEquals("cfg", table.getName());
        assertEquals(42L, table.getTimestamp());
    }
}
