package io.lorrerel.billing.onestore;

import io.lorrerel.billing.RsaVerifier;
import io.lorrerel.common.LorreRelLog;

/**
 * Signature check of ONE store purchases. The store signs each purchase's data with SHA512withRSA;
 * the app checks it against the public key it was given for the store.
 */
public class Security {
    private static final String SIGNATURE_ALGORITHM = "SHA512withRSA";

    private static String publicKey;

    public static void setPublicKey(String base64PublicKey) {
        publicKey = base64PublicKey;
    }

    /**
     * True only when signature is the store's signature of signedData under the key set by
     * setPublicKey.
     */
    public static boolean verifyPurchase(String signedData, String signature) {
        boolean verified = RsaVerifier.verify(SIGNATURE_ALGORITHM, publicKey, signedData, signature);
        if (!verified) {
            LorreRelLog.w("signature verification failed");
        }
        return verified;
    }
}
