/*
 * Static encryption helpers for DES, RSA public-key and AES-CBC, plus Base64 output and AES key
 * generation. Each helper catches its own failures and returns null, or "" for Base64, instead of
 * throwing. So callers must check results. AES output carries its random IV next to the
 * ciphertext, and the two are needed together for decryption.
 */
package app.device;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class CryptoUtils {

    /**
     * DESKeySpec uses the first 8 bytes of the key and throws if there are fewer. Both strings are
     * converted with the platform default charset. Any failure returns null.
     */
    public static byte[] encryptDes(String data, String key) {
        try {
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes())), new SecureRandom());
            return cipher.doFinal(data.getBytes());
        } catch (Throwable e) {
        }
        return null;
    }


    public static String base64Encode(byte[] data) {
        try {
            return new String(Base64.encode(data, Base64.NO_WRAP));
        } catch (Exception e) {
            return "";
        }
    }

    public abstract static class RsaCipher {
        /**
         * Expects an X.509-encoded public key. With PKCS#1 padding, data longer than the key size
         * minus 11 bytes fails, and null is returned.
         */
        public static byte[] encryptRsa(byte[] publicKeyBytes, byte[] data) {
            try {
                PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKeyBytes));
                Cipher instance = Cipher.getInstance("RSA/None/PKCS1Padding");
                instance.init(Cipher.ENCRYPT_MODE, publicKey);
                return instance.doFinal(data);
            } catch (Exception e) {
                return null;
            }
        }
    }

    public abstract static class AesCipher {
        public static EncryptedResult encryptAes(byte[] key, byte[] data) {
            try {
                Cipher instance = Cipher.getInstance("AES/CBC/PKCS5Padding");
                // No IV is passed, so the cipher generates a random one. It is read back with
                // getIV below.
                instance.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
                EncryptedResult encryptedResult = new EncryptedResult();
                encryptedResult.cipherText = instance.doFinal(data);
                encryptedResult.iv = instance.getIV();
                return encryptedResult;
            } catch (Exception e) {
                return null;
            }
        }

        public static class EncryptedResult {
            public byte[] cipherText;
            public byte[] iv;
        }

        public static byte[] generateAesKey() {
            try {
                KeyGenerator instance = KeyGenerator.getInstance("AES");
                // Produces a 16-byte key that suits encryptAes.
                instance.init(128);
                return instance.generateKey().getEncoded();
            } catch (Exception e) {
                return null;
            }
        }
    }

}
