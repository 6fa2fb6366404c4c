/*
 * Encrypts a credential string for the database login module's encoding interface.
 * getKeyDigestString converts both the data and iv strings to UTF-8 bytes, passes them to the
 * Cipher returned by CipherFactory, and returns that Cipher's Base64 text. Any exception is logged
 * as a warning and turns the result into null.
 */
package oracle.ocs.csi.authentication.utils;

import java.util.logging.Logger;

import oracle.ocs.csi.authentication.handlers.impl.exception.AuthErrors;
import oracle.ocs.csi.authentication.handlers.impl.exception.StackTracer;
import oracle.ocs.csi.authentication.handlers.impl.utils.Cipher;
import oracle.ocs.csi.authentication.handlers.impl.utils.CipherFactory;
import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;
import oracle.security.jazn.login.module.db.DBLoginModuleEncodingInterface;

public class OcsCredentialEncoder implements DBLoginModuleEncodingInterface
{
  @Override
  public String getKeyDigestString(String data, String iv)
  {
    final String funcName = FUNCNAME_GET_KEY_DIGEST_STRING;
    if (LogUtils.isDebug(s_logger))
    {
      // Only a LogUtils.ConfidentialInfo placeholder is passed to the log, never the credential
      // itself, and null is passed when data is null.
      LogUtils.debug(s_logger, s_className, funcName, "Encrypting credential [%s]...", ((data != null) ? new LogUtils.ConfidentialInfo() : null));
    }

    String encrypted = null;
    try
    {
      Cipher cipher = CipherFactory.getInstance();
      // A null data or iv makes getBytes throw inside this try block, so the catch logs it and the
      // method returns null rather than propagating the exception.
      encrypted = cipher.encryptBase64(data.getBytes("UTF8"), iv.getBytes("UTF8"));

      if (LogUtils.isDebug(s_logger))
      {
        LogUtils.debug(s_logger, s_className, funcName, "Credential encrypted.");
      }
    }
    catch (Exception e)
    {
      // Log and return null
      if (LogUtils.isWarning(s_logger))
      {
        LogUtils.warning(s_logger, s_className, funcName,
                         AuthErrors.getMsgId(AuthErrors.CREDENTIAL_CIPHER_FAILURE),
                         "Unable to encrypt the credential.  Error detail [\n%s\n].", StackTracer.getStackTrace(e));
      }
    }
    // Stays null unless the encryption call returned normally.
    return encrypted;
  }

  public String toString()
  {
    return OcsCredentialEncoder.class.getName();
  }
  
  private static final String s_className = OcsCredentialEncoder.class.getName();
  private static Logger s_logger = Logger.getLogger(s_className);
  private static final String FUNCNAME_GET_KEY_DIGEST_STRING = "getKeyDigestString";
}
