// Stand-in for oracle.ocs.management.model.Oc4j (the collaboration server's management model): the application server process a service instance runs in.
package oracle.ocs.management.model;

public class Oc4j
{
}
