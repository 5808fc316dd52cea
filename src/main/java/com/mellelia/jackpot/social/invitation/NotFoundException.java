package com.mellelia.jackpot.social.invitation;

/**
 * Thrown when no app handles the share intent.
 */
public class NotFoundException extends Exception {
    public NotFoundException(String message) {
        super(message);
    }
}
