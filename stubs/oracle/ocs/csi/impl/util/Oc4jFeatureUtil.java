// Stand-in for oracle.ocs.csi.impl.util.Oc4jFeatureUtil (the collaboration server's API): container features; the request's Subject is kept per thread.
package oracle.ocs.csi.impl.util;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServletRequest;

public class Oc4jFeatureUtil
{
  // Subject of the request served by this thread
  private static final ThreadLocal<Subject> s_subject = new ThreadLocal<Subject>();

  private static final J2eeSecurityManager s_securityManager = new J2eeSecurityManager();
  private static final X509CallbackFeature s_x509Feature = new X509CallbackFeature();
  private static final IdentityCallbackFeature s_identityFeature = new IdentityCallbackFeature();

  public static class J2eeSecurityManager
  {
    public Subject getSubject()
    {
      return s_subject.get();
    }

    // Keeps the Subject for the rest of the request on this thread
    public void runAs(Subject subject, HttpServletRequest req)
    {
      s_subject.set(subject);
    }
  }

  // No X509 callback exists in this container
  public static class X509CallbackFeature
  {
    public boolean isInstanceofX509Callback(Callback cb)
    {
      return false;
    }

    public String getX509cbClassName()
    {
      return null;
    }
  }

  // No identity callback exists in this container
  public static class IdentityCallbackFeature
  {
    public boolean isInstanceofIdentityCallback(Callback cb)
    {
      return false;
    }

    public void setAuthenticationType(Callback cb, String type)
    {
    }

    public void setIdentityAsserted(Callback cb, boolean asserted)
    {
    }

    public void setIdentity(Callback cb, String identity)
    {
    }
  }

  // Forgets the thread's Subject at the start and end of every request, so a
  // pooled thread never hands one user's Subject to the next request
  // (registered in src/main/webapp/WEB-INF/web.xml)
  public static class RequestListener implements ServletRequestListener
  {
    public void requestInitialized(ServletRequestEvent sre)
    {
      s_subject.remove();
    }

    public void requestDestroyed(ServletRequestEvent sre)
    {
      s_subject.remove();
    }
  }

  public static J2eeSecurityManager getJ2eeSecurityManager()
  {
    return s_securityManager;
  }

  public static X509CallbackFeature getX509CallbackFeature()
  {
    return s_x509Feature;
  }

  public static IdentityCallbackFeature getIdenttityCallbackFeature()
  {
    return s_identityFeature;
  }
}
