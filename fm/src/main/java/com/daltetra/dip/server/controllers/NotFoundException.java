/*
 * Unchecked, so controller methods can throw it without declaring it; it carries only a message.
 */
package com.daltetra.dip.server.controllers;

/**
 * The requested object does not exist: controllers answer 404.
 */
public class NotFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NotFoundException(String message) {
        super(message);
    }
}
