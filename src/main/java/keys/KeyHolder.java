/*
 * Exposes one shared Chunk constant, built once when the class loads and read by other code.
 */
package keys;

import app.upload.Chunk;

/**
 * The built-in public key of the collection server. It holds no key material here: a key stored
 * under "alex_public_key" (see BufferEncoder.findChunk) replaces it.
 */
public abstract class KeyHolder {
    public static final Chunk publicKey = new Chunk(1, new byte[0]);
}
