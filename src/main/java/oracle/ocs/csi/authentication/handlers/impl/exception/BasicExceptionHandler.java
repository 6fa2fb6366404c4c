/*
 * Logs a caught Throwable to a fixed logger at a level chosen from its AuthErrors code. Warning
 * codes are logged at warning and info codes at info, each with its message id. Everything else,
 * including throwables outside the ExtendedRuntimeException family, goes to debug. Every log entry
 * carries the StackTracer text of the throwable. Nothing is rethrown, so handle only records the
 * failure.
 */
package oracle.ocs.csi.authentication.handlers.impl.exception;

import java.util.logging.Logger;

import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;

public class BasicExceptionHandler implements ExceptionHandler {
    private Logger m_logger = null;
    private String m_className = null;

    public BasicExceptionHandler(Logger logger, 
                                 String className) {
        m_logger    = logger;
        m_className = className;
    }
    
    public void handle(Throwable e) {
        // Set when the code is neither a warning nor an info code. A null code from getErr also
        // ends up here, because both checks compare by identity.
        boolean logAsDebug = false;

        if (e instanceof ExtendedRuntimeException) {
            AuthErrors err_ = ((ExtendedRuntimeException)e).getErr();
            if (AuthErrors.isWarning(err_)) {
                if (LogUtils.isWarning(m_logger)) {
                    LogUtils.warning(m_logger, m_className, null,
                                     AuthErrors.getMsgId(err_), "%s",
                                     StackTracer.getStackTrace(e));
                }
            } else {
                if (AuthErrors.isInfo(err_)) {
                    if (LogUtils.isInfo(m_logger) && LogUtils.isInfo(m_logger)) {
                        LogUtils.info(m_logger, m_className, null,
                                      AuthErrors.getMsgId(err_), "%s",
                                      StackTracer.getStackTrace(e));
                     }
                } else {
                    logAsDebug = true;
                }
            }
        } else {
            logAsDebug = true;
        }

        if (logAsDebug && LogUtils.isDebug(m_logger)) {
            LogUtils.debug(m_logger, m_className, null, "%s",
                            StackTracer.getStackTrace(e));
        }
    }
}
