package oracle.ocs.csi.authentication.utils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class HttpUtils
{
  // Holds a copied session attribute
  private static class SessionAttribute
  {
    // XTOR
    public SessionAttribute(String name, Object obj)
    {
      m_name = name;
      m_obj = obj;
    }

    // Accessor
    public String getName()
    {
      return m_name;
    }

    // Accessor
    public Object getObj()
    {
      return m_obj;
    }

    private String m_name = null;
    private Object m_obj = null;
  }

  // Obtain the HTTP Session object.  If there is one, invalidate and copy
  // the attributes if specified.  Again create the session now.
  public static HttpSession getHttpSession(HttpServletRequest req, boolean copy)
  {
    // Validate the param
    if (req == null)
    {
      return null;
    }

    HttpSession session = req.getSession(false);
    List<SessionAttribute> content = null;
    if (copy)
    {
      content = new ArrayList<SessionAttribute>(32);
    }
    if (session != null)
    {
      // Cache the session content
      if (copy)
      {
        Enumeration names = session.getAttributeNames();
        while (names.hasMoreElements())
        {
          String name = (String)names.nextElement();
          Object obj = session.getAttribute(name);
          content.add(new SessionAttribute(name, obj));
        }
      }

      // Invalidate
      session.invalidate();
    }

    // Create a new session
    session = req.getSession();

    // Check if need to restore the session
    if (copy)
    {
      for (SessionAttribute attr : content)
      {
        session.setAttribute(attr.getName(), attr.getObj());
      }
    }

    return session;
  }

  // Obtain the HTTP Session object.  If there is one, invalidate
  // and create a new one.
  public static HttpSession getHttpSession(HttpServletRequest req)
  {
    return getHttpSession(req, false);
  }
}
