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

-- Sample rows for the report elements (category "Reports" of app/openpoint.xml).
-- Numbers are numeric and dates date, so the engine formats and totals them.

CREATE TABLE IF NOT EXISTS orders (
    order_no    numeric(6)    PRIMARY KEY,
    region      varchar(20)   NOT NULL,
    customer    varchar(60)   NOT NULL,
    product     varchar(40)   NOT NULL,
    quantity    numeric(6)    NOT NULL,
    amount      numeric(12,2) NOT NULL,
    order_date  date          NOT NULL
);

INSERT INTO orders (order_no, region, customer, product, quantity, amount, order_date) VALUES
    (1001, 'East',  'Acme Tools',        'Hammer',       10,  125.00, '2024-01-05'),
    (1002, 'East',  'Smith & Sons & Co', 'Wrench',        4,   58.40, '2024-01-09'),
    (1003, 'North', 'Birch Builders',    'Drill',         2,  310.00, '2024-01-12'),
    (1004, 'West',  'Coastal Supply',    'Saw',           6,  147.00, '2024-01-15'),
    (1005, 'North', 'Delta Hardware',    'Ladder',        1,  189.99, '2024-01-18'),
    (1006, 'East',  'Acme Tools',        'Screwdriver',  25,   87.50, '2024-01-22'),
    (1007, 'West',  'Evergreen Farms',   'Shovel',        8,  176.00, '2024-01-25'),
    (1008, 'North', 'Birch Builders',    'Hammer',       12,  150.00, '2024-02-01'),
    (1009, 'East',  'Fulton Repairs',    'Pliers',       15,  112.50, '2024-02-04'),
    (1010, 'West',  'Coastal Supply',    'Drill',         3,  465.00, '2024-02-08'),
    (1011, 'North', 'Granite Works',     'Chisel',       20,  140.00, '2024-02-12'),
    (1012, 'East',  'Smith & Sons & Co', 'Hammer',        5,   62.50, '2024-02-15'),
    (1013, 'West',  'Harbor Marine',     'Rope',         30,  225.00, '2024-02-19'),
    (1014, 'North', 'Delta Hardware',    'Wrench',        9,  131.40, '2024-02-22'),
    (1015, 'East',  'Ivy Interiors',     'Paint Roller', 18,   81.00, '2024-02-26'),
    (1016, 'West',  'Evergreen Farms',   'Wheelbarrow',   2,  258.00, '2024-03-01'),
    (1017, 'North', 'Granite Works',     'Saw',           4,   98.00, '2024-03-05'),
    (1018, 'East',  'Fulton Repairs',    'Drill',         1,  155.00, '2024-03-08'),
    (1019, 'West',  'Harbor Marine',     'Ladder',        2,  379.98, '2024-03-12'),
    (1020, 'North', 'Juniper Homes',     'Screwdriver',  40,  140.00, '2024-03-15'),
    (1021, 'East',  'Ivy Interiors',     'Chisel',        6,   42.00, '2024-03-19'),
    (1022, 'West',  'Kestrel Camping',   'Rope',         12,   90.00, '2024-03-22'),
    (1023, 'North', 'Juniper Homes',     'Pliers',        7,   52.50, '2024-03-26'),
    (1024, 'East',  'Acme Tools',        'Wrench',       11,  160.60, '2024-03-29'),
    (1025, 'West',  'Zephyr Outfitters', 'Shovel',        3,   66.00, '2024-04-02')
ON CONFLICT (order_no) DO NOTHING;

-- One order, for the Document and PDF elements (op:parameter id="OrderNo")
CREATE OR REPLACE FUNCTION rpt_order(p_order_no varchar)
RETURNS TABLE ("Order" numeric, "Customer" varchar, "Region" varchar, "Product" varchar,
               "Quantity" numeric, "Amount" numeric, "Date" date) AS $$
    SELECT o.order_no, o.customer, o.region, o.product, o.quantity, o.amount, o.order_date
      FROM orders o
     WHERE o.order_no = CAST(p_order_no AS numeric);
$$ LANGUAGE sql STABLE;

-- SOAP web service: the user its requests log in as, and the export its calls name
-- (element OP36783 of app/openpoint.xml: the total amount of the orders of region Parm1)
INSERT INTO op_user (userid, password, fullname, secmask) VALUES
    ('webuser', encode(sha256(convert_to('webuser:PASSWORD_PLACEHOLDER', 'UTF8')), 'hex'), 'Web Service', 'NA')
ON CONFLICT (userid) DO NOTHING;

CREATE OR REPLACE FUNCTION ws_region_amount(p_region varchar)
RETURNS TABLE ("Amount" numeric) AS $$
    SELECT sum(o.amount) FROM orders o WHERE o.region = p_region;
$$ LANGUAGE sql STABLE;

-- Data entry (category "Entry" of app/openpoint.xml): contacts are added, changed and
-- deleted through these functions; {call name(?)} binds every value.
CREATE TABLE IF NOT EXISTS contacts (
    contact_id  varchar(10)  PRIMARY KEY,
    name        varchar(60)  NOT NULL,
    region      varchar(20)  NOT NULL DEFAULT 'East',
    kind        varchar(10)  NOT NULL DEFAULT 'Customer',
    notes       varchar(400),
    subscribed  varchar(3)   NOT NULL DEFAULT 'No',
    document    varchar(200),
    modified_by varchar(30)
);

INSERT INTO contacts (contact_id, name, region, kind, notes, subscribed) VALUES
    ('C001', 'Acme Tools', 'East', 'Customer', 'Pays on time', 'Yes'),
    ('C002', 'Birch Builders', 'North', 'Supplier', NULL, 'No'),
    ('C003', 'Cedar Supplies', 'West', 'Supplier', NULL, 'No')
ON CONFLICT (contact_id) DO NOTHING;

-- Every downloaded file (element DOWNLOAD)
CREATE TABLE IF NOT EXISTS download_log (
    file_name   varchar(200) NOT NULL,
    user_id     varchar(30),
    logged_at   timestamp    NOT NULL DEFAULT now()
);

CREATE OR REPLACE FUNCTION entry_contact(p_id varchar)
RETURNS TABLE ("ContactID" varchar, "Name" varchar, "Region" varchar, "Kind" varchar,
               "Notes" varchar, "Subscribed" varchar, "Document" varchar) AS $$
    SELECT c.contact_id, c.name, c.region, c.kind, c.notes, c.subscribed, c.document
      FROM contacts c WHERE c.contact_id = p_id;
$$ LANGUAGE sql STABLE;

CREATE OR REPLACE FUNCTION entry_regions()
RETURNS TABLE ("RegionID" varchar, "RegionName" varchar) AS $$
    SELECT DISTINCT o.region, o.region FROM orders o ORDER BY 1;
$$ LANGUAGE sql STABLE;

CREATE OR REPLACE FUNCTION entry_kinds()
RETURNS TABLE ("KindID" varchar, "KindName" varchar) AS $$
    VALUES ('Customer'::varchar, 'Customer'::varchar), ('Supplier', 'Supplier');
$$ LANGUAGE sql STABLE;

CREATE OR REPLACE FUNCTION entry_contact_add(p_id varchar, p_name varchar, p_region varchar,
    p_kind varchar, p_notes varchar, p_subscribed varchar, p_document varchar, p_user varchar)
RETURNS void AS $$
    INSERT INTO contacts (contact_id, name, region, kind, notes, subscribed, document, modified_by)
    VALUES (p_id, p_name, p_region, p_kind, p_notes, p_subscribed, p_document, p_user);
$$ LANGUAGE sql;

-- Changes the given columns; an empty value leaves a column as it is
CREATE OR REPLACE FUNCTION entry_contact_update(p_id varchar, p_name varchar, p_region varchar,
    p_notes varchar, p_subscribed varchar, p_user varchar)
RETURNS void AS $$
    UPDATE contacts SET name = coalesce(nullif(p_name, ''), name), region = coalesce(nullif(p_region, ''), region),
           notes = coalesce(nullif(p_notes, ''), notes), subscribed = coalesce(nullif(p_subscribed, ''), subscribed),
           modified_by = p_user
     WHERE contact_id = p_id;
$$ LANGUAGE sql;

-- Adds the contact, or changes its name and region when it exists (uploaded rows)
CREATE OR REPLACE FUNCTION entry_contact_save(p_id varchar, p_name varchar, p_region varchar)
RETURNS void AS $$
    INSERT INTO contacts (contact_id, name, region) VALUES (p_id, p_name, p_region)
    ON CONFLICT (contact_id) DO UPDATE SET name = excluded.name, region = excluded.region;
$$ LANGUAGE sql;

CREATE OR REPLACE FUNCTION entry_contact_delete(p_id varchar)
RETURNS void AS $$
    DELETE FROM contacts WHERE contact_id = p_id;
$$ LANGUAGE sql;

CREATE OR REPLACE FUNCTION entry_log_download(p_file varchar, p_user varchar)
RETURNS void AS $$
    INSERT INTO download_log (file_name, user_id) VALUES (p_file, p_user);
$$ LANGUAGE sql;

CREATE OR REPLACE FUNCTION entry_contacts(p_region varchar)
RETURNS TABLE ("ContactID" varchar, "Name" varchar, "Region" varchar, "Kind" varchar) AS $$
    SELECT c.contact_id, c.name, c.region, c.kind FROM contacts c
     WHERE c.region = p_region ORDER BY c.contact_id;
$$ LANGUAGE sql STABLE;

-- Package and e-mail elements (category "Mail" of app/openpoint.xml).
-- The parts of a package: element, step and the part's parameters, in order.
CREATE TABLE IF NOT EXISTS report_package (
    package_id  varchar(30)  NOT NULL,
    part_no     integer      NOT NULL,
    element_id  varchar(30)  NOT NULL,
    step_id     varchar(10)  NOT NULL,
    order_no    varchar(10),
    PRIMARY KEY (package_id, part_no)
);

INSERT INTO report_package (package_id, part_no, element_id, step_id, order_no) VALUES
    ('ORDERS', 1, 'ORDER_DOC',        '1', '1025'),
    ('ORDERS', 2, 'ORDERS_BY_REGION', '1', NULL),
    ('ORDERS', 3, 'ORDER_DOC',        '1', '1002'),
    ('ORDERS_ALL', 1, 'ORDERS_BY_REGION', '1', NULL),
    ('ORDERS_ALL', 2, 'ORDERS_GRID',      '1', NULL)
ON CONFLICT (package_id, part_no) DO NOTHING;

-- Who gets the orders of a region by e-mail (TO, CC or BCC)
CREATE TABLE IF NOT EXISTS region_contact (
    region      varchar(20)  NOT NULL,
    address     varchar(80)  NOT NULL,
    recipient   varchar(3)   NOT NULL DEFAULT 'TO',
    PRIMARY KEY (region, address)
);

INSERT INTO region_contact (region, address, recipient) VALUES
    ('East',  'east@example.com',  'TO'),
    ('North', 'north@example.com', 'TO'),
    ('West',  'west@example.com',  'TO'),
    ('West',  'sales@example.com', 'CC')
ON CONFLICT (region, address) DO NOTHING;

-- The orders of one region (op:parameter id="Region")
CREATE OR REPLACE FUNCTION rpt_region_orders(p_region varchar)
RETURNS TABLE ("Order" numeric, "Customer" varchar, "Product" varchar, "Amount" numeric) AS $$
    SELECT o.order_no, o.customer, o.product, o.amount
      FROM orders o
     WHERE o.region = p_region
     ORDER BY o.order_no;
$$ LANGUAGE sql STABLE;

-- Java add-ins (category "Addins" of app/openpoint.xml). Their SQL is given in the classes
-- with unquoted names, so these tables and columns are unquoted too (lower case here).
CREATE TABLE IF NOT EXISTS FXSources (
    FXSourceID   varchar(20)  PRIMARY KEY,
    FXSourceName varchar(60)  NOT NULL,
    SourceID     varchar(20),
    Date         date,
    AddWho       varchar(80),
    AddWhen      timestamp,
    ModiWho      varchar(80),
    ModiWhen     timestamp
);

INSERT INTO FXSources (FXSourceID, FXSourceName, SourceID, Date) VALUES
    ('ECB', 'European Central Bank', 'EU', '2024-01-02'),
    ('FED', 'Federal Reserve',       'US', '2024-01-02'),
    ('BOE', 'Bank of England',       'UK', '2024-01-03')
ON CONFLICT (FXSourceID) DO NOTHING;

CREATE TABLE IF NOT EXISTS Currencies (
    CurrencyID   varchar(3)   PRIMARY KEY,
    CurrencyName varchar(40)  NOT NULL
);

INSERT INTO Currencies (CurrencyID, CurrencyName) VALUES
    ('USD', 'US Dollar'), ('EUR', 'Euro'), ('GBP', 'Pound Sterling'), ('JPY', 'Yen')
ON CONFLICT (CurrencyID) DO NOTHING;

-- SecBit: the position of the group's flag in an element's sec-tag
CREATE TABLE IF NOT EXISTS UserGroups (
    GroupID      numeric(6)   PRIMARY KEY,
    GroupName    varchar(40)  NOT NULL,
    SecBit       numeric(3)   NOT NULL
);

INSERT INTO UserGroups (GroupID, GroupName, SecBit) VALUES
    (1, 'Administrators', 1), (2, 'Clerks', 2)
ON CONFLICT (GroupID) DO NOTHING;

CREATE TABLE IF NOT EXISTS Audit (
    DateTimeStamp timestamp    NOT NULL,
    PersonID      varchar(30)  NOT NULL,
    Area          varchar(40)  NOT NULL,
    ActionCode    varchar(20)  NOT NULL,
    ActionDesc    varchar(200) NOT NULL,
    KeyID         integer,
    NewData       varchar(2000)
);

CREATE TABLE IF NOT EXISTS Cars (
    Make         varchar(30)  NOT NULL,
    Model        varchar(30)  NOT NULL,
    Year         numeric(4)   NOT NULL,
    PRIMARY KEY (Make, Model)
);

INSERT INTO Cars (Make, Model, Year) VALUES
    ('Volvo', '240', 1988), ('Saab', '900', 1991), ('Citroen', 'DS', 1970)
ON CONFLICT (Make, Model) DO NOTHING;
