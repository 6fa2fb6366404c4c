/*
 * Holds one named set of trust store and key store settings, with locations, types, algorithms and
 * char[] passwords. A static map, guarded by synchronizing on itself, registers configs by name
 * through setCfg, getCfg and removeCfg. A per-thread stack of names lets a caller push a name
 * before OcsSslSocketFactory builds a factory on the same thread, because that factory's init
 * peeks the top name and looks it up here. The config should therefore be registered before the
 * socket factory is created, and the name should be popped or the stack cleared afterwards. By
 * default, passwords are copied when set and cloned again on every get.
 */
package oracle.ocs.csi.authentication.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import oracle.ocs.csi.authentication.handlers.impl.utils.Utilities;

public class OcsSslConfig
{
  // Constructor
  public OcsSslConfig(String name)
  {
    // The name is fixed at construction and has no setter, because it is the key under which
    // setCfg stores the object.
    m_name = name;
  }

  // Destruct the OCS SSL Configuration object
  public void destroy()
  {
    m_trustStore = null;
    m_trustStoreType = null;
    // Each password array is passed to Utilities.destroyChars before the reference is dropped. An
    // array stored with copy=false is the caller's own array, so it is handed over here as well.
    Utilities.destroyChars(m_trustStorePwd);
    m_trustStorePwd = null;
    m_trustStoreAlg = null;
    
    m_keyStore = null;
    m_keyStoreType = null;
    Utilities.destroyChars(m_keyStorePwd);
    m_keyStorePwd = null;
    m_keyStoreAlg = null;
  }

  // Accessor
  public String getTrustStore()
  {
    return m_trustStore;
  }

  // Accessor
  public void setTrustStore(String store)
  {
    m_trustStore = store;
  }

  // Accessor
  public String getTrustStoreType()
  {
    return m_trustStoreType;
  }

  // Accessor
  public void setTrustStoreType(String storeType)
  {
    m_trustStoreType = storeType;
  }

  // Accessor
  public char[] getTrustStorePwd()
  {
    if (m_trustStorePwd != null)
    {
      // Returns a fresh clone, so the caller owns the copy it receives and cannot change the
      // stored password through it.
      return m_trustStorePwd.clone();
    }
    return null;
  }

  // Accessor
  public void setTrustStorePwd(char[] storePwd)
  {
    setTrustStorePwd(storePwd, true);
  }

  // Accessor
  public void setTrustStorePwd(char[] storePwd, boolean copy)
  {
    if (copy)
    {
      if (storePwd != null)
      {
        m_trustStorePwd = storePwd.clone();
      }
      else
      {
        m_trustStorePwd = null;
      }
    }
    else
    {
      // With copy=false the caller's array is kept by reference, so later changes to that array,
      // or a call to destroy, affect both holders.
      m_trustStorePwd = storePwd;
    }
  }

  // Accessor
  public String getTrustStoreAlg()
  {
    return m_trustStoreAlg;
  }

  // Accessor
  public void setTrustStoreAlg(String storeAlg)
  {
    m_trustStoreAlg = storeAlg;
  }

  // Accessor
  public String getKeyStore()
  {
    return m_keyStore;
  }

  // Accessor
  public void setKeyStore(String store)
  {
    m_keyStore = store;
  }

  // Accessor
  public String getKeyStoreType()
  {
    return m_keyStoreType;
  }

  // Accessor
  public void setKeyStoreType(String storeType)
  {
    m_keyStoreType = storeType;
  }

  // Accessor
  public char[] getKeyStorePwd()
  {
    if (m_keyStorePwd != null)
    {
      return m_keyStorePwd.clone();
    }
    return null;
  }

  // Accessor
  public void setKeyStorePwd(char[] storePwd)
  {
    // Delegates with copy=true, so the stored password is independent of the caller's array.
    setKeyStorePwd(storePwd, true);
  }

  // Accessor
  public void setKeyStorePwd(char[] storePwd, boolean copy)
  {
    if (copy)
    {
      if (storePwd != null)
      {
        m_keyStorePwd = storePwd.clone();
      }
      else
      {
        m_keyStorePwd = null;
      }
    }
    else
    {
      // Shares the caller's array, as in setTrustStorePwd when copy is false.
      m_keyStorePwd = storePwd;
    }
  }

  // Accessor
  public String getKeyStoreAlg()
  {
    return m_keyStoreAlg;
  }

  // Accessor
  public void setKeyStoreAlg(String storeAlg)
  {
    m_keyStoreAlg = storeAlg;
  }

  // Accessor
  public String getName()
  {
    return m_name;
  }

  // Object
  public String toString()
  {
    StringBuilder buffer = new StringBuilder(512);
    buffer.append("OcsSslConfig [TrustStore [");
    buffer.append(getTrustStore());
    buffer.append("], TrustStoreType [");
    buffer.append(getTrustStoreType());
    buffer.append("], TrustStorePwd [");
    // Passwords are masked as ***** or printed as null. Each getter call here builds a throwaway
    // clone.
    buffer.append((getTrustStorePwd() == null) ? "null" : "*****");
    buffer.append("], TrustStoreAlg [");
    buffer.append(getTrustStoreAlg());
    buffer.append("], KeyStore [");
    buffer.append(getKeyStore());
    buffer.append("], KeyStoreType [");
    buffer.append(getKeyStoreType());
    buffer.append("], KeyStorePwd [");
    buffer.append((getKeyStorePwd() == null) ? "null" : "*****");
    buffer.append("], KeyStoreAlg [");
    buffer.append(getKeyStoreAlg());
    buffer.append("]]");
    return buffer.toString();
  }

  // Obtain the SSL Configuration objects
  public static OcsSslConfig getCfg(String name)
  {
    OcsSslConfig config;
    // The HashMap is not thread-safe on its own, so every read and write of s_map synchronizes on
    // the map.
    synchronized (s_map)
    {
      config = s_map.get(name);
    }
    return config;
  }

  // Set the SSL Configuration object
  public static void setCfg(OcsSslConfig cfg)
  {
    synchronized (s_map)
    {
      // A config with the same name replaces the old entry. The replaced object is not passed to
      // destroy, unlike in removeCfg.
      s_map.put(cfg.getName(), cfg);
    }
  }

  // Remove the SSL Configuration object
  public static void removeCfg(String name)
  {
    synchronized (s_map)
    {
      OcsSslConfig cfg = s_map.remove(name);
      if (cfg != null)
      {
        // The removed object is destroyed, so any code still holding a reference to it afterwards
        // sees null fields.
        cfg.destroy();
      }
    }
  }

  // Push the SSL Configuration object identified by the argumented name
  // onto the stack
  public static void pushCfgName(String name)
  {
    // The name is not checked against s_map. A name that is not registered makes getCfg return
    // null later, and OcsSslSocketFactory then falls back to system properties.
    s_stack.get().push(name);
  }

  // Peek the top SSL Configuration from the stack
  public static String peekCfgName()
  {
    // Returns null for an empty stack, where calling Stack.peek directly would throw
    // EmptyStackException.
    if (!s_stack.get().empty())
    {
      return s_stack.get().peek();
    }
    return null;
  }

  // Pop the top SSL Configuration from the stack
  public static String popCfgName()
  {
    // As with peek, an empty stack yields null instead of an exception, so unbalanced pops are
    // harmless.
    if (!s_stack.get().empty())
    {
      return s_stack.get().pop();
    }
    return null;
  }

  // Clear the cfg name stack
  public static void clearCfgNameStack()
  {
    s_stack.get().clear();
  }

  private static Map<String, OcsSslConfig> s_map = new HashMap<String, OcsSslConfig>(16);
  /**
   * Each thread lazily gets its own stack on its first get, so names pushed on one thread are
   * never seen by another.
   */
  private static ThreadLocal<Stack<String>> s_stack = new ThreadLocal<Stack<String>>()
  {
    protected synchronized Stack<String> initialValue()
    {
      return new Stack<String>();
    }
  };

  private String m_name = null;
  private String m_trustStore = null;
  private String m_trustStoreType = null;
  private char[] m_trustStorePwd = null;
  private String m_trustStoreAlg = null;
  private String m_keyStore = null;
  private String m_keyStoreType = null;
  private char[] m_keyStorePwd = null;
  private String m_keyStoreAlg = null;
}
