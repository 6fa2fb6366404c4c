-- The database credential store: the tables and the auth_pkg procedures that
-- OcsDbPasswordAccessor (lookup_key), PinAuthenticationUtils (lookup_user) and
-- PwdAuthenticationUtils (lookup_username) call as {call auth_pkg.<name>(?,?,?)}:
-- IN name, OUT value, OUT status (1 = found).
CREATE SCHEMA auth_pkg;

-- key: Base64(IV || AES/CBC/PKCS5Padding(UTF-8 password)), IV = MD5(principal_eid),
-- as OcsCredentialEncoder.getKeyDigestString(password, principal_eid) prints it.
CREATE TABLE auth_credentials (
  principal_eid varchar(255) PRIMARY KEY,
  key           varchar(1024) NOT NULL
);

CREATE TABLE auth_registered_devices (
  registered_device varchar(64) PRIMARY KEY,
  username          varchar(255) NOT NULL
);

CREATE TABLE auth_aliases (
  alias    varchar(255) PRIMARY KEY,
  username varchar(255) NOT NULL
);

CREATE FUNCTION auth_pkg.lookup_key(p_user IN varchar, p_key OUT varchar, p_ok OUT integer) AS $$
BEGIN
  SELECT c.key INTO p_key FROM auth_credentials c WHERE c.principal_eid = p_user;
  p_ok := CASE WHEN FOUND THEN 1 ELSE 0 END;
END $$ LANGUAGE plpgsql;

CREATE FUNCTION auth_pkg.lookup_user(p_device IN varchar, p_user OUT varchar, p_ok OUT integer) AS $$
BEGIN
  SELECT d.username INTO p_user FROM auth_registered_devices d WHERE d.registered_device = p_device;
  p_ok := CASE WHEN FOUND THEN 1 ELSE 0 END;
END $$ LANGUAGE plpgsql;

CREATE FUNCTION auth_pkg.lookup_username(p_alias IN varchar, p_user OUT varchar, p_ok OUT integer) AS $$
BEGIN
  SELECT a.username INTO p_user FROM auth_aliases a WHERE a.alias = p_alias;
  p_ok := CASE WHEN FOUND THEN 1 ELSE 0 END;
END $$ LANGUAGE plpgsql;
