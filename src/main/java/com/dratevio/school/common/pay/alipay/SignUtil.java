/*
 * Signs content's UTF-8 bytes with SHA1withRSA using a base64-decoded PKCS#8 private key and
 * returns the signature base64-encoded on a single line. Any failure, such as a malformed key,
 * gives null instead of an exception.
 */
package com.dratevio.school.common.pay.alipay;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * RSA (SHA1withRSA) signature of an order string with a base64 PKCS#8 private key.
 */
public class SignUtil {

    public static String sign(String content, String privateKey) {
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            Signature signature = Signature.getInstance("SHA1WithRSA");
            signature.initSign(factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT))));
            signature.update(content.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}
