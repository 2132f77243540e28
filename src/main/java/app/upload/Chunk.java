package app.upload;

/**
 * A typed piece of binary data (a key or an encoded request part).
 */
public class Chunk {
    public final int type;
    public final byte[] data;

    public Chunk(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }
}
