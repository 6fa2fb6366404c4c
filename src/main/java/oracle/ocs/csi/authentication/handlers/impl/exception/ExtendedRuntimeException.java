/*
 * The base unchecked exception for the authentication handlers, carrying an AuthErrors code read
 * through getErr. Constructors that take no code leave it at FAILURE, which AuthErrors classes as
 * a warning.
 */
package oracle.ocs.csi.authentication.handlers.impl.exception;

public class ExtendedRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 8805255353510881961l;

    /**
     * Public, so subclasses assign it right after calling super, and any code holding the
     * exception can also overwrite it.
     */
    public AuthErrors m_err = AuthErrors.FAILURE;

    public ExtendedRuntimeException(String msg) {
        super(msg);
    }

    public ExtendedRuntimeException(String msg, AuthErrors err) {
        super(msg);

        m_err = err;
    }

    public ExtendedRuntimeException(Throwable e) {
        super(e);
    }

    public ExtendedRuntimeException(String msg, Throwable e) {
        super(msg, e);
    }

    public ExtendedRuntimeException(String msg, AuthErrors err, Throwable e) {
        super(msg, e);

        m_err = err;
    }

    public AuthErrors getErr() {
        return m_err;
    }
}
