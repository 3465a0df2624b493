/*
 * Checked exception that adds no fields or behaviour beyond a serialization id; its four
 * constructors pass a message and/or cause straight to Exception.
 */
package cn.quaravio.silk.utils.gmhelper.cert.exception;

/**
 * Indicates an error in X500 name
 */
public class InvalidX500NameException extends Exception {
    private static final long serialVersionUID = 3192247087539921768L;

    public InvalidX500NameException() {
        super();
    }

    public InvalidX500NameException(String message) {
        super(message);
    }

    public InvalidX500NameException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidX500NameException(Throwable cause) {
        super(cause);
    }
}
