/*
 * Checked exception raised when the server ends the connection right after a login.
 */
package de.cymetix.libSqueezeController;

public class InvalidCredentialsException extends Exception {
    public InvalidCredentialsException(String message) {
        super(message);
    }
}
