/*
 * Checked exception declared by the sign-on plug-in methods, carrying either a message or a
 * wrapped cause.
 */
package com.belritro.services.business.login;

public class SingleSignOnCommunicationException extends Exception {
    private static final long serialVersionUID = 1L;

    public SingleSignOnCommunicationException(String message) {
        super(message);
    }

    public SingleSignOnCommunicationException(Throwable cause) {
        super(cause);
    }
}
