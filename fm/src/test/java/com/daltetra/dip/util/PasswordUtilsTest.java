/*
 * Checks password hashing: two hashes of one password differ, a hash never contains the plain
 * text, only the exact password verifies, and a stored value that is not a hash makes verify throw
 * CodedException instead of returning false.
 */
package com.daltetra.dip.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.exceptions.CodedException;

import org.junit.jupiter.api.Test;

public class PasswordUtilsTest {
    @Test
    public void saltedHashVerifiesOnlyTheRightPassword() throws Exception {
        String hash = PasswordUtils.encryptPassword("s3cret!");
        assertNotEquals(hash, PasswordUtils.encryptPassword("s3cret!"));
        assertFalse(hash.contains("s3cret!"));
        assertTrue(PasswordUtils.verifyPassword("s3cret!", hash));
        // A password differing by one trailing character is rejected.
        assertFalse(PasswordUtils.verifyPassword("s3cret", hash));
        assertThrows(CodedException.class, () -> PasswordUtils.verifyPassword("s3cret!", "plaintext"));
    }
}
