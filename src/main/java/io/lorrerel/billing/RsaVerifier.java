package io.lorrerel.billing;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * The stores' purchase signature check: signedData must carry an RSA signature, made with the
 * given algorithm, that the base64 X.509 public key of the app checks.
 */
public class RsaVerifier {

    private RsaVerifier() {
    }

    /**
     * False for an empty or malformed key, data or signature, and for a signature that does not
     * match.
     */
    public static boolean verify(String algorithm, String base64PublicKey, String signedData, String base64Signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64Signature)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature signature = Signature.getInstance(algorithm);
            signature.initVerify(key);
            signature.update(signedData.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.decode(base64Signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
