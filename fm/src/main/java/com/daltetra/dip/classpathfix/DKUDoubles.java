/*
 * Checks the syntax of floating point text and takes the minimum or maximum of double arrays.
 * tryParse runs isWellFormattedDouble before Double.parseDouble, so bad text yields null rather
 * than an exception. The checker walks the string with one index, moving in order through the
 * sign, the digit runs (skipped by consumeDigits), the point, the exponent and an optional suffix.
 */
package com.daltetra.dip.classpathfix;

import javax.annotation.Nullable;

public final class DKUDoubles {

    @Nullable
    public static Double tryParse(String string) {
        if (string == null) return null;
        try {
            // Parsing failures are swallowed, so null, malformed and unparseable input all give
            // null.
            if (isWellFormattedDouble(string)) return Double.parseDouble(string);
        } catch (Exception e) {}
        return null;
    }

    // Checks the syntax of a decimal or hexadecimal floating point literal, including Infinity and NaN
    public static boolean isWellFormattedDouble(String s) {
        if (s == null || s.length() <= 0) return false;
        int i = 0;
        char c = s.charAt(i);
        if (c == '+' || c == '-') i++;
        boolean isHex = false;
        boolean hasExp = false;
        if (i < s.length()) {
            c = s.charAt(i);
            if (c == 'I') {
                // Special names must match exactly and end the string: "-Infinity" passes,
                // "Infinityf" fails.
                return s.length() == i + 8 && s.charAt(i + 1) == 'n' && s.charAt(i + 2) == 'f'
                        && s.charAt(i + 3) == 'i' && s.charAt(i + 4) == 'n' && s.charAt(i + 5) == 'i'
                        && s.charAt(i + 6) == 't' && s.charAt(i + 7) == 'y';
            }
            if (c == 'N') return s.length() == i + 3 && s.charAt(i + 1) == 'a' && s.charAt(i + 2) == 'N';
            if (c == '0' && i + 1 < s.length()) {
                c = s.charAt(i + 1);
                if (c == 'x' || c == 'X') {
                    // hexadecimal literals always need a binary exponent
                    hasExp = isHex = true;
                    i += 2;
                }
            }
        }
        int didx = i;
        i = consumeDigits(s, i, isHex);
        boolean hasDigits = i != didx;
        if (i < s.length() && s.charAt(i) == '.') {
            i++;
            didx = i;
            i = consumeDigits(s, i, isHex);
            // A digit is needed on at least one side of the point: "5." and ".5" pass, "." fails.
            if (i == didx && !hasDigits) return false;
        } else if (!hasDigits) return false;
        if (isHex) {
            // Hex needs the p exponent: "0x1.8p1" passes, "0x1.8" fails.
            if (i < s.length() && ((c = s.charAt(i)) == 'p' || c == 'P')) i++;
            else return false;
        } else if (i < s.length() && ((c = s.charAt(i)) == 'e' || c == 'E')) {
            hasExp = true;
            i++;
        }
        if (hasExp) {
            if (i < s.length() && ((c = s.charAt(i)) == '+' || c == '-')) i++;
            didx = i;
            i = consumeDigits(s, i, false);
            if (i == didx) return false;
        }
        // One trailing type suffix is allowed, as in "1.5f" or "2D"; "2L" fails.
        if (i + 1 == s.length()) {
            c = s.charAt(i);
            return c == 'f' || c == 'F' || c == 'D' || c == 'd';
        }
        return i == s.length();
    }

    private static int consumeDigits(String s, int idx, boolean isHex) {
        for (; idx < s.length(); idx++) {
            char c = s.charAt(idx);
            // The char cast wraps characters below '0' to large values, so only '0' through '9'
            // pass this test.
            if ((char) (c - '0') <= 9) continue;
            if (isHex && ((c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))) continue;
            break;
        }
        return idx;
    }

    public static double min(double... doubles) {
        // Empty input throws; a NaN element makes the result NaN, as Math.min does.
        if (doubles.length <= 0) throw new IllegalArgumentException();
        double min = doubles[0];
        for (int i = 1; i < doubles.length; i++)
            min = Math.min(min, doubles[i]);
        return min;
    }

    public static double max(double... doubles) {
        if (doubles.length <= 0) throw new IllegalArgumentException();
        double max = doubles[0];
        for (int i = 1; i < doubles.length; i++)
            max = Math.max(max, doubles[i]);
        return max;
    }

    private DKUDoubles() {} // static class
}
