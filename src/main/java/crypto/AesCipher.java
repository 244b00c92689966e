package crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a report with a one-time AES key and wraps that key with the server's RSA public key.
 * The caller sends only the ciphertext and the wrapped key, no IV, so the modes are ones without
 * an IV: AES/ECB/PKCS5Padding for the report and RSA/ECB/PKCS1Padding for the key.
 */
public abstract class AesCipher {

    /** AES-encrypts the UTF-8 text; Base64 with line breaks (Base64.DEFAULT). */
    public static String encrypt(byte[] key, String text) throws Exception {
        // The key length selects AES-128, -192 or -256, which need 16, 24 or 32 bytes. Any other
        // length makes init throw.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        // PKCS5 padding always adds 1 to 16 bytes. For example, 20 text bytes give 32 cipher
        // bytes, which is 44 Base64 characters plus a line break.
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.DEFAULT);
    }

    /**
     * RSA-encrypts the key with a Base64 X.509 public key (PEM armour allowed); returns the
     * ciphertext as Base64 text bytes without line breaks.
     */
    public static byte[] encryptKey(String publicKey, byte[] key) throws Exception {
        // Strips the PEM header and footer lines and all whitespace, leaving bare Base64 for the
        // X.509 decoder.
        String body = publicKey.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        PublicKey rsaKey = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(body, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, rsaKey);
        // With PKCS1 padding, the key can be at most the modulus size minus 11 bytes.
        return Base64.encode(cipher.doFinal(key), Base64.NO_WRAP);
    }
}
