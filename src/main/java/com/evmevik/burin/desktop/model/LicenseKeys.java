/*
 * Holds two fixed hex strings that LicenseManager.integrityOk passes, in this order, as the first
 * two arguments to the core LicenseIntegrity check.
 */
package com.evmevik.burin.desktop.model;

/**
 * Key material for the build integrity check.
 */
final class LicenseKeys {
    /**
     * The private constructor means the class is never instantiated; its keys are read only
     * through the static methods.
     */
    private LicenseKeys() {}

    static String verificationKey() {
        return "c747476dd333797079078e6fa550cafb38499ec2cac64a95d85a141256e31932";
    }

    static String pinnedKey() {
        return "787cad76e0c810e10a2cba50ea55aa0384b2ba2d13d725805ba5a0b954664b37";
    }
}
