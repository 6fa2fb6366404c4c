/*
 * An unchecked authentication failure tagged with an AuthErrors code; both constructors replace
 * the inherited FAILURE default with the given code.
 */
package oracle.ocs.csi.authentication.handlers.impl.exception;

public class AuthenticationException extends ExtendedRuntimeException {
    private static final long serialVersionUID = 0l;

    public AuthenticationException(String msg, AuthErrors err) {
        super(msg);

        m_err = err;
    }

    public AuthenticationException(String msg, AuthErrors err, Throwable e) {
        super(msg, e);

        m_err = err;
    }
}
