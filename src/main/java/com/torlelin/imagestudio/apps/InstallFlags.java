package com.torlelin.imagestudio.apps;

/**
 * Install flags given as text.
 */
public final class InstallFlags {
    private InstallFlags() {
    }

    /**
     * The flag bits of a number written in decimal or hex ("0x5"); none for null or blank.
     */
    public static int toFlags(String flags) {
        return flags == null || flags.trim().isEmpty() ? 0 : Integer.decode(flags.trim());
    }
}
