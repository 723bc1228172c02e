/*
 * Encrypts strings with AES into hex text and decrypts them back to UTF-8. Every call builds a new
 * cipher from the one shared static key.
 */
package app.contractor;

import cn.hutool.crypto.symmetric.SymmetricAlgorithm;
import cn.hutool.crypto.symmetric.SymmetricCrypto;
import cn.hutool.core.util.CharsetUtil;

public class AesCipher {

    private static String secretKey = "AES_KEY_16_BYTES";

    public static String decrypt(String encryptedContent) {
        // getBytes with no charset argument encodes the key in the platform default charset.
        SymmetricCrypto cipherUtil = new SymmetricCrypto(SymmetricAlgorithm.AES, secretKey.getBytes());
        return cipherUtil.decryptStr(encryptedContent, CharsetUtil.CHARSET_UTF_8);
    }

    public static String encrypt(String content) {
        SymmetricCrypto cipherUtil = new SymmetricCrypto(SymmetricAlgorithm.AES, secretKey.getBytes());
        return cipherUtil.encryptHex(content);
    }

}
