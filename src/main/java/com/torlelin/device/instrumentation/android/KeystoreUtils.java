package com.torlelin.device.instrumentation.android;

import java.io.File;
import java.io.IOException;

/**
 * Checks of a signing keystore, through the key tool.
 */
public final class KeystoreUtils {
    private KeystoreUtils() {
    }

    /**
     * Passes when the keystore opens with the store password and holds a private key under the
     * alias that opens with the key password: the key tool can then write a certificate request
     * for it.
     */
    public static void validateKeystore(String keystorePath, String alias, String storePassword, String keyPassword)
            throws IOException {
        String out = JDKLess.runKeyTool("-certreq", "-keystore", new File(keystorePath).getAbsolutePath(), "-storepass", storePassword,
                "-alias", alias, "-keypass", keyPassword).result;
        if (!out.contains("BEGIN NEW CERTIFICATE REQUEST")) {
            throw new IOException("Invalid keystore " + keystorePath + ": " + out.trim());
        }
    }
}
