// Stand-in for oracle.security.jazn.callback.JAZNContextCallback (vendor JAAS library): a callback that this code ignores.
package oracle.security.jazn.callback;

import javax.security.auth.callback.Callback;

public class JAZNContextCallback implements Callback
{
}
