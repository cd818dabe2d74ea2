/*
 * A checked exception with only a message, so callers must handle it or declare it.
 */
package com.daltetra.dip.license;

/** An action would exceed a limit of the licence */
public class LicenseRestrictionException extends Exception {
    private static final long serialVersionUID = 1L;

    public LicenseRestrictionException(String message) {
        super(message);
    }
}
