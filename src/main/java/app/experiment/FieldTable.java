/*
 * FlatBuffers table view with a string at vtable slot 4 and an int at slot 6; an absent field
 * reads as null or 0. init repositions the same object, so one instance can be reused across
 * elements.
 */
package app.experiment;

import java.nio.ByteBuffer;

import com.google.flatbuffers.Table;

public final class FieldTable extends Table {

	public final String getText() {
		int k = __offset(4);
		return k != 0 ? __string(k + this.bb_pos) : null;
	}

	public final int getCount() {
		int k = __offset(6);
		return k != 0 ? this.bb.getInt(k + this.bb_pos) : 0;
	}

	public final FieldTable init(int i, ByteBuffer byteBuffer) {
		__reset(i, byteBuffer);
		return this;
	}
}
