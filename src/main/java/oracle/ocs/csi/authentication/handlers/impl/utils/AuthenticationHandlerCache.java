package oracle.ocs.csi.authentication.handlers.impl.utils;

import java.util.HashMap;
import java.util.Map;

import oracle.ocs.csi.authentication.framework.BaseAuthenticationHandler;

public class AuthenticationHandlerCache {
    private static AuthenticationHandlerCache s_cache = null;

    private static class Entry {

        private String m_idx = null;
        private BaseAuthenticationHandler m_handler = null;
        private long m_expiration;
        private boolean m_valid;

        public Entry(String idx, BaseAuthenticationHandler handler, long duration) {
            m_idx = idx;
            m_handler = handler;
            m_expiration = System.currentTimeMillis() + duration;
            m_valid = true;
        }

        public String getIdx() {
            synchronized (this) {
                return m_idx;
            }
        }

        public BaseAuthenticationHandler getHandler() {
            synchronized (this) {
                return m_handler;
            }
        }

        public void setHandler(BaseAuthenticationHandler handler) {
            synchronized (this) {
                m_handler = handler;
            }
        }

        public long getExpiration() {
            synchronized (this) {
                return m_expiration;
            }
        }

        public void setExpiration(long expiration) {
            synchronized (this) {
                m_expiration = expiration;
            }
        }

        public void renewExpiration(long duration) {
            synchronized (this) {
                m_expiration = System.currentTimeMillis() + duration;
            }
        }

        public boolean isValid() {
            synchronized (this) {
                return m_valid;
            }
        }

        public void invalidate() {
            synchronized (this) {
                m_valid = false;
            }
        }

    } 
	
    // Initial capacity of the map and initial size above which cleanup runs.
    private static int INIT_THRESHOLD = 64;
	
    // Specifies the default time to live of a cached AuthenticationHandler.
    // 2 minutes.
    private static int DEFAULT_ENTRY_DURATION = 2 * 60 * 1000;
	
    // The map of AuthenticationHandlers keyed by cachedIdx.
    private Map<String, Entry> m_map = new HashMap<String, Entry>(INIT_THRESHOLD);
	
    private int m_threshold = INIT_THRESHOLD;

    private AuthenticationHandlerCache() throws Exception {
    }

    
    /**
     * Adds an BaseAuthenticationHandler to the cache with a specified id.
     * <p>
     * {@link AuthenticationHandlerCache#DEFAULT_ENTRY_DURATION} - Entry duration, default 2 minutes
     *
     * @param idx The cachedIdx of the BaseAuthenticationHandler which is
     *            the key of cached BaseAuthenticationHandler.
     * @param handler The BaseAuthenticationHandler object that needs to be cache.
     *
     * @throws Exception
     **/
    public void put (String idx, BaseAuthenticationHandler handler) throws Exception {
        cleanup();
		
        synchronized (m_map) {
            Entry entry = m_map.get(idx);
            if (entry != null && entry.isValid())
            {
                entry.setHandler(handler);
                entry.renewExpiration(DEFAULT_ENTRY_DURATION);
            }
            else
            {
                entry = new Entry(idx, handler, DEFAULT_ENTRY_DURATION);
                m_map.put(entry.getIdx(), entry);
            }
        }
    }
	
    /**
     * Returns an BaseAuthenticationHandler from the cache with a specified id.
     *
     * @param  idx The cachedIdx of the BaseAuthenticationHandler which is
     *             the key of cached BaseAuthenticationHandler.
     *
     * @return The BaseAuthenticationHandler with specified id, or null if none is valid.
     *
     * @throws Exception
     **/
    public BaseAuthenticationHandler get (String idx) throws Exception {
        cleanup();
		
        Entry entry = null;
        synchronized (m_map) {
            entry = m_map.get(idx);
        }
        if (entry != null && entry.isValid() && System.currentTimeMillis() <= entry.getExpiration())
        {
            return entry.getHandler();
        }
        return null;
    }

    /**
     * Invalidate an<code>BaseAuthenticationHandler</code> that is cached with a specified id.
     *
     * @param idx The cachedIdx of the BaseAuthenticationHandler which is
     *            the key of cached BaseAuthenticationHandler.
     *
     * @throws Exception
     **/
    public void invalidate (String idx) throws Exception {
        cleanup();
		
        Entry entry = null;
        synchronized (m_map) {
            entry = m_map.get(idx);
        }
        if (entry != null && entry.isValid()) {
            entry.invalidate();
        } 
    }

    public static synchronized AuthenticationHandlerCache getInstance() throws Exception {
        if (s_cache == null) {
            s_cache = new AuthenticationHandlerCache();
        }
        return s_cache;
    }

    public void cleanup () {
        synchronized (m_map) {

            int size = m_map.size();
            if (size > m_threshold)
            {
                long time = System.currentTimeMillis();

                Object[] keys = m_map.keySet().toArray();

                for (int i = 0; i < keys.length; i++)
                {
                    String key = (String)keys[i];
                    Entry entry = m_map.get(key);
                    if (entry != null && 
                        (!entry.isValid() || 
                       time > entry.getExpiration())
                       ) 
                    {
                        m_map.remove(key);
                    }
                }

                size = m_map.size(); // Re-evaluate
                int ninety = (int)((float)m_threshold * 0.9f);
                if (size > ninety)
                {
                    // Growing
                    m_threshold *= 2;
                }
                else if (size < (m_threshold - ninety) && (m_threshold > INIT_THRESHOLD))
                {
                    // Shrinking
                    m_threshold /= 2;
                }

            }
        }
    }


}
