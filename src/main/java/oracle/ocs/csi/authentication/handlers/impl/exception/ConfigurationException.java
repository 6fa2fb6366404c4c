/*
 * An unchecked configuration failure tagged with an AuthErrors code; both constructors replace the
 * inherited FAILURE default with the given code.
 */
package oracle.ocs.csi.authentication.handlers.impl.exception;

public class ConfigurationException extends ExtendedRuntimeException {
    private static final long serialVersionUID = 0l;

    public ConfigurationException(String msg, AuthErrors err) {
        super(msg);

        m_err = err;
    }

    public ConfigurationException(String msg, AuthErrors err, Throwable e) {
        super(msg, e);

        m_err = err;
    }
}
