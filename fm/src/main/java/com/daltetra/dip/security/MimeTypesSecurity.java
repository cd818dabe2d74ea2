/*
 * Classifies content-type strings as image, PDF or safe to show inline, and the two fail methods
 * throw DKUSecurityException when a check fails. Every check returns false for null or blank
 * input. Input is lowercased with an English locale, so "Image/PNG" is treated as "image/png".
 */
package com.daltetra.dip.security;

import com.daltetra.dip.exceptions.DKUSecurityException;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class MimeTypesSecurity {
    public static void failIfNotSafeImageType(String contentType) throws DKUSecurityException {
        if (!isSafeImageType(contentType)) {
            throw new DKUSecurityException("Not a valid image type");
        }
    }

    public static void failIfNotSafeImageOrPdfType(String contentType) throws DKUSecurityException {
        if (!(isSafeImageType(contentType) || isSafePdfType(contentType))) {
            throw new DKUSecurityException("Not a valid image or PDF type");
        }
    }

    private static boolean isSafePdfType(String contentType) {
        if (StringUtils.isBlank(contentType)) {
            return false;
        }

        // Matching is exact, so a value with parameters such as "application/pdf; name=a" is
        // rejected.
        contentType = contentType.toLowerCase(Locale.ENGLISH);
        return "application/pdf".equals(contentType) ||
                "application/x-pdf".equals(contentType);
    }

    private static boolean isSafeImageType(String contentType) {
        if (StringUtils.isBlank(contentType)) {
            return false;
        }

        contentType = contentType.toLowerCase(Locale.ENGLISH);
        // Any image subtype passes unless it contains "svg", so "image/png" passes and
        // "image/svg+xml" is rejected.
        return contentType.startsWith("image/") &&
                !contentType.contains("svg");
    }

    public static boolean isSafeForInlineContentDisposition(String contentType) {
        if (StringUtils.isBlank(contentType)) {
            return false;
        }

        contentType = contentType.toLowerCase(Locale.ENGLISH);
        // Plain text must also match exactly, so "text/plain; charset=utf-8" returns false.
        return "text/plain".equals(contentType) ||
                isSafePdfType(contentType) ||
                isSafeImageType(contentType);
    }
}
