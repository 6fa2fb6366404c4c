/*
 * Drives the authentication handlers from a console, standing in for the server that would host
 * them. main picks a mode from the first argument, builds a handler with create, and relays the
 * handler's challenges to standard output and the client's answers from standard input through
 * readLine until the handler hands back a token, which print shows. The utility modes (list,
 * encode, lookup, device) call a framework helper once and return without a handler. TIMED wraps
 * another mode: it starts a root timer, calls main again with the remaining arguments, then prints
 * the timer tree depth first. Every interactive mode reads from the one shared reader, so each
 * line the client types is consumed in order by whichever exchange asks next.
 */
package oracle.ocs.csi.authentication.example;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import oracle.csi.AuthenticationToken;
import oracle.csi.ClientInfo;
import oracle.ocs.cspi.Password;
import oracle.ocs.cspi.Pin;
import oracle.ocs.csi.authentication.AuthenticationHandlerFactory;
import oracle.ocs.csi.authentication.framework.BaseAuthenticationHandler;
import oracle.ocs.csi.authentication.framework.HTTPAuthenticationHandler;
import oracle.ocs.csi.authentication.framework.PasswordAuthenticationHandler;
import oracle.ocs.csi.authentication.framework.PinAuthenticationHandler;
import oracle.ocs.csi.authentication.framework.SAMLAuthenticationHandler;
import oracle.ocs.csi.authentication.framework.SASLAuthenticationHandler;
import oracle.ocs.csi.authentication.framework.SyncMLAuthenticationHandler;
import oracle.ocs.csi.authentication.framework.protocol.HTTPMechanism;
import oracle.ocs.csi.authentication.framework.protocol.ProtocolAuthentication;
import oracle.ocs.csi.authentication.framework.protocol.SASLMechanism;
import oracle.ocs.csi.authentication.framework.protocol.SupportedMechanism;
import oracle.ocs.csi.authentication.framework.protocol.SyncMLAuthType;
import oracle.ocs.csi.authentication.framework.stateless.HTTPStatelessAuthenticationHandler;
import oracle.ocs.csi.authentication.framework.stateless.StatelessAuthenticationHandler;
import oracle.ocs.csi.authentication.handlers.impl.password.PinAuthenticationUtils;
import oracle.ocs.csi.authentication.handlers.impl.password.PwdAuthenticationUtils;
import oracle.ocs.csi.authentication.handlers.impl.saml.HttpPostBindingUtils;
import oracle.ocs.csi.authentication.handlers.impl.saml.IdPCfgFactory;
import oracle.ocs.csi.authentication.handlers.impl.saml.IdPCore;
import oracle.ocs.csi.authentication.handlers.impl.saml.IdentityProviderCfg;
import oracle.ocs.csi.authentication.handlers.impl.saml.SAMLProviderDesc;
import oracle.ocs.csi.authentication.handlers.impl.saml.SPCore;
import oracle.ocs.csi.authentication.utils.AuthenticationTimer;
import oracle.ocs.csi.authentication.utils.CipherKeyUtils;
import oracle.ocs.csi.authentication.utils.OcsCredentialEncoder;

/**
 * Plays the collaboration server's part: creates the handlers through
 * AuthenticationHandlerFactory, pushes what a client sends (from the command
 * line or standard input), prints what the handler sends back and, at the end,
 * the authentication token. See the README for the modes.
 */
public class AuthExample
{
    /**
     * One reader serves the whole run. A BufferedReader may read ahead past the current line, so a
     * second reader made over System.in could miss input the first had already buffered; this
     * matters when a SASL exchange reads several lines.
     */
    private static final BufferedReader s_in = new BufferedReader(new InputStreamReader(System.in));

    public static void main(String[] args) throws Exception
    {
        // With no arguments the empty mode falls to the default branch, which prints the usage and
        // exits with status 2.
        String mode = args.length > 0 ? args[0] : "";
        switch (mode)
        {
        case "list":
            // A protocol name must match a ProtocolAuthentication constant exactly, or valueOf
            // throws IllegalArgumentException; without one, the mechanisms of every protocol are
            // listed.
            for (SupportedMechanism m : args.length > 1
                     ? AuthenticationHandlerFactory.enumSupportedMechanisms(ProtocolAuthentication.valueOf(args[1]))
                     : AuthenticationHandlerFactory.enumSupportedMechanisms())
                System.out.println(m.getProtocol() + " " + m.getMechanism());
            return;
        case "encode":
            // The password (third argument) is passed first and the principal (second argument)
            // second, the same order the database test uses when it stores credentials.
            String key = new OcsCredentialEncoder().getKeyDigestString(args[2], args[1]);
            // A null result is reported as a cipher key problem: the message names the key setting
            // and the run exits with status 1.
            if (key == null)
            {
                System.err.println("Unable to encode the credential: is " + CipherKeyUtils.SYSTEM_PROP_CIPHER_KEY + " set to an AES key?");
                System.exit(1);
            }
            System.out.println(key);
            return;
        case "lookup":
            // Resolves an alias against the first entry of the configured JAAS data; an unknown
            // alias throws InvalidCredentialException, as the database test checks.
            System.out.println(PwdAuthenticationUtils.lookup(args[1],
                PwdAuthenticationUtils.getConfigData(PwdAuthenticationUtils.JAAS_CONFIG_NAME)[0]));
            return;
        case "device":
            // Maps a registered device number to its owning principal; an unregistered number
            // throws InvalidCredentialException.
            System.out.println(PinAuthenticationUtils.transform(args[1]));
            return;
        case "TIMED":
            // initTimer receives this class's name and the inner mode's name. popTimer removes the
            // timer again after the inner call, and print then walks it and its children.
            AuthenticationTimer root = AuthenticationTimer.initTimer(AuthExample.class.getName(), args[1]);
            root.setStartTime(System.currentTimeMillis());
            // The inner mode runs through main again with the first argument dropped, e.g. TIMED
            // PASSWORD u p runs PASSWORD u p. If that mode calls System.exit, the timer is never
            // printed.
            main(Arrays.copyOfRange(args, 1, args.length));
            root.setEndTime(System.currentTimeMillis());
            AuthenticationTimer.popTimer();
            print(root, "");
            return;
        case "PASSWORD":
            // The factory returns the base type; the cast holds only because PASSWORD is the
            // protocol requested.
            PasswordAuthenticationHandler pwd = (PasswordAuthenticationHandler) create(ProtocolAuthentication.PASSWORD);
            // Surrogate authentication is switched on for the PASSWORD, SASL and HTTP modes but
            // not for PIN, SYNCML or SAML.
            pwd.setSurrogateAuth(true);
            // One push carries both the user name and the password; no challenge is exchanged
            // before the token is read.
            pwd.pushData(args[1], new Password(args[2].toCharArray()));
            print(pwd.getAuthenticationToken());
            return;
        case "PIN":
            // Each character becomes one digit, e.g. "1234" gives {1, 2, 3, 4}. Character.digit
            // returns -1 for any character that is not a decimal digit, and that value is passed
            // on as is.
            int[] digits = new int[args[2].length()];
            for (int i = 0; i < digits.length; i++)
                digits[i] = Character.digit(args[2].charAt(i), 10);
            PinAuthenticationHandler pin = (PinAuthenticationHandler) create(ProtocolAuthentication.PIN);
            pin.pushData(args[1], new Pin(digits));
            print(pin.getAuthenticationToken());
            return;
        case "SASL":
            // SASLMechanism.valueOf needs the constant name, so CRAM_MD5 and DIGEST_MD5 take
            // underscores where the mechanism names have hyphens.
            sasl(SASLMechanism.valueOf(args[1]));
            return;
        case "HTTP":
            http(HTTPMechanism.valueOf(args[1]), args[2], args[3]);
            return;
        case "HTTP-STATELESS":
            httpStateless(HTTPMechanism.valueOf(args[1]), args[2], args[3]);
            return;
        case "SYNCML":
            // The nonce argument is optional; without it, the handler's own nonce is printed for
            // the device to use.
            syncml(SyncMLAuthType.valueOf(args[1]), args[2], args.length > 3 ? args[3] : null);
            return;
        case "SAML":
            saml(args[1], args[2], args[3]);
            return;
        default:
            System.err.println("usage: AuthExample list [PROTOCOL] | encode <principal> <password>"
                               + " | lookup <alias> | device <number> | TIMED <mode> <args...>"
                               + " | PASSWORD <user> <password> | PIN <device> <digits>"
                               + " | SASL <PLAIN|CRAM_MD5|DIGEST_MD5> | HTTP <BASIC|DIGEST> <method> <uri>"
                               + " | HTTP-STATELESS <BASIC|DIGEST> <method> <uri>"
                               + " | SYNCML <PLAIN|MD5_V10|MD5_V11> <user> [nonce]"
                               + " | SAML <spId> <idpId> <subject>");
            System.exit(2);
        }
    }

    /**
     * Every stateful mode gets its handler here. It is tagged with a loopback client address and
     * this program's name, and the protocol name fills the last ClientInfo field.
     */
    private static BaseAuthenticationHandler create(ProtocolAuthentication protocol)
    {
        BaseAuthenticationHandler handler = AuthenticationHandlerFactory.getAuthenticationHandler(protocol);
        handler.setClientInfo(new ClientInfo("127.0.0.1", "AuthExample", protocol.toString()));
        return handler;
    }

    /* Relays as a mail or chat server: each response goes out as one Base64 line, each line read comes in Base64. */
    private static void sasl(SASLMechanism mechanism) throws Exception
    {
        SASLAuthenticationHandler h = (SASLAuthenticationHandler) create(ProtocolAuthentication.SASL);
        h.setMechanism(mechanism);
        h.setSurrogateAuth(true);
        // The handler decides whose turn it is. When it has data queued the server speaks,
        // otherwise it waits for the client, so the loop alternates without knowing how many steps
        // the mechanism takes.
        while (!h.isDone())
        {
            if (h.isClientDataAvailable())
                System.out.println(Base64.getEncoder().encodeToString(h.getResponseData()));
            else
                h.pushData(Base64.getDecoder().decode(readLine()));
        }
        // A mechanism may leave one last server message after isDone turns true, which the loop
        // would not print; it is sent here, before the token.
        if (h.isClientDataAvailable())
            System.out.println(Base64.getEncoder().encodeToString(h.getResponseData()));
        print(h.getAuthenticationToken());
    }

    /* Plays a web server: WWW-Authenticate out, the Authorization value (without its scheme word) in. */
    private static void http(HTTPMechanism mechanism, String method, String uri) throws Exception
    {
        HTTPAuthenticationHandler h = (HTTPAuthenticationHandler) create(ProtocolAuthentication.HTTP);
        h.setMechanism(mechanism);
        h.setSurrogateAuth(true);
        // Checked first because a mechanism may have no challenge to send; the stateless Basic
        // test shows a null response at this point. The scheme word printed is the enum constant's
        // name.
        if (h.isClientDataAvailable())
            System.out.println("WWW-Authenticate: " + mechanism + " " + h.getResponseData());
        // The request method and URI go in with the answer so the Digest check can rebuild the
        // request digest. An answer made for another URI fails, as the HTTP tests show.
        h.pushData(readLine(), method, uri);
        // After a successful Digest exchange this holds the rspauth value the client can check.
        if (h.isClientDataAvailable())
            System.out.println("Authentication-Info: " + h.getResponseData());
        print(h.getAuthenticationToken());
    }

    /* The same, one call of next per request; the digest handler waits in the code's cache between them. */
    private static void httpStateless(HTTPMechanism mechanism, String method, String uri) throws Exception
    {
        // The stateless handler keeps no exchange in itself. The same cfg goes into both next
        // calls, and the state each call returns carries the response and the token.
        StatelessAuthenticationHandler h = AuthenticationHandlerFactory.getStatelessAuthenticationHandler(ProtocolAuthentication.HTTP);
        HTTPStatelessAuthenticationHandler.Config cfg = (HTTPStatelessAuthenticationHandler.Config) h.newConfigInstance();
        cfg.setMechanism(mechanism);
        // A null data asks only for the first step, whose state holds the challenge, if there is
        // one.
        HTTPStatelessAuthenticationHandler.State state = (HTTPStatelessAuthenticationHandler.State) h.next(cfg, null);
        if (state.getResponse() != null)
            System.out.println("WWW-Authenticate: " + mechanism + " " + state.getResponse());
        HTTPStatelessAuthenticationHandler.Data data = (HTTPStatelessAuthenticationHandler.Data) h.newDataInstance();
        data.setData(readLine(), method, uri);
        // The second call answers the challenge. Repeating it with the same data throws, as the
        // stateless test checks.
        state = (HTTPStatelessAuthenticationHandler.State) h.next(cfg, data);
        if (state.getResponse() != null)
            System.out.println("Authentication-Info: " + state.getResponse());
        print(state.getAuthenticationToken());
    }

    /* Plays a SyncML server: the nonce goes out (or the given one is used), the device's Base64 credential comes in. */
    private static void syncml(SyncMLAuthType type, String user, String nonce) throws Exception
    {
        SyncMLAuthenticationHandler h = (SyncMLAuthenticationHandler) create(ProtocolAuthentication.SYNCML);
        h.setAuthType(type);
        // A nonce given on the command line replaces the handler's own and nothing is printed, so
        // the device must already know it.
        if (nonce != null)
            h.setNonce(nonce);
        else if (h.isClientDataAvailable())
            System.out.println("Nonce: " + h.getResponseData());
        // The line is the device's Base64 credential; the user name is passed separately.
        h.pushData(readLine(), user);
        // Printed only if the handler has queued data after the check.
        if (h.isClientDataAvailable())
            System.out.println("NextNonce: " + h.getResponseData());
        print(h.getAuthenticationToken());
    }

    /* Plays the SP's server, the browser and the IdP of a SAML 2.0 Web SSO: the SP's form goes to the IdP, which answers
       for the subject; its form comes back to the SP as the POST body a browser would send. */
    private static void saml(String spId, String idpId, String subject) throws Exception
    {
        // The handler acts as the service provider named by spId; its first queued response is the
        // HTML form that carries the AuthnRequest.
        SAMLAuthenticationHandler h = (SAMLAuthenticationHandler) create(ProtocolAuthentication.SAML20);
        h.setId(spId);
        // With no form queued, the whole exchange is skipped and the token is printed in whatever
        // state the handler reached.
        String form = h.isClientDataAvailable() ? h.getResponseData() : null;
        if (form != null)
        {
            Map<String, String> request = new HashMap<String, String>();
            // getSamlRequest fills the map with the form's fields, which are read back under the
            // SAMLRequest and RelayState keys.
            HttpPostBindingUtils.getSamlRequest(form, request);
            String relayState = request.get(HttpPostBindingUtils.RELAY_STATE);
            System.out.println("SP form:  POST " + form.replaceFirst("(?s).*<form action=\"([^\"]*)\".*", "$1")
                               + " SAMLRequest=<AuthnRequest> RelayState=" + relayState);

            // The IdP is configured by its id and by a configuration location read from the system
            // property named like the parameter; the kind of configuration comes from another
            // property, with a default set in the code.
            Properties params = new Properties();
            params.put(SAMLProviderDesc.PARAM_PROVIDER_ID, idpId);
            params.put(SAMLProviderDesc.PARAM_PROVIDER_CFG_LOCATION, System.getProperty(SAMLProviderDesc.PARAM_PROVIDER_CFG_LOCATION));
            IdentityProviderCfg cfg = IdPCfgFactory.getIdPCfg(System.getProperty(SPCore.SYSTEM_PROP_DEFAULT_CFG_PROVIDER, "BEEHIVE"));
            cfg.init(params);
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            Map<String, String> out = new HashMap<String, String>();
            // Plays the IdP receiving the browser's POST. The request field's UTF-8 bytes are read
            // as the request body, the Response is written to the stream, and its destination URL
            // goes into out.
            new IdPCore(cfg).processWebBrowserSSO_Step5(subject, new ByteArrayInputStream(
                request.get(HttpPostBindingUtils.SAML_REQUEST).getBytes(StandardCharsets.UTF_8)), response, out);
            String destination = out.get(IdPCore.OUTPUT_RESPONSE_DESTINATION);
            // The Response is wrapped in the POST form a browser would receive, carrying the same
            // RelayState back.
            form = HttpPostBindingUtils.makeHttpPostResponse(response.toString("UTF-8"), destination, relayState);
            System.out.println("IdP form: POST " + destination + " SAMLResponse=<Response for " + subject + "> RelayState=" + relayState);

            Map<String, String> fields = new HashMap<String, String>();
            // Parsing that form again yields the field values as a browser would submit them.
            HttpPostBindingUtils.getSamlResponse(form, fields);
            // Both values are URL-encoded into an application/x-www-form-urlencoded body, the
            // shape of a browser's POST to the SP; the SAMLResponse value first goes through
            // HttpPostBindingUtils.encode.
            h.pushData(HttpPostBindingUtils.SAML_RESPONSE + "="
                       + URLEncoder.encode(HttpPostBindingUtils.encode(fields.get(HttpPostBindingUtils.SAML_RESPONSE)), "UTF-8")
                       + "&" + HttpPostBindingUtils.RELAY_STATE + "=" + URLEncoder.encode(fields.get(HttpPostBindingUtils.RELAY_STATE), "UTF-8"));
        }
        print(h.getAuthenticationToken());
    }

    /**
     * Reads one client line. End of input stops the mode with IllegalStateException rather than
     * pushing null. Surrounding whitespace is trimmed, so a pasted line with a trailing space or
     * carriage return still decodes.
     */
    private static String readLine() throws Exception
    {
        String line = s_in.readLine();
        if (line == null)
            throw new IllegalStateException("The client sent nothing.");
        return line.trim();
    }

    /**
     * Prints both identities, the authenticated flag and the state, e.g. ERROR_INVALID_CREDENTIALS
     * after a wrong password.
     */
    private static void print(AuthenticationToken token)
    {
        System.out.println("authid=" + token.getAuthId() + " authzid=" + token.getAuthzId()
                           + " authenticated=" + token.isAuthenticated() + " state=" + token.getState());
    }

    /* The call tree of the timers: class.method and elapsed time, children indented. */
    private static void print(AuthenticationTimer timer, String indent)
    {
        // Each level adds two spaces, so a child of the root is indented by two spaces and its own
        // children by four.
        System.out.println(indent + timer.getClassName() + "." + timer.getMethodName() + " " + timer.getDelta() + " ms");
        for (AuthenticationTimer child : timer.getChildren())
            print(child, indent + "  ");
    }
}
