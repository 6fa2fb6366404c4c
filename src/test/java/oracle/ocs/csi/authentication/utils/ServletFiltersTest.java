package oracle.ocs.csi.authentication.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.security.auth.Subject;
import javax.security.auth.x500.X500Principal;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.jaas.JAASLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.ocs.csi.impl.OcsJaasPrincipal;
import oracle.ocs.csi.impl.util.Oc4jFeatureUtil;
import oracle.ocs.csi.impl.util.OcsUserContextUtil;

/**
 * The filters of src/main/webapp/WEB-INF/web.xml in Jetty, with BASIC login through
 * JAASLoginService and the OcsLoginModule on the test store. A test-only servlet on /*
 * reports the session and the request's Subject. One worker thread serves every request,
 * as a busy server's pooled threads serve one user after another.
 */
class ServletFiltersTest
{
    private static Server s_server;
    private static String s_base;
    /**
     * The client has no cookie handler, so a session cookie is sent only when get adds m_cookie by
     * hand.
     */
    private static final HttpClient s_client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    /**
     * Holds the name=value part of the last Set-Cookie received; null sends no cookie.
     */
    private String m_cookie = null;

    // Reports what the filters left; ?renew=copy|clear first renews the session through HttpUtils
    public static class ObserverServlet extends HttpServlet
    {
        /**
         * Without renew, this method only reads: getSession(false) creates no session. With renew,
         * getSession() first makes sure there is an old session to record.
         */
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
        {
            StringBuilder sb = new StringBuilder();
            String renew = req.getParameter("renew");
            if (renew != null)
            {
                sb.append("old=").append(req.getSession().getId()).append('\n');
                if (renew.equals("copy"))
                {
                    // The test httpUtilsRenewsTheSession expects this form to give a new id that
                    // still carries the authenticated and uc attributes.
                    HttpUtils.getHttpSession(req, true);
                }
                else
                {
                    // The test expects this form to give a new id without those attributes.
                    HttpUtils.getHttpSession(req);
                }
            }
            HttpSession session = req.getSession(false);
            sb.append("session=").append(session == null ? null : session.getId()).append('\n');
            if (session != null)
            {
                Object uc = session.getAttribute("ORA_OCS_UC");
                // StringBuilder prints a null attribute as "null", which is why the tests compare
                // against the string "null".
                sb.append("authenticated=").append(session.getAttribute(AuthenticationFilter.BEEHIVE_AUTHENTICATED)).append('\n');
                sb.append("uc=").append(uc instanceof OcsJaasPrincipal ? ((OcsJaasPrincipal) uc).getName() : uc).append('\n');
            }
            Subject subject = OcsUserContextUtil.getSubject();
            if (subject != null)
            {
                // A TreeSet sorts the names so the output is stable, for example "[CN=server,
                // alice]".
                Set<String> names = new TreeSet<String>();
                subject.getPrincipals().forEach(p -> names.add(p.getName()));
                sb.append("subject=").append(names).append('\n');
                sb.append("readOnly=").append(subject.isReadOnly()).append('\n');
            }
            resp.getWriter().write(sb.toString());
        }
    }

    // Plays the server that hands the request a read-only Subject of its own
    public static class ServerSubjectFilter implements Filter
    {
        /**
         * Wraps a read-only Subject holding only CN=server and binds it to the request through
         * runAs before the web.xml filters run; the test expects the filters to end up with a
         * writable copy that also holds the user.
         */
        @Override
        public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException
        {
            Subject s = new Subject();
            s.getPrincipals().add(new X500Principal("CN=server"));
            s.setReadOnly();
            Oc4jFeatureUtil.getJ2eeSecurityManager().runAs(s, (HttpServletRequest) req);
            chain.doFilter(req, resp);
        }
    }

    @BeforeAll
    static void start() throws Exception
    {
        // Set before the login service is created, so JAAS logins read the test configuration
        // file.
        System.setProperty("java.security.auth.login.config", "example/conf/jaas-test.conf");
        // 3 threads: the acceptor, the selector and the one worker
        QueuedThreadPool pool = new QueuedThreadPool(3);
        // With no reserved threads, none of the three can be held back from serving.
        pool.setReservedThreads(0);
        s_server = new Server(pool);
        // One acceptor and one selector, which leaves a single worker for all requests.
        ServerConnector connector = new ServerConnector(s_server, 1, 1);
        s_server.addConnector(connector);
        // The realm name and login module name have to match an entry in jaas-test.conf.
        JAASLoginService login = new JAASLoginService("beehive");
        login.setLoginModuleName("beehive-auth-framework-password");
        s_server.addBean(login);
        // Serves the real webapp directory at the root, so its web.xml filters apply to every
        // request below.
        WebAppContext app = new WebAppContext("src/main/webapp", "/");
        // added before the web.xml filters are read, so it runs ahead of them
        app.addFilter(ServerSubjectFilter.class, "/secure/ro/*", EnumSet.of(DispatcherType.REQUEST));
        app.addServlet(ObserverServlet.class, "/*");
        s_server.setHandler(app);
        s_server.start();
        // No port is set on the connector, so the actual port is only known after start.
        s_base = "http://localhost:" + connector.getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception
    {
        s_server.stop();
    }

    // GET as user:password (or nobody) in this test's session; the lines of the answer plus "status"
    private Map<String, String> get(String path, String credentials) throws Exception
    {
        HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(s_base + path));
        if (credentials != null)
        {
            // For example, "alice:secret1" is sent as "Basic YWxpY2U6c2VjcmV0MQ==".
            rb.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        if (m_cookie != null)
        {
            rb.header("Cookie", m_cookie);
        }
        HttpResponse<String> r = s_client.send(rb.build(), HttpResponse.BodyHandlers.ofString());
        Map<String, String> result = new HashMap<String, String>();
        // If several cookies arrive, the last one wins. Only the part before the first ';' is
        // kept, dropping attributes such as Path, and "setCookie" records that a cookie was sent.
        for (String c : r.headers().allValues("Set-Cookie"))
        {
            m_cookie = c.split(";")[0];
            result.put("setCookie", c);
        }
        result.put("status", String.valueOf(r.statusCode()));
        // Only a 200 response has a body to parse, so a 401 result holds just status and possibly
        // setCookie.
        if (r.statusCode() == 200)
        {
            for (String line : r.body().split("\n"))
            {
                // Splits at the first '=', so "subject=[alice]" gives key subject and value
                // "[alice]". Every line the servlet writes contains '='.
                result.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
            }
        }
        return result;
    }

    @Test
    void sessionAndSubjectOfTheLoggedInUser() throws Exception
    {
        Map<String, String> first = get("/secure/a", "alice:secret1");
        assertEquals("200", first.get("status"));
        assertEquals("alice", first.get("authenticated"));
        assertEquals("alice", first.get("uc"));
        assertEquals("[alice]", first.get("subject"));

        // The second request carries the cookie from the first and must see the same user on the
        // session and the Subject.
        Map<String, String> second = get("/secure/a", "alice:secret1");
        assertEquals("alice", second.get("authenticated"));
        assertEquals("[alice]", second.get("subject"));

        m_cookie = null;                                // a client that keeps no cookies
        // Without a cookie, the BASIC header alone logs the user in again.
        assertEquals("[alice]", get("/secure/a", "alice:secret1").get("subject"));
    }

    @Test
    void anotherUserOrNobodyGetsANewSession() throws Exception
    {
        get("/secure/a", "alice:secret1");
        // The second call leaves m_cookie set to alice's session, which is saved for the last
        // check.
        Map<String, String> alice = get("/secure/a", "alice:secret1");
        String aliceCookie = m_cookie;

        // Bob logs in while presenting alice's cookie, and the filters must give him a different
        // session.
        Map<String, String> bob = get("/secure/a", "bob:secret2");
        assertEquals("bob", bob.get("authenticated"));
        assertEquals("bob", bob.get("uc"));
        assertNotEquals(alice.get("session"), bob.get("session"));

        // No credentials: the session must differ from bob's, and the Subject, though present, is
        // empty.
        Map<String, String> nobody = get("/public", null);
        assertNotEquals(bob.get("session"), nobody.get("session"));
        assertEquals("null", nobody.get("authenticated"));
        assertEquals("[]", nobody.get("subject"));      // nothing of bob's or alice's left on the thread

        m_cookie = aliceCookie;                         // alice's old session is gone
        // The servlet uses getSession(false), so "null" here shows that alice's session no longer
        // exists, not merely that none was created.
        assertEquals("null", get("/public", null).get("session"));
    }

    @Test
    void wrongPasswordOrUnknownUserIsRefused() throws Exception
    {
        // Covers a known user with the wrong password and an unknown user; the extra assertion
        // argument names the failing case.
        for (String credentials : new String[] { "alice:secret2", "mallory:secret1" })
        {
            Map<String, String> r = get("/secure/a", credentials);
            assertEquals("401", r.get("status"), credentials);
            // A refused login must not leave a session behind.
            assertFalse(r.containsKey("setCookie"), credentials);
        }
    }

    @Test
    void readOnlyServerSubjectIsReplacedByAWritableCopy() throws Exception
    {
        get("/secure/a", "alice:secret1");
        // Only this path passes through ServerSubjectFilter, so the Subject must hold both the
        // server principal and alice.
        Map<String, String> r = get("/secure/ro/a", "alice:secret1");
        assertEquals("200", r.get("status"));
        assertEquals("[CN=server, alice]", r.get("subject"));
        assertEquals("false", r.get("readOnly"));
    }

    @Test
    void httpUtilsRenewsTheSession() throws Exception
    {
        get("/secure/a", "alice:secret1");
        Map<String, String> copied = get("/secure/a?renew=copy", "alice:secret1");
        assertNotEquals(copied.get("old"), copied.get("session"));
        assertEquals("alice", copied.get("authenticated"));
        assertEquals("alice", copied.get("uc"));

        Map<String, String> cleared = get("/secure/a?renew=clear", "alice:secret1");
        assertNotEquals(cleared.get("old"), cleared.get("session"));
        // The cookie of the renewed session was sent back, so the clear renewal starts from the
        // session id that copy produced.
        assertEquals(copied.get("session"), cleared.get("old"));
        assertEquals("null", cleared.get("authenticated"));
        assertEquals("null", cleared.get("uc"));
    }
}
