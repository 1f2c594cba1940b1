-- OpenPoint sample database (PostgreSQL). Load as the application's user:
--   createdb -h 127.0.0.1 -U openpoint openpoint
--   psql -h 127.0.0.1 -U openpoint -d openpoint -v ON_ERROR_STOP=1 -f app/schema.sql
-- It may be loaded again: tables and rows are kept, functions replaced.
-- The XML's {call name(?)} queries run as set-returning functions; mixed-case column
-- labels are quoted because the XML names them in that case.

-- Users: the password is kept as sha256(user id || ':' || password)
CREATE TABLE IF NOT EXISTS op_user (
    userid      varchar(30)  PRIMARY KEY,
    password    varchar(64)  NOT NULL,
    fullname    varchar(80)  NOT NULL,
    secmask     varchar(20)  NOT NULL DEFAULT 'NA',
    active      smallint     NOT NULL DEFAULT 1
);

INSERT INTO op_user (userid, password, fullname, secmask) VALUES
    ('admin', encode(sha256(convert_to('admin:admin123', 'UTF8')), 'hex'), 'Ada Admin', '0'),
    ('demo',  encode(sha256(convert_to('demo:demo123', 'UTF8')), 'hex'),  'Dan Demo',  'NA')
ON CONFLICT (userid) DO NOTHING;

-- Login (op:query id="select"): one row with LoginResult YES or NO, none for an unknown user
CREATE OR REPLACE FUNCTION op_validatelogin(p_userid varchar, p_password varchar)
RETURNS TABLE ("LoginResult" varchar, "LoginMessage" varchar) AS $$
    SELECT CASE WHEN v.ok THEN 'YES' ELSE 'NO' END::varchar,
           CASE WHEN v.ok THEN ''
                WHEN v.active = 1 THEN 'Invalid User ID or Password.'
                ELSE 'This account is disabled.' END::varchar
      FROM (SELECT u.active,
                   u.active = 1 AND u.password = encode(sha256(convert_to(
                       u.userid || ':' || coalesce(p_password, ''), 'UTF8')), 'hex') AS ok
              FROM op_user u
             WHERE u.userid = p_userid) v;
$$ LANGUAGE sql STABLE;

-- Session attributes (op:query id="session"): user name and security mask
CREATE OR REPLACE FUNCTION op_session(p_userid varchar)
RETURNS TABLE ("FULLNAME" varchar, "SECMASK" varchar) AS $$
    SELECT u.fullname, u.secmask FROM op_user u WHERE u.userid = p_userid AND u.active = 1;
$$ LANGUAGE sql STABLE;
