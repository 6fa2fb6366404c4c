package oracle.ocs.csi.authentication.handlers.impl.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackTracer {
    /**
     * @return the text that printStackTrace prints, "null" for null.
     */
    public static String getStackTrace(Throwable t) {
        if (t == null)
            return "null";
        StringWriter swriter = new StringWriter();
        PrintWriter printer = new PrintWriter(swriter);
        t.printStackTrace(printer);
        printer.flush();
        return swriter.toString();
    }
}
