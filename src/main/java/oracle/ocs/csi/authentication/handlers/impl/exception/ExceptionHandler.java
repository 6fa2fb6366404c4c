/*
 * The contract for reacting to a caught Throwable; BasicExceptionHandler implements it by logging.
 */
package oracle.ocs.csi.authentication.handlers.impl.exception;

public interface ExceptionHandler {
    void handle(Throwable e);
}
