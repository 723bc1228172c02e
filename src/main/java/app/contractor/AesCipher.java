package app.contractor;

import crypto.CipherAlgorithm;
import crypto.CipherUtil;
import encoding.Charsets;

public class AesCipher {

    private static String secretKey = "AES_KEY_16_BYTES";

    public static String decrypt(String encryptedContent) {
        CipherUtil cipherUtil = new CipherUtil(CipherAlgorithm.AES, secretKey.getBytes());
        return cipherUtil.decryptStr(encryptedContent, Charsets.DEFAULT);
    }

    public static String encrypt(String content) {
        CipherUtil cipherUtil = new CipherUtil(CipherAlgorithm.AES, secretKey.getBytes());
        return cipherUtil.encryptHex(content);
    }

}
