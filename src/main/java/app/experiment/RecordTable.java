/*
 * Reads one FlatBuffers record: init points it at a buffer position, then the getters read the
 * key, value and flag from there.
 */
package app.experiment;

import java.nio.ByteBuffer;

import com.google.flatbuffers.Table;

public final class RecordTable extends Table {
	public final byte getFlag() {
		// A vtable offset of zero means the field is absent, so 0 is returned.
		int b = __offset(8);
		return b != 0 ? this.bb.get(b + this.bb_pos) : (byte) 0;
	}

	public final RecordTable init(int position, ByteBuffer byteBuffer) {
		__reset(position, byteBuffer);
		return this;
	}

	public final String getKey() {
		int k = __offset(4);
		return k != 0 ? __string(k + this.bb_pos) : null;
	}

	public final String getValue() {
		int k = __offset(6);
		return k != 0 ? __string(k + this.bb_pos) : null;
	}
}
