/*
 * Checks one name and password per login call. The callback handler supplies both, the configured
 * password accessor supplies the stored password, and the two are compared as UTF-8 bytes. A
 * mismatch or any other failure ends in FailedLoginException, and the finally block wipes every
 * copy of either password whatever the outcome. Only login does work: no principal is added to the
 * subject, and commit, abort and logout simply return true.
 */
package oracle.ocs.csi.authentication.login.modules;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import oracle.ocs.csi.authentication.handlers.impl.exception.StackTracer;
import oracle.ocs.csi.authentication.handlers.impl.jaas.callback.PasswordAccessor;
import oracle.ocs.csi.authentication.handlers.impl.jaas.callback.impl.AccessorConfigUtils;
import oracle.ocs.csi.authentication.handlers.impl.jaas.callback.impl.OcsLdapPasswordAccessor;
import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;
import oracle.ocs.csi.authentication.handlers.impl.utils.Utilities;

/**
 * The login module of the beehive-auth-framework-password, -protocol and -pin
 * entries: checks the name and password that the callback handler gives
 * against the stored password of the configured credential store
 * (AccessorConfigUtils.getPwdAccessorPlugin()).
 */
public class OcsLoginModule implements LoginModule
{
    private static final String s_className = OcsLoginModule.class.getName();
    private static Logger s_logger = Logger.getLogger(s_className);
    private static final String FUNCNAME_LOGIN = "login";

    /**
     * Set by initialize, which a JAAS LoginContext calls before login; the subject, shared state
     * and options are not kept.
     */
    private CallbackHandler m_handler = null;

    @Override
    public void initialize(Subject subject, CallbackHandler handler, Map<String, ?> sharedState, Map<String, ?> options)
    {
        m_handler = handler;
    }

    @Override
    public boolean login() throws LoginException
    {
        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.entering(s_logger, s_className, FUNCNAME_LOGIN);
        }
        NameCallback nameCb = new NameCallback("name: ");
        PasswordCallback pwdCb = new PasswordCallback("password: ", false);
        // Declared outside the try so the finally block can erase them on every path.
        char[] stored = null;
        byte[] entered = null;
        try
        {
            m_handler.handle(new Callback[] { nameCb, pwdCb });
            String name = nameCb.getName();
            PasswordAccessor accessor = AccessorConfigUtils.getPwdAccessorPlugin();
            // A null name gets no lookup: stored stays null and the check below fails.
            stored = (name != null) ? accessor.getPassword(name) : null;
            char[] pwd = pwdCb.getPassword();
            // Converted to UTF-8 bytes so it compares with the stored form, e.g. "é" becomes the
            // two bytes 0xC3 0xA9.
            entered = (pwd != null) ? new String(pwd).getBytes(StandardCharsets.UTF_8) : null;
            // The callback's char copy is erased at once; only the byte copy is kept for the
            // comparison.
            Utilities.destroyChars(pwd);
            // The database store gives one char per stored UTF-8 byte, the LDAP store the characters.
            boolean match = (stored != null) && (entered != null)
                && Arrays.equals((accessor instanceof OcsLdapPasswordAccessor)
                    ? new String(stored).getBytes(StandardCharsets.UTF_8) : Utilities.convertChars(stored), entered);
            // A null on either side counts as no match, so an unknown user and a wrong password
            // fail the same way.
            if (!match)
            {
                throw new FailedLoginException("Invalid credential of [" + name + "].");
            }
        }
        catch (LoginException e)
        {
            // The FailedLoginException from the check passes through unchanged instead of being
            // wrapped by the branch below.
            throw e;
        }
        catch (Exception e)
        {
            // Other failures, such as a callback or store error, are logged with their stack trace
            // only at debug level and surface as FailedLoginException.
            if (LogUtils.isDebug(s_logger))
            {
                LogUtils.debug(s_logger, s_className, FUNCNAME_LOGIN, "%s", StackTracer.getStackTrace(e));
            }
            throw new FailedLoginException("Unable to verify the credential: " + e.getMessage());
        }
        finally
        {
            // Runs after success and failure alike.
            pwdCb.clearPassword();
            Utilities.destroyChars(stored);
            Utilities.destroyBytes(entered);
        }
        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_LOGIN, true);
        }
        // Reached only on a match; every other path throws.
        return true;
    }

    /**
     * No principals are added to the subject, so there is nothing to commit, undo or remove.
     */
    @Override
    public boolean commit()
    {
        return true;
    }

    @Override
    public boolean abort()
    {
        return true;
    }

    @Override
    public boolean logout()
    {
        return true;
    }
}
