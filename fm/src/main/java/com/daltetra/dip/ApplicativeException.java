/*
 * An exception whose title is kept apart from its message. The code and payload fields are public
 * and stay null unless the thrower sets them after construction.
 */
package com.daltetra.dip;

/** An error the user can act on, reported to the UI/API with its title (HTTP 400). */
public class ApplicativeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final String title;
    public String code;
    public Object payload;

    public ApplicativeException(String title, String message) {
        super(message);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
