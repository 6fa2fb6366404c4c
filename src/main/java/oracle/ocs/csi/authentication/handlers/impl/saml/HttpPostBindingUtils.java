/*
 * Builds and parses the HTML pages and URL-encoded bodies that carry SAML messages in the HTTP
 * POST binding. makeHttpPostRequest and makeHttpPostResponse first Base64-encode the UTF-8 message
 * with encode. They then have makeHttpDoc wrap it in an XHTML page that submits itself, with
 * hidden inputs for the message and, when given, the RelayState. The getSaml* methods work the
 * other way. They scan either such a page for input tags or a name=value body for pairs, keep
 * RelayState and the one message name they look for, Base64-decode the message with decode, and
 * put the results into a map the caller supplies. The only shared state is static: a logger and
 * three precompiled patterns, none of them reassigned after class load.
 */
package oracle.ocs.csi.authentication.handlers.impl.saml;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.ocs.csi.authentication.handlers.impl.utils.LogUtils;
import oracle.security.crypto.util.Utils;

/**
 * Utility for HTTP POST binding.
 */
public class HttpPostBindingUtils
{
    // Logging ///////////////////////////////////////////////////////////////

    private static final String s_className = HttpPostBindingUtils.class.getName();
    /**
     * Used by the trace and debug output of every method. The function name constants below are
     * passed as the method name in those records.
     */
    private static Logger s_logger = Logger.getLogger(s_className);

    // Function names
    private static final String FUNCNAME_MAKE_HTTP_POST_REQUEST             = "makeHttpPostRequest";
    private static final String FUNCNAME_MAKE_HTTP_POST_RESPONSE            = "makeHttpPostResponse";
    private static final String FUNCNAME_GET_SAML_REQUEST                   = "getSamlRequest";
    private static final String FUNCNAME_GET_SAML_RESPONSE                  = "getSamlResponse";
    private static final String FUNCNAME_GET_SAML_REQUEST_FROM_POST_PARAMS  = "getSamlRequestFromPostParams";
    private static final String FUNCNAME_GET_SAML_RESPONSE_FROM_POST_PARAMS = "getSamlResponseFromPostParams";

    // HTTP parameters
    public static final String SAML_REQUEST  = "SAMLRequest";
    /**
     * These form field names are used both when building pages and when scanning them. Every
     * comparison against them uses case-sensitive equals.
     */
    public static final String SAML_RESPONSE = "SAMLResponse";
    public static final String RELAY_STATE   = "RelayState";

    // Regular expressions
    private static final String REGEXP_INPUT           = "<\\s*input\\s+([^>]*)\\s*>";
    /**
     * Matches one name="value" attribute inside an input tag. Group 1 holds letters only and group
     * 2 holds a non-empty double-quoted value, so value="" or single-quoted attributes are never
     * captured.
     */
    private static final String REGEXP_ATTRIB          = "([a-z]+)\\s*=\\s*\"([^\"]+)\"";
    /**
     * Matches one name=value pair of a URL-encoded body. The name needs at least one character and
     * the value may be empty; neither may contain & or #. For example, "a=1&b=&c=3#x" yields
     * (a,1), (b,empty) and (c,3), and the trailing #x yields nothing.
     */
    private static final String REGEXP_NAME_VALUE_PAIR = "[&]?([^&#]+)=([^&#]*)";

    // Patterns
    private static final Pattern s_pInput  = Pattern.compile(REGEXP_INPUT, Pattern.CASE_INSENSITIVE);
    /**
     * Attribute names match without regard to case, but callers still compare the captured value
     * to RelayState and the message names case-sensitively.
     */
    private static final Pattern s_pAttrib = Pattern.compile(REGEXP_ATTRIB, Pattern.CASE_INSENSITIVE);
    /**
     * Compiled without flags. This pattern and the two above are shared by all calls, and each
     * call builds its own Matcher.
     */
    private static final Pattern s_params  = Pattern.compile(REGEXP_NAME_VALUE_PAIR);

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////
    // P U B L I C   M E T H O D S
    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    /**
     * Make HTTP POST request.
     * @param request Request.
     * @param url URL.
     * @param state State.
     * @return HTTP POST request.
     */
    public static String makeHttpPostRequest(String request, String url, String state)
    {
        // Entry and exit records are guarded, so the argument arrays are built only when trace
        // logging is on.
        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.entering(s_logger, s_className, FUNCNAME_MAKE_HTTP_POST_REQUEST, new Object[] {request, url, state});
        }

        // The message is Base64-encoded before it goes into the page, so the hidden value holds
        // only Base64 characters, none of which escapeAttribute would change.
        String result = makeHttpDoc(SAML_REQUEST, encode(request), url, state);

        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_MAKE_HTTP_POST_REQUEST, new Object[] {result});
        }

        return result;
    }

    /**
     * Make HTTP POST response.
     * @param response Response.
     * @param url URL.
     * @param state State.
     * @return HTTP POST response.
     */
    public static String makeHttpPostResponse(String response, String url, String state)
    {
        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.entering(s_logger, s_className, FUNCNAME_MAKE_HTTP_POST_RESPONSE, new Object[] {response, url, state});
        }

        // Same as makeHttpPostRequest, except that the hidden input is named SAMLResponse.
        String result = makeHttpDoc(SAML_RESPONSE, encode(response), url, state);

        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_MAKE_HTTP_POST_RESPONSE, new Object[] {result});
        }

        return result;
    }

    /**
     * Get SAML request.
     * @param httpDoc HTTP document.
     * @param output Output map. This must not be null.
     */
    public static void getSamlRequest(String httpDoc, Map<String, String> output)
    {
        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.entering(s_logger, s_className, FUNCNAME_GET_SAML_REQUEST, new Object[] {httpDoc});
        }

        // Finds each input tag, ignoring case and any spacing after the '<'. Each tag is handled
        // on its own, so a name and a value count only when they sit in the same tag.
        Matcher inputMatcher = s_pInput.matcher(httpDoc);
        while (inputMatcher.find())
        {
            // Reset for every tag, so a name from one input is never paired with a value from
            // another.
            String name = null;
            String value = null;

            // Process the parameter.
            String inputMatch = inputMatcher.group();
            Matcher attribMatcher = s_pAttrib.matcher(inputMatch);
            // Attribute order does not matter, so value may come before name. If a tag repeats an
            // attribute, the last one wins.
            while (attribMatcher.find())
            {
                String attribName = attribMatcher.group(1);
                String attribValue = attribMatcher.group(2);

                // Save the attribute name or value.
                if      (attribName.equalsIgnoreCase("name") && attribValue.equals(RELAY_STATE))
                {
                    name = RELAY_STATE;
                }
                else if (attribName.equalsIgnoreCase("name") && attribValue.equals(SAML_REQUEST))
                {
                    name = SAML_REQUEST;
                }
                else if (attribName.equalsIgnoreCase("value"))
                {
                    // Reverses the escaping that makeHttpDoc applies to attribute values such as
                    // RelayState, before any Base64 decoding.
                    value = unescapeAttribute(attribValue);
                }
            }
            if (LogUtils.isDebug(s_logger))
            {
                LogUtils.debug(s_logger, s_className, FUNCNAME_GET_SAML_REQUEST, "Name [%s]; value [%s].", name, value);
            }

            // Insert the name-value pair into the output map.
            if (name != null && value != null)
            {
                // Tags with other names, such as the Continue button, never reach here because
                // name stays null. Only the SAML message is Base64-decoded and RelayState is
                // stored as read; for example, value="PHg+" is stored as "<x>".
                if (name.equals(SAML_REQUEST))
                {
                    if (LogUtils.isDebug(s_logger))
                    {
                        LogUtils.debug(s_logger, s_className, FUNCNAME_GET_SAML_REQUEST, "Decode SAML request [%s].", value);
                    }

                    value = decode(value);
                }
                // A later tag with the same name replaces the earlier entry. Entries the map
                // already holds under other keys are kept.
                output.put(name, value);
            }
        }

        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_GET_SAML_REQUEST, new Object[] {output});
        }
    }

    /**
     * Get SAML response.
     * @param httpDoc HTTP document.
     * @param output Output map. This must not be null.
     */
    public static void getSamlResponse(String httpDoc, Map<String, String> output)
    {
        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.entering(s_logger, s_className, FUNCNAME_GET_SAML_RESPONSE, new Object[] {httpDoc});
        }

        // Mirrors getSamlRequest but keeps SAMLResponse instead of SAMLRequest, so keep the two
        // scans in step when changing either one.
        Matcher inputMatcher = s_pInput.matcher(httpDoc);
        while (inputMatcher.find())
        {
            String name = null;
            String value = null;

            // Process the parameter.
            String inputMatch = inputMatcher.group();
            Matcher attribMatcher = s_pAttrib.matcher(inputMatch);
            while (attribMatcher.find())
            {
                String attribName = attribMatcher.group(1);
                String attribValue = attribMatcher.group(2);

                // Save the attribute name or value.
                if      (attribName.equalsIgnoreCase("name") && attribValue.equals(RELAY_STATE))
                {
                    name = RELAY_STATE;
                }
                else if (attribName.equalsIgnoreCase("name") && attribValue.equals(SAML_RESPONSE))
                {
                    name = SAML_RESPONSE;
                }
                else if (attribName.equalsIgnoreCase("value"))
                {
                    value = unescapeAttribute(attribValue);
                }
            }
            if (LogUtils.isDebug(s_logger))
            {
                LogUtils.debug(s_logger, s_className, FUNCNAME_GET_SAML_RESPONSE, "Name [%s]; value [%s].", name, value);
            }

            // Insert the name-value pair into the output map.
            if (name != null && value != null)
            {
                if (name.equals(SAML_RESPONSE))
                {
                    if (LogUtils.isDebug(s_logger))
                    {
                        LogUtils.debug(s_logger, s_className, FUNCNAME_GET_SAML_RESPONSE, "Decode SAML response [%s].", value);
                    }

                    value = decode(value);
                }
                output.put(name, value);
            }
        }

        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_GET_SAML_RESPONSE, new Object[] {output});
        }
    }

    /**
     * Get SAML request from URL encoded POST parameters.
     * @param httpContent HTTP content.
     * @param output Output map. This must not be null.
     */
    public static void getSamlRequestFromPostParams(String httpContent, Map<String, String> output)
    {
        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.entering(s_logger, s_className, FUNCNAME_GET_SAML_REQUEST_FROM_POST_PARAMS, new Object[] {httpContent});
        }

        // For a body such as "SAMLRequest=PHg%2B&RelayState=abc", the matches are (SAMLRequest,
        // PHg%2B) and (RelayState, abc).
        Matcher paramsMatcher = s_params.matcher(httpContent);
        while (paramsMatcher.find())
        {
            String paramName = paramsMatcher.group(1);
            String paramValue = paramsMatcher.group(2);
            String name = null;
            String value = null;

            try
            {
                if (paramName != null)
                    name = URLDecoder.decode(paramName, "UTF-8");
            }
            catch(UnsupportedEncodingException uee)
            {
                name = null;
            }

            try
            {
                // URLDecoder turns '+' into a space, so a Base64 '+' in the message must arrive
                // percent-encoded as %2B. In the example above, PHg%2B decodes to PHg+.
                if (paramValue != null)
                    value = URLDecoder.decode(paramValue, "UTF-8");
            }
            catch(UnsupportedEncodingException uee)
            {
                // Clearing name rather than value still drops the pair, since the check below
                // needs both to be set.
                name = null;
            }

            if (LogUtils.isDebug(s_logger))
            {
                LogUtils.debug(s_logger, s_className, FUNCNAME_GET_SAML_REQUEST_FROM_POST_PARAMS, "Name [%s]; value [%s].", name, value);
            }
            // Insert the name-value pair into the output map.
            if (name != null && name.length() > 0 && value != null)
            {
                // Only RelayState and SAMLRequest are kept; every other name is ignored. A
                // repeated name overwrites the earlier entry in the map.
                if (name.equals(RELAY_STATE))
                {
                    output.put(name, value);
                }
                else if (name.equals(SAML_REQUEST))
                {
                    if (LogUtils.isDebug(s_logger))
                    {
                        LogUtils.debug(s_logger, s_className, FUNCNAME_GET_SAML_REQUEST_FROM_POST_PARAMS, "Decode SAML request [%s].", value);
                    }

                    value = decode(value);
                    output.put(name, value);
                }
            }
        }

        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_GET_SAML_REQUEST_FROM_POST_PARAMS, new Object[] {output});
        }
    }


    /**
     * Get SAML response from URL encoded POST parameters.
     * @param httpContent HTTP content.
     * @param output Output map. This must not be null.
     */
    public static void getSamlResponseFromPostParams(String httpContent, Map<String, String> output)
    {
        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.entering(s_logger, s_className, FUNCNAME_GET_SAML_RESPONSE_FROM_POST_PARAMS, new Object[] {httpContent});
        }

        // Same as getSamlRequestFromPostParams but keeps SAMLResponse. The same %2B rule applies
        // to its Base64 value.
        Matcher paramsMatcher = s_params.matcher(httpContent);
        while (paramsMatcher.find())
        {
            String paramName = paramsMatcher.group(1);
            String paramValue = paramsMatcher.group(2);
            String name = null;
            String value = null;

            try
            {
                if (paramName != null)
                    name = URLDecoder.decode(paramName, "UTF-8");
            }
            catch(UnsupportedEncodingException uee)
            {
                name = null;
            }

            try
            {
                if (paramValue != null)
                    value = URLDecoder.decode(paramValue, "UTF-8");
            }
            catch(UnsupportedEncodingException uee)
            {
                name = null;
            }

            if (LogUtils.isDebug(s_logger))
            {
                LogUtils.debug(s_logger, s_className, FUNCNAME_GET_SAML_RESPONSE_FROM_POST_PARAMS, "Name [%s]; value [%s].", name, value);
            }
            // Insert the name-value pair into the output map.
            if (name != null && name.length() > 0 && value != null)
            {
                if (name.equals(RELAY_STATE))
                {
                    output.put(name, value);
                }
                else if (name.equals(SAML_RESPONSE))
                {
                    if (LogUtils.isDebug(s_logger))
                    {
                        LogUtils.debug(s_logger, s_className, FUNCNAME_GET_SAML_RESPONSE_FROM_POST_PARAMS, "Decode SAML response [%s].", value);
                    }

                    value = decode(value);
                    output.put(name, value);
                }
            }
        }

        if (LogUtils.isTrace(s_logger))
        {
            LogUtils.exiting(s_logger, s_className, FUNCNAME_GET_SAML_RESPONSE_FROM_POST_PARAMS, new Object[] {output});
        }
    }

    /**
     * Encode the specified data (e.g. SAML request). The encoding is the one defined for use with SAML HTTP binding using POST.
     * @param data Data.
     * @return Encoded data.
     */
    public static String encode(String data)
    {
        String encoded = null;
        try
        {
            // The text becomes UTF-8 bytes before Base64, so non-ASCII characters survive the
            // round trip through decode. A null data argument throws NullPointerException here.
            encoded = Utils.toBase64(data.getBytes("UTF8"));
        }
        catch(UnsupportedEncodingException uee)
        {
            // Should never happen.
        }

        // Null is returned only when the catch above ran.
        return encoded;
    }

    /**
     * Decode the specified encoded data (e.g. SAML request). The encoding is the one defined for use with SAML HTTP binding using POST.
     * @param data Data to decode.
     * @return Decoded data.
     */
    public static String decode(String data)
    {
        String decoded = null;
        try
        {
            // The inverse of encode: the Base64 bytes are read back as UTF-8, so decode(encode(s))
            // equals s.
            decoded = new String(Utils.fromBase64(data), "UTF8");
        }
        catch(UnsupportedEncodingException uee)
        {
            // Should never happen.
        }

        return decoded;
    }

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////
    // P R I V A T E   M E T H O D S
    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    private static String makeHttpDoc(String name, String content, String url, String state)
    {
        // Builds the page in order: the XML prolog, an XHTML head, and a body whose onload submits
        // forms[0], which is the single form built below. A noscript Continue button follows for
        // browsers without scripting.
        StringBuffer buf = new StringBuffer(2048);
        buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"); buf.append("\n");
        buf.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">"); buf.append("\n");
        buf.append("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\">"); buf.append("\n");

        buf.append("<head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"); buf.append("\n");

        buf.append("<body onload=\"document.forms[0].submit()\">"); buf.append("\n");

        // Display no javascript text.
        buf.append("<noscript>"); buf.append("\n");
        buf.append("<p>"); buf.append("\n");
        buf.append("<strong>Note:</strong> Your browser does not support JavaScript.  Press the Continue button once to proceed."); buf.append("\n");
        buf.append("</p>"); buf.append("\n");
        buf.append("</noscript>"); buf.append("\n");

        // The main form.
        buf.append("<form action=\"");
        // The URL and the RelayState are caller text placed inside double-quoted attributes, so
        // both are escaped.
        buf.append(escapeAttribute(url));
        buf.append("\" method=\"post\">"); buf.append("\n");
        buf.append("<div>"); buf.append("\n");

        // State.
        if (state != null)
        {
            // The RelayState input is left out entirely when state is null, so the page parsers
            // then store no RelayState key.
            buf.append("<input type=\"hidden\" name=\"RelayState\" value=\"");
            buf.append(escapeAttribute(state));
            buf.append("\"/>"); buf.append("\n");
        }

        // Content.
        buf.append("<input type=\"hidden\" name=\"");
        // The name is one of the two message constants and the content is Base64 from encode, so
        // neither is escaped.
        buf.append(name);
        buf.append("\" value=\"");
        buf.append(content);
        buf.append("\"/>"); buf.append("\n");

        buf.append("</div>"); buf.append("\n");

        // Display no javascript button.
        buf.append("<noscript>"); buf.append("\n");
        buf.append("<div>"); buf.append("\n");
        buf.append("<input type=\"submit\" value=\"Continue\"/>"); buf.append("\n");
        buf.append("</div>"); buf.append("\n");
        buf.append("</noscript>"); buf.append("\n");

        buf.append("</form>"); buf.append("\n");
        buf.append("</body>"); buf.append("\n");
        buf.append("</html>"); buf.append("\n");

        return buf.toString();
    }

    /**
     * Escape a value for use inside a double quoted HTML attribute.
     * @param value Value; may be null.
     * @return Escaped value, or null if the value is null.
     */
    private static String escapeAttribute(String value)
    {
        if (value == null)
        {
            return null;
        }

        // The & is replaced first so that the entities added by the later steps are not escaped
        // again: '"' becomes &quot;, not &amp;quot;.
        return value.replace("&", "&amp;")
                    .replace("\"", "&quot;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;");
    }

    /**
     * Undo escapeAttribute on a value read from a double quoted HTML attribute.
     * @param value Value.
     * @return Unescaped value.
     */
    private static String unescapeAttribute(String value)
    {
        // The &amp; entity is undone last so that escaped entity text comes back intact. "&lt;"
        // was escaped to "&amp;lt;", the first three steps leave that alone, and the last one
        // yields "&lt;" again rather than "<".
        return value.replace("&quot;", "\"")
                    .replace("&lt;", "<")
                    .replace("&gt;", ">")
                    .replace("&amp;", "&");
    }
}
