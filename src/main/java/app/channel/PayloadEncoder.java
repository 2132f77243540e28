package app.channel;

import android.content.Context;
import android.util.Base64;

import app.device.CryptoUtils;
import app.tracking.CachedInfo;
import app.upload.Chunk;
import codec.BufferEncoder;
import keys.KeyHolder;

/**
 * The sealed part of the activation body: the cached identity data, AES-encrypted under a fresh
 * key that is RSA-encrypted with the server's public key (KeyHolder, or a newer "alex_public_key").
 */
public abstract class PayloadEncoder {

    public static class Envelope {
        public final String encryptedKey;
        public final String iv;
        public final short flags;
        public final String payload;

        public Envelope(String encryptedKey, String iv, short flags, String payload) {
            this.encryptedKey = encryptedKey;
            this.iv = iv;
            this.flags = flags;
            this.payload = payload;
        }
    }

    /** The identity data of the request as a chunk, or null when there is none. */
    public static Chunk buildRequest(Context context, CachedInfo store) {
        byte[] data = store.getCachedData();
        if (data == null || data.length == 0) {
            return null;
        }
        return new Chunk(KeyHolder.publicKey.type, data);
    }

    /**
     * Null when no public key material is at hand or encryption fails. Flags: 1 sealed, 2 more
     * for the extended mode.
     */
    public static Envelope encodePayload(Chunk chunk, boolean extended) {
        Chunk publicKey = KeyHolder.publicKey;
        Chunk stored = BufferEncoder.findChunk(app.core.SdkFacade.getContext(), "alex_public_key", publicKey.type);
        if (stored != null) {
            publicKey = stored;
        }
        byte[] aesKey = CryptoUtils.AesCipher.generateAesKey();
        if (publicKey.data == null || publicKey.data.length == 0 || aesKey == null) {
            return null;
        }
        byte[] sealedKey = CryptoUtils.RsaCipher.encryptRsa(publicKey.data, aesKey);
        CryptoUtils.AesCipher.EncryptedResult result = CryptoUtils.AesCipher.encryptAes(aesKey, chunk.data);
        if (sealedKey == null || result == null) {
            return null;
        }
        short flags = (short) (extended ? 3 : 1);
        return new Envelope(Base64.encodeToString(sealedKey, Base64.NO_WRAP), Base64.encodeToString(result.iv, Base64.NO_WRAP),
                flags, Base64.encodeToString(result.cipherText, Base64.NO_WRAP));
    }
}
