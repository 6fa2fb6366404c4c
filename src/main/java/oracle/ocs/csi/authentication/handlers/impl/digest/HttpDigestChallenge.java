package oracle.ocs.csi.authentication.handlers.impl.digest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;

/**
 * The class used to manipulate a HTTP Digest challenge.
 *
 * A HTTP Digest challenge is composed of a list of parameters also referred to
 * as directives. Each parameter has one or many values.
 *
 */
public class HttpDigestChallenge
    implements Challenge
{
    /** Serial version UID. */
    private static final long serialVersionUID = -2716107927995393738L;

    /** Class name for tracing purpose. */
    private static final String s_className = HttpDigestChallenge.class.getName();

    /** Class level logger. */
    private static Logger s_logger = Logger.getLogger(s_className);

    /** Function name for tracing purpose. */
    private static final String FUNCNAME_XTOR = "HttpDigestChallenge";

    /** Function name for tracing purpose. */
    private static final String FUNCNAME_SET_DIRECTIVE =
        "setDirective";

     /** Function name for tracing purpose. */
    private static final String FUNCNAME_PARSE_CHALLENGE =
        "parseChallenge";

    /** Directive name for realm. */
    public static final String DIRECTIVE_REALM = "realm";

    /** Directive name for nonce. */
    public static final String DIRECTIVE_NONCE = "nonce";

    /** Directive name for qop-options. */
    public static final String DIRECTIVE_QOP_OPTS = "qop";

    /** Directive name for stale. */
    public static final String DIRECTIVE_STALE = "stale";

    /** Directive name for max-buf. */
    public static final String DIRECTIVE_MAXBUF = "maxbuf";

    /** Directive name for charset. */
    public static final String DIRECTIVE_CHARSET = "charset";

    /** Directive name for algorithm. */
    public static final String DIRECTIVE_ALGORITHM = "algorithm";

    /** Directive name for cipher-opts. */
    public static final String DIRECTIVE_CIPHER_OPTS = "cipher";

    /** Directive name for opaque. */
    public static final String DIRECTIVE_OPAQUE = "opaque";

    /** Directive name for domain. */
    public static final String DIRECTIVE_DOMAIN = "domain";

    /**
     * Static inner class used for internal parsing.
     */
    public static class Directives {

        /** Class name for tracing purpose. */
        private static final String s_className = Directives.class.getName();

        /** Class level logger. */
        private static Logger s_logger = Logger.getLogger(s_className);

        /** Function name for tracing purpose. */
        private static final String FUNCNAME_XTOR = "Directives";

         /** Function name for tracing purpose. */
        private static final String FUNCNAME_PARSE_COMMA_SEPARATED = "parseCommaSeparated";

         /** Function name for tracing purpose. */
        private static final String FUNCNAME_PARSE_SPACE_SEPARATED = "parseSpaceSeparated";

        /**
         * Static inner class used for internal parsing.
         */
        public static class Directive {
            /** Directive name. */
            private String m_name = null;
            /** Directive value(s). */
            private String[] m_value = null;
            /**
             * Constructor.
             *
             * @param name Directive name.
             * @param value Directive value(s).
             */
            public Directive(String name, String[] value) {
                m_name = name;
                if (value != null) {
                    m_value = value.clone();
                }
                else {
                    m_value = null;
                }
            }

            /**
             * Returns the directive name.
             *
             * @return Directive name.
             */
            public String getName() {
                return m_name;
            }

            /**
             * Returns the directive value(s).
             *
             * @return Directive value(s).
             */
            public String[] getValue() {
                if (m_value != null) {
                    return m_value.clone();
                }
                else {
                    return null;
                }
            }
        }

        /** Internal list of directives. */
        private List<Directive> m_list = new ArrayList<Directive>(16);

        /**
         * Constructor.
         *
         * @param data Challenge header text to parse.
         */
        public Directives(String data) {
            if (LogUtils.isTrace(s_logger)) {
                LogUtils.entering(s_logger, s_className, FUNCNAME_XTOR, new Object[] {data});
            }

            if (LogUtils.isDebug(s_logger)) {
                LogUtils.debug(s_logger, s_className, FUNCNAME_XTOR,
                    "Parse data [%s].", data);
            }

            boolean done = false;

            int startPos = 0;
            int endPos = -1;
            // Parse the http digest athentication parameters
            int dataSize = data.length();
            while (!done) {
                String name = null;
                String[] value = null;

                // The Parameters are in the fallowing form:
                // parameter-name=parameter-value
                // Where the parameter can have one or many values (parameter-value)
                // seperated by a comma (,).
                // for the domain parameter, each URI is separate by space character
                endPos = data.indexOf("=", startPos);
                if (endPos != -1) {
                    // A parameter is present. It must be terminated by =
                    name = data.substring(startPos, endPos).trim();
                    // Move pointer past the =
                    if (endPos + 1 < dataSize) {
                        // Parse the value where the value can be quoted
                        // that will be indicated by " (double quote)
                        // At this point, we expect either a " or a value directly
                        startPos = endPos + 1;
                        // ignore leading space
                        while ((startPos < dataSize) && (data.charAt(startPos) == ' ')) {
                            startPos++;
                        }
                        if (startPos < dataSize) {
                            // this is the case of a quoted value.
                            // the value ends with another double quote.
                            if ('"' == data.charAt(startPos)) {
                                if (startPos + 1 < dataSize) {
                                    // Point passt the open quote
                                    startPos = startPos + 1;
                                    endPos = data.indexOf('"', startPos);
                                    if (endPos != -1) {
                                        String values = data.substring(startPos, endPos).trim();
                                        // If it's domain,we need to use space separator
                                        if (name.equals(DIRECTIVE_DOMAIN)) {
                                             value = parseSpaceSeparated(values);
                                        }
                                        // otherwise, we use comma separator.
                                        else {
                                        value = parseCommaSeparated(values);
                                        }

                                        if (LogUtils.isDebug(s_logger)) {
                                            LogUtils.debug(s_logger, s_className, FUNCNAME_XTOR,
                                                    "Parsed directive [%s] with value(s) [%s].",
                                                    name, LogUtils.strArryToString(value));
                                        }
                                        m_list.add(new Directive(name, value));

                                        // We skip the comma delimiter
                                        endPos = data.indexOf(",", endPos);
                                        if (endPos != -1) {
                                            // Check for more parameters
                                            if (endPos + 1 < dataSize) {
                                                startPos = endPos + 1;
                                            }
                                            // End of parsing since we have reached
                                            // the end of data
                                            else {
                                                done = true;
                                            }
                                        }
                                        else {
                                            // short the loop when there are no more ',' present
                                            // the whole string has been parsed
                                            done = true;
                                        }
                                        // in other cases, we will keep parsing
                                    }
                                    else {
                                        // This is the case where the parameter value was not
                                        // finished with a double quote.
                                        // This is a malformed parameter value.
                                        // stop the parsing
                                        done = true;
                                    }
                                }
                                else {
                                    // This is the case where the parameter
                                    // value is malformed and therefore we stop
                                    // the parsing
                                    done = true;
                                }
                            }
                            else {
                                // This is the case where there are no double quotes
                                // used to quote the parameter value and therefore
                                // the parameter value is delimited by a comma
                                endPos = data.indexOf(",", startPos);
                                if (endPos != -1) {
                                    value = new String[]{data.substring(startPos, endPos)};

                                    // Check for more parameters
                                    if (endPos + 1 < dataSize) {
                                        startPos = endPos + 1;
                                    }
                                    // End of parsing since we have reached the end of data
                                    else {
                                        done = true;
                                    }
                                }
                                else {
                                    // no more "," is present. the whole parameter value
                                    // is retrieved.
                                    // there wont have any more parameter.
                                    value = new String[]{data.substring(startPos).trim()};
                                    // There are no more parameter to parse
                                    done = true;
                                }

                                if (LogUtils.isDebug(s_logger)) {
                                    LogUtils.debug(s_logger, s_className, FUNCNAME_XTOR,
                                            "Parsed directive [%s] with value(s) [%s].", name,
                                           LogUtils.strArryToString(value));
                                }
                                // add the parsed parameter
                                m_list.add(new Directive(name, value));
                            }
                        }
                        else {
                            // This is the case where there are no more parameter tokens to parse
                            done = true;
                        }
                    }
                    else {
                        // This is the case where there are no more parameter
                        // tokens to parse
                        // the parameter is supposed to have value.
                        done = true;
                    }
                }
                else {
                    // This is the case where there are no more parameter to parse
                    done = true;
                }
            }

            if (LogUtils.isTrace(s_logger)) {
                LogUtils.exiting(s_logger, s_className, FUNCNAME_XTOR, null);
            }
        }

        /**
         * Parses the input string and retrieve the values that are separated by ','.
         *
         * @param data Data to parse.
         *
         * @return Values.
         */
        private static String[] parseCommaSeparated(String data) {
            String[] vals = null;

            // Check the inputonstring. Make sure it's valid.
            if ((data != null) && (data.length() >= 1)) {
                // Each values are separated by a comma. Use java tokenizer api
                // to identify all of the tokens for each value.
                StringTokenizer tokenizer =
                    new StringTokenizer(data, ",");
                vals = new String[tokenizer.countTokens()];
                int i = 0;
                while (tokenizer.hasMoreTokens()) {
                    vals[i++] = tokenizer.nextToken().trim();
                }

                if (LogUtils.isDebug(s_logger)) {
                    LogUtils.debug(s_logger, s_className, FUNCNAME_PARSE_COMMA_SEPARATED,
                        "Parsed value(s) [%s] from data [%s].",
                        LogUtils.strArryToString(vals), data);
                }
            }
            else {
                // Return a empty string array if the input is not valid
                vals = new String[] { "" };
            }

            return vals;
        }

        private static String[] parseSpaceSeparated(String data) {
            String[] vals = null;

            // Check the input string. Make sure it's valid.
            if ((data != null) && (data.length() >= 1)) {
                // Each values are separated by a space. Use java tokenizer api
                // to identify all of the tokens for each value.
                StringTokenizer tokenizer =
                    new StringTokenizer(data, " ");
                vals = new String[tokenizer.countTokens()];
                int i = 0;
                while (tokenizer.hasMoreTokens()) {
                    vals[i++] = tokenizer.nextToken().trim();
                }

                if (LogUtils.isDebug(s_logger)) {
                    LogUtils.debug(s_logger, s_className, FUNCNAME_PARSE_SPACE_SEPARATED,
                        "Parsed value(s) [%s] from data [%s].",
                        LogUtils.strArryToString(vals), data);
                }
            }
            else {
                // Return a empty string array if the input is not valid
                vals = new String[] { "" };
            }

            return vals;
        }

        /**
         * Returns the directives contained in this object.
         *
         * @return Directives.
         */
        public Directive[] getDirectives() {
            Directive[] result = new Directive[m_list.size()];
            m_list.toArray(result);
            return result;
        }
    }

    /** Directives. */
    public Map<String,String[]> m_directive = new HashMap<String, String[]>(16);

    /**
     * Constructor.
     */
    public HttpDigestChallenge() {
        if (LogUtils.isTrace(s_logger)) {
            LogUtils.entering(s_logger, s_className, FUNCNAME_XTOR, null);
        }

        if (LogUtils.isTrace(s_logger)) {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_XTOR, null);
        }
    }

    /**
     * Sets a HTTP Digest challenge directive parameter. If the directive
     * already exists, it's value(s) will be overwritten with the value(s) present.
     *
     * @param directive Directive name.
     * @param values Directive value(s).
     */
    public void setDirective(String directive, String[] values) {
        if (LogUtils.isDebug(s_logger)) {
            LogUtils.debug(s_logger, s_className, FUNCNAME_SET_DIRECTIVE,
                "Directive [%s] set to value(s) [%s].", directive,
                LogUtils.strArryToString(values));
        }

        m_directive.put(directive, values);
    }

    public void addDirective(String directive, String value) {
        // Retrieve the current value
        String[] val = m_directive.get(directive);
        if (val != null) {
            // Determine if the value is in the list
            boolean exists = false;
            for (int i = 0; i < val.length; i++) {
                if (val[i].equals(value)) {
                    // The value is already present
                    if (LogUtils.isDebug(s_logger)) {
                        LogUtils.debug(s_logger, s_className, FUNCNAME_SET_DIRECTIVE,
                            "A value [%s] already exists in the directive [%s].", value,
                            directive);
                    }

                    exists = true;
                    break;
                }
            }

            if (!exists) {
                // The value is not already present
                String[] newValues = new String[val.length + 1];
                for (int j = 0; j < val.length; j++) {
                    newValues[j] = val[j];
                }
                newValues[val.length] = value;
                val = newValues;
                if (LogUtils.isDebug(s_logger)) {
                    LogUtils.debug(s_logger, s_className, FUNCNAME_SET_DIRECTIVE,
                            "A value [%s] added to the directive [%s].", value,
                            directive);
                }
            }
        }
        else {
            val = new String[1];
            val[0] = value;
            if (LogUtils.isDebug(s_logger)) {
                LogUtils.debug(s_logger, s_className, FUNCNAME_SET_DIRECTIVE,
                        "A value [%s] added to the directive [%s].", value,
                        directive);
            }
        }

        if (LogUtils.isDebug(s_logger)) {
            LogUtils.debug(s_logger, s_className, FUNCNAME_SET_DIRECTIVE,
                "Directive [%s] update to value(s) [%s].", directive,
                LogUtils.strArryToString(val));
        }

        // Set the new value
        m_directive.put(directive, val);
    }

    /** ---------------------------------------------------------------------------------*/
    /** Getters for getting the values of directives parsed from the challenge from server*/
    /** ---------------------------------------------------------------------------------*/

    /**
     * Returns a HTTP Digest challenge directive parameter values.
     *
     * @param directive Directive name.
     *
     * @return Directive value(s).
     */
    public String[] getDirective(String directive) {
        return m_directive.get(directive);
    }

    /**
     * Returns the HTTP Digest challenge realm value(s).
     *
     * @return Realm value(s).
     */
    public String[] getRealm() {
        return m_directive.get(HttpDigestChallenge.DIRECTIVE_REALM);
    }

    /**
     * Returns the first value of the specified directive.
     *
     * @param directive Directive name.
     *
     * @return Directive value.
     */
    private String doGetFirstDirectiveValue(String directive) {
        String[] val = m_directive.get(directive);
        if ((val != null) && (val.length > 0)) {
            return val[0];
        }
        else {
            return null;
        }
    }

    /**
     * Returns the HTTP Digest challenge nonce value. The nonce value used
     * to calculate the hash response.
     *
     * @return Nonce value.
     */
    public String getNonce() {
        return doGetFirstDirectiveValue(HttpDigestChallenge.DIRECTIVE_NONCE);
    }

    /**
     * Returns the HTTP Digest challenge qop value(s). The quality of protection value(s).
     *
     * @return Value(s).
     */
    public String[] getQop() {
        return m_directive.get(HttpDigestChallenge.DIRECTIVE_QOP_OPTS);
    }

    /**
     * Returns the HTTP Digest challenge stale value.
     * Returns TRUE whether the digest response has expired and FALSE otherwise.
     *
     * @return Stale value.
     */
    public String getStale() {
        return doGetFirstDirectiveValue(HttpDigestChallenge.DIRECTIVE_STALE);
    }

    /**
     * Returns the HTTP Digest challenge max buffer size value in string.
     *
     * @return Max buffer size value.
     */
    public String getMaxbuf() {
        return doGetFirstDirectiveValue(HttpDigestChallenge.DIRECTIVE_MAXBUF);
    }

    /**
     * Returns the HTTP Digest challenge max buffer size value in integer.
     *
     * @return Max buffer size value.
     */
    public int getMaxbufInInt() {
        String size = getMaxbuf();
        if (size != null) {
            return Integer.parseInt(size);
        }
        else {
            // -1 indicates this directive is missing in challenge
            return -1;
        }
    }

    /**
     * Set HTTP Digest challenge max buffer size.
     *
     * @param size The max buffer size of HTTP Digest.
     */
    public void setMaxbuf(int size) {
        setDirective(HttpDigestChallenge.DIRECTIVE_MAXBUF,
            new String[]{Integer.toString(size)});
    }

    /**
     * Returns the HTTP Digest challenge charset value.
     *
     * @return Charset value.
     */
    public String getCharset() {
        return doGetFirstDirectiveValue(HttpDigestChallenge.DIRECTIVE_CHARSET);
    }
    /**
     * Returns the HTTP Digest challenge algorithm value.
     *
     * @return Algorithm value.
     */
    public String getAlgorithm() {
        return doGetFirstDirectiveValue(HttpDigestChallenge.DIRECTIVE_ALGORITHM);
    }

    /**
     * Returns the HTTP Digest challenge cipher suites.
     *
     * @return Cipher.
     */
    public String[] getCipher() {
        return m_directive.get(HttpDigestChallenge.DIRECTIVE_CIPHER_OPTS);
    }

    /**
     * Returns the HTTP Digest challenge opaque value.
     *
     * @return Opaque value.
     */
    public String getOpaque() {
        return doGetFirstDirectiveValue(HttpDigestChallenge.DIRECTIVE_OPAQUE);
    }

    /**
     * Returns the HTTP Digest challenge domain value(s).
     *
     * @return domain value(s).
     */
    public String[] getDomain() {
        return m_directive.get(HttpDigestChallenge.DIRECTIVE_DOMAIN);
    }

    /** ---------------------------------------------------------------------------------*/
    /** Getters for getting the parsed challenge                                         */
    /** ---------------------------------------------------------------------------------*/

    /**
     * @{inheritDoc}
     */
    public String getChallenge() {
        StringBuffer buf = new StringBuffer(512);

        String[] multi;
        String single;

        multi = getRealm();
        if (multi != null) {
            if (buf.length() > 0) {
                buf.append(", ");
            }
            buf.append(HttpDigestChallenge.DIRECTIVE_REALM);
            buf.append("=");
            buf.append("\"");

            for (int i = 0; i < multi.length; i++) {
                buf.append(multi[i]);

                if(i + 1 < multi.length) {
                    buf.append(",");
                }
            }
            buf.append("\"");
        }

        single = getNonce();
        if (single != null) {
            if (buf.length() > 0) {
                buf.append(", ");
            }
            buf.append(HttpDigestChallenge.DIRECTIVE_NONCE);
            buf.append("=");
            buf.append("\"");
            buf.append(single);
            buf.append("\"");
        }

        multi = getQop();
        if (multi != null) {
            if (buf.length() > 0) {
                buf.append(", ");
            }
            buf.append(HttpDigestChallenge.DIRECTIVE_QOP_OPTS);
            buf.append("=");
            buf.append("\"");

            for (int i = 0; i < multi.length; i++) {
                buf.append(multi[i]);

                if(i + 1 < multi.length) {
                    buf.append(",");
                }
            }
            buf.append("\"");
        }

        single = getStale();
        if (single != null) {
            if (buf.length() > 0) {
                buf.append(", ");
            }
            buf.append(HttpDigestChallenge.DIRECTIVE_STALE);
            buf.append("=");
            buf.append(single);
        }

        single = getMaxbuf();
        if (single != null) {
            if (buf.length() > 0) {
                buf.append(", ");
            }
            buf.append(HttpDigestChallenge.DIRECTIVE_MAXBUF);
            buf.append("=");
            buf.append(single);
        }

        single = getCharset();
        if (single != null) {
            if (buf.length() > 0) {
                buf.append(", ");
            }
            buf.append(HttpDigestChallenge.DIRECTIVE_CHARSET);
            buf.append("=");
            buf.append(single);
        }

        single = getAlgorithm();
        if (single != null) {
            if (buf.length() > 0) {
                buf.append(", ");
            }
            buf.append(HttpDigestChallenge.DIRECTIVE_ALGORITHM);
            buf.append("=");
            buf.append(single);
        }

        multi = getCipher();
        if (multi != null) {
            if (buf.length() > 0) {
                buf.append(", ");
            }
            buf.append(HttpDigestChallenge.DIRECTIVE_CIPHER_OPTS);
            buf.append("=");
            buf.append("\"");

            for (int i = 0; i < multi.length; i++) {
                buf.append(multi[i]);

                if(i + 1 < multi.length) {
                    buf.append(",");
                }
            }
            buf.append("\"");
        }

        single = getOpaque();
        if (single != null) {
            if (buf.length() > 0) {
                buf.append(", ");
            }
            buf.append(HttpDigestChallenge.DIRECTIVE_OPAQUE);
            buf.append("=");
            buf.append("\"");
            buf.append(single);
            buf.append("\"");
        }

        multi = getDomain();
        if (multi != null) {
            if (buf.length() > 0) {
                buf.append(", ");
            }
            buf.append(HttpDigestChallenge.DIRECTIVE_DOMAIN);
            buf.append("=");
            buf.append("\"");

            for (int i = 0; i < multi.length; i++) {
                buf.append(multi[i]);

                if(i + 1 < multi.length) {
                    buf.append(" ");
                }
            }
            buf.append("\"");
        }

        return buf.toString();
    }

    /**
     * Parses and constructs a HTTP Digest challenge.
     *
     * @param data Text to parse from.
     *
     * @return An instance of a HTTP Digest challenge.
     */
    public static HttpDigestChallenge parseChallenge(String data) {
        if (LogUtils.isTrace(s_logger)) {
            LogUtils.entering(s_logger, s_className, FUNCNAME_PARSE_CHALLENGE, new Object[] {data});
        }

        HttpDigestChallenge chal = new HttpDigestChallenge();
        Directives dirs = new Directives(data);
        Directives.Directive[] dirArr = dirs.getDirectives();
        for (int i = 0; i < dirArr.length; i++) {
            chal.setDirective(dirArr[i].getName(), dirArr[i].getValue());
        }

        if (LogUtils.isTrace(s_logger)) {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_PARSE_CHALLENGE, new Object[] {chal});
        }

        return chal;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public String toString() {
        return this.getChallenge();
    }


}
