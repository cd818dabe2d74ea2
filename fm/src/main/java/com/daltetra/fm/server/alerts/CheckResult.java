/*
 * An immutable value that a check returns, pairing a CheckResultStatus with the element name and
 * the notification text.
 */
package com.daltetra.fm.server.alerts;

/**
 * Result of one check on one element: the status, the element's name and the message sent in
 * notifications.
 */
public class CheckResult {
    private final CheckResultStatus status;
    private final String elementName;
    private final String message;

    /**
     * No argument is checked, so any of the three may be null.
     */
    public CheckResult(CheckResultStatus status, String elementName, String message) {
        this.status = status;
        this.elementName = elementName;
        this.message = message;
    }

    public CheckResultStatus getStatus() {
        return status;
    }

    public String getElementName() {
        return elementName;
    }

    public String getMessage() {
        return message;
    }
}
