// Stand-in for oracle.ocs.core.util.MessageID (the collaboration server's API): logs a message id with its parameters.
package oracle.ocs.core.util;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MessageID
{
  public static void logp(Logger logger, Level level, String cls, String method, String msgId, Object[] params)
  {
    logger.logp(level, cls, method, msgId + " " + Arrays.toString(params));
  }
}
