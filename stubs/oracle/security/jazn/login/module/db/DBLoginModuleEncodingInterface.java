// Stand-in for oracle.security.jazn.login.module.db.DBLoginModuleEncodingInterface (vendor JAAS library): encodes a credential for the database login module.
package oracle.security.jazn.login.module.db;

public interface DBLoginModuleEncodingInterface
{
  String getKeyDigestString(String data, String iv);
}
