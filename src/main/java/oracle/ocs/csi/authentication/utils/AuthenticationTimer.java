/*
 * Builds a per-thread tree of timing records for nested calls. A ThreadLocal stack holds the
 * timers that are open on the current thread: initTimer clears it and pushes a root, pushTimer
 * links a new timer as a child of the top one and pushes it, popTimer removes the top, and
 * getRootTimer returns the bottom. Callers set the start and end times, and getDelta reports their
 * difference.
 */
package oracle.ocs.csi.authentication.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class AuthenticationTimer {
    
    /**
     * initialValue gives each thread its own empty stack on its first get.
     */
    private static ThreadLocal<Stack<AuthenticationTimer>> s_stack =
        new ThreadLocal<Stack<AuthenticationTimer>>() {
            @Override
            protected synchronized Stack<AuthenticationTimer> initialValue() {
                return new Stack<AuthenticationTimer>();
            }
        };
    
    public static AuthenticationTimer initTimer(String className, String methodName) {
        // Clearing discards any timers left on this thread by an earlier run, so the new timer
        // becomes the root.
        s_stack.get().clear();
        AuthenticationTimer timer = new AuthenticationTimer(className, methodName);
        s_stack.get().push(timer);
        return timer;
    }
    
    public static boolean isTimerEnabled() {
        // Timing counts as enabled only while at least one timer remains on this thread's stack.
        return s_stack.get().size() != 0;
    }
    
    public static AuthenticationTimer getRootTimer() {
        try {
            // An empty stack makes firstElement, peek and pop throw; these accessors catch that
            // and return null.
            return s_stack.get().firstElement();
        } catch (Exception e) {
            return null;
        }
    }
    
    public static AuthenticationTimer peekTimer() {
        try {
            return s_stack.get().peek();
        } catch (Exception e) {
            return null;
        }
    }
    
    public static AuthenticationTimer popTimer() {
        try {
            return s_stack.get().pop();
        } catch (Exception e) {
            return null;
        }
    }
    
    public static AuthenticationTimer pushTimer(String className, String methodName) {
        AuthenticationTimer timer = new AuthenticationTimer(className, methodName);
        // This peek is not guarded, so initTimer must already have been called on this thread; on
        // an empty stack it throws EmptyStackException.
        AuthenticationTimer parent = s_stack.get().peek();
        timer.setParent(parent);
        parent.addChild(timer);
        s_stack.get().push(timer);
        return timer;
    }
    
    
    //-------------------------------------------------------------------------
    // AuthenticationTimer
    //-------------------------------------------------------------------------
    
    private String m_className = null;
    private String m_methodName = null;
    private long m_start = 0L;
    private long m_end = 0L;
    private AuthenticationTimer m_parent = null;
    /**
     * Children are kept in the order they were pushed.
     */
    private ArrayList<AuthenticationTimer> m_children = new ArrayList<AuthenticationTimer>(8);
    
    public AuthenticationTimer(String className, String methodName) {
        m_className = className;
        m_methodName = methodName;
    }
    
    public void setParent(AuthenticationTimer parent) {
        m_parent = parent;
    }
    
    public AuthenticationTimer getParent() {
        return m_parent;
    }
    
    public void addChild(AuthenticationTimer timer) {
        m_children.add(timer);
    }
    
    public List<AuthenticationTimer> getChildren() {
        return m_children;
    }

    public String getClassName() {
        return m_className;
    }

    public String getMethodName() {
        return m_methodName;
    }

    public long getStartTime() {
        return m_start;
    }

    public long getEndTime() {
        return m_end;
    }

    public void setStartTime(long start) {
        m_start = start;
    }

    public void setEndTime(long end) {
        m_end = end;
    }
    
    public long getDelta() {
        // Zero marks a time that was never set, so a timer lacking either time reports 0; e.g.
        // start 1000 and end 1250 give 250.
        if ((m_start != 0L) && (m_end != 0L)) {
            return m_end - m_start;
        }
        return 0L;
    }
}
