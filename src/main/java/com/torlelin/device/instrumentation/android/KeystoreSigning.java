/*
 * Signs a package file in place with one keystore key by running the jar signer, and fails when
 * the tool's output lacks the line "jar signed.".
 */
package com.torlelin.device.instrumentation.android;

import java.io.File;
import java.io.IOException;

/**
 * A keystore key that application packages are signed with, through the jar signer.
 */
public class KeystoreSigning {
    private final String keystorePath;
    private final String alias;
    private final String storePassword;
    private final String keyPassword;

    public KeystoreSigning(String keystorePath, String alias, String storePassword, String keyPassword) {
        this.keystorePath = keystorePath;
        this.alias = alias;
        this.storePassword = storePassword;
        this.keyPassword = keyPassword;
    }

    /**
     * Signs the package in place.
     */
    public void sign(File apk) throws IOException {
        // Options come first, then the package path and the alias, the order the jar signer takes
        // its arguments.
        String out = JDKLess.runJarSigner("-keystore", new File(keystorePath).getAbsolutePath(), "-storepass", storePassword,
                "-keypass", keyPassword, apk.getAbsolutePath(), alias).result;
        // Success is judged only from the output text, not from an exit code.
        if (!out.contains("jar signed.")) {
            throw new IOException("Failed to sign " + apk + ": " + out.trim());
        }
    }
}
