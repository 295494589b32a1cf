package Valvanor.security.spec;

/**
 * Checked exception with an optional detail message; adds no state.
 */
public class InvalidKeySpecException extends Exception {

    public InvalidKeySpecException() { super(); }
    public InvalidKeySpecException(String msg) { super(msg); }

}
