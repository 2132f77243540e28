/*
 * Wraps RSA with PKCS#1 v1.5 padding around a base64 X.509 public key, turning any exception,
 * including a bad key or oversized input, into a null result.
 */
package app.account;

import android.util.Base64;

import app.device.CryptoUtils;

import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public abstract class RsaUtil {
    public static String encryptRsa(String content, String pubKey) {
        if (pubKey == null) {
            return null;
        }
        try {
            RSAPublicKey publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(pubKey, Base64.DEFAULT)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // Plaintext uses the platform default charset and must fit in one RSA block, which
            // this padding limits to the key size in bytes minus 11.
            return CryptoUtils.base64Encode(cipher.doFinal(content.getBytes()));
        } catch (Exception e) {
            return null;
        }
    }

    public static String decryptRsa(String content, String pubKey) {
        if (pubKey == null) {
            return null;
        }
        try {
            byte[] dec = Base64.decode(content, Base64.DEFAULT);
            RSAPublicKey mPublicKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(pubKey, Base64.DEFAULT)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, mPublicKey);
            // The input is base64 ciphertext, and the recovered bytes are read as UTF-8.
            return new String(cipher.doFinal(dec), "utf-8");
        } catch (Exception e) {
            return null;
        }
    }
}
