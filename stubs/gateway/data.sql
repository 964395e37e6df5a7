-- Schema and demo data of the gateway stand-in (tables read by the app's database/adapter/*; gw_* tables stay on the server).
CREATE TABLE users (id INTEGER PRIMARY KEY, username TEXT, password TEXT, email TEXT, name TEXT, registration_date INTEGER, auth_token TEXT, status INTEGER, status_license INTEGER);
CREATE TABLE employees (id INTEGER PRIMARY KEY, user INTEGER, code TEXT, username TEXT, password TEXT, email TEXT, name TEXT, status INTEGER, fiscal_code TEXT, vat TEXT, discount_privileges INTEGER);
CREATE TABLE employee_customers (id INTEGER PRIMARY KEY, employee INTEGER, customer INTEGER);
CREATE TABLE customers (id INTEGER PRIMARY KEY, country INTEGER, tax_residence INTEGER, employee INTEGER, invoice_customer INTEGER, code TEXT, type INTEGER, private_subject NUMERIC, physical_person NUMERIC, fiscal_code TEXT, vat TEXT, first_name TEXT, last_name TEXT, address TEXT, postal_code TEXT, city TEXT, province TEXT, phone TEXT, phone_alternative TEXT, mobile_phone TEXT, mobile_phone_alternative TEXT, fax TEXT, fax_alternative TEXT, email TEXT, email_alternative TEXT, email_pec TEXT, website TEXT, discount_first NUMERIC, discount_second NUMERIC, discount_third NUMERIC, discount_fourth NUMERIC, discount_fifth NUMERIC, discount_editable NUMERIC, sdi TEXT, user INTEGER, ordered INTEGER DEFAULT 0);
CREATE TABLE customer_shippings (id INTEGER PRIMARY KEY, customer INTEGER, code TEXT, country INTEGER, tax_residence INTEGER, private_subject NUMERIC, physical_person NUMERIC, fiscal_code TEXT, vat TEXT, first_name TEXT, last_name TEXT, address TEXT, postal_code TEXT, city TEXT, province TEXT, phone TEXT, phone_alternative TEXT, mobile_phone TEXT, mobile_phone_alternative TEXT, fax TEXT, fax_alternative TEXT, email TEXT, email_alternative TEXT, email_pec TEXT, website TEXT);
CREATE TABLE payments (id INTEGER PRIMARY KEY, code TEXT, description TEXT);
CREATE TABLE customer_payments (id INTEGER PRIMARY KEY, customer INTEGER, payment INTEGER);
CREATE TABLE currencies (id INTEGER PRIMARY KEY, code TEXT, description TEXT);
CREATE TABLE price_lists (id INTEGER PRIMARY KEY, code TEXT, currency INTEGER);
CREATE TABLE customer_price_lists (id INTEGER PRIMARY KEY, customer INTEGER, price_list INTEGER);
CREATE TABLE articles (id INTEGER PRIMARY KEY, code TEXT, description TEXT, ean TEXT, letter TEXT, page INTEGER, inn INTEGER, box INTEGER, height REAL, width REAL, depth REAL, volume REAL, volume_unit TEXT, dimension_unit TEXT, selling_unit TEXT, price REAL, currency INTEGER, available INTEGER, group_identifier TEXT, is_grouped INTEGER, show_discount_ribbon INTEGER);
CREATE TABLE article_price_lists (id INTEGER PRIMARY KEY, article INTEGER, price_list INTEGER, price REAL, quantity INTEGER);
CREATE TABLE article_fixed_prices (id INTEGER PRIMARY KEY, article INTEGER, price REAL);
CREATE TABLE customer_article_fixed_prices (id INTEGER PRIMARY KEY, customer INTEGER, article INTEGER, price REAL);
CREATE TABLE customer_article_last_years (id INTEGER PRIMARY KEY, customer INTEGER, article INTEGER, price REAL);
CREATE TABLE categories (id INTEGER PRIMARY KEY, code TEXT, parent INTEGER, name TEXT);
CREATE TABLE category_articles (id INTEGER PRIMARY KEY, category INTEGER, article INTEGER);
CREATE TABLE attachments (id INTEGER PRIMARY KEY, name TEXT, type INTEGER, to_download INTEGER, extension TEXT, normal_size INTEGER, thumb400_size INTEGER, normal_size_webp INTEGER, thumb400_size_webp INTEGER, server_name TEXT, insert_date INTEGER, update_date INTEGER);
CREATE TABLE article_attachments (id INTEGER PRIMARY KEY, article INTEGER, attachment INTEGER);
CREATE TABLE shipping_costs (id INTEGER PRIMARY KEY, price REAL, target_min REAL, target_max REAL);
CREATE TABLE countries (id INTEGER PRIMARY KEY, iso TEXT, name TEXT, nicename TEXT, iso3 TEXT, numcode INTEGER, phonecode INTEGER);
CREATE TABLE country_locales (id INTEGER PRIMARY KEY, country INTEGER, two_letter_lang TEXT, three_letter_lang TEXT, culture TEXT);
CREATE TABLE languages (id INTEGER PRIMARY KEY, code TEXT, preset TEXT);
CREATE TABLE language_descriptions (id INTEGER PRIMARY KEY, language INTEGER, description TEXT);
CREATE TABLE checkout_headers (id INTEGER PRIMARY KEY, identifier TEXT, user INTEGER, type INTEGER, employee_code TEXT, employee_username TEXT, employee_email TEXT, employee_name TEXT, insert_date TEXT, delivery_date INTEGER, total REAL, note TEXT, additional_emails TEXT);
CREATE TABLE checkout_rows (id INTEGER PRIMARY KEY, header INTEGER, code TEXT, height REAL, width REAL, depth REAL, volume REAL, price REAL, quantity INTEGER, insert_date INTEGER, description TEXT, ean TEXT, letter TEXT, page INTEGER, inn INTEGER, box INTEGER, volume_unit TEXT, dimension_unit TEXT, selling_unit TEXT, currency_code TEXT, original_price REAL, price_list_code TEXT, price_manually_modified INTEGER, discount_first REAL, discount_second REAL, discount_third REAL, discount_fourth REAL, discount_fifth REAL, total REAL, fixed_price INTEGER, price_last_year INTEGER);
CREATE TABLE checkout_customers (id INTEGER PRIMARY KEY, header INTEGER, selected_type INTEGER, code TEXT, type INTEGER, country_iso TEXT, tax_residence_iso TEXT, private_subject NUMERIC, physical_person NUMERIC, fiscal_code TEXT, vat TEXT, first_name TEXT, last_name TEXT, address TEXT, postal_code TEXT, city TEXT, province TEXT, phone TEXT, phone_alternative TEXT, mobile_phone TEXT, mobile_phone_alternative TEXT, fax TEXT, fax_alternative TEXT, email TEXT, email_alternative TEXT, email_pec TEXT, website TEXT, invoice_customer TEXT, discount_first NUMERIC, discount_second NUMERIC, discount_third NUMERIC, discount_fourth NUMERIC, discount_fifth NUMERIC, discount_editable NUMERIC, insert_date INTEGER, nota TEXT, sdi TEXT, payment_code TEXT, payment_description TEXT);

CREATE TABLE gw_accounts (user INTEGER PRIMARY KEY, role INTEGER, password_hash TEXT, password_expired INTEGER);
CREATE TABLE gw_sessions (token TEXT PRIMARY KEY, user INTEGER, role INTEGER, sent_version INTEGER DEFAULT 0, confirmed_version INTEGER DEFAULT 0, created INTEGER);
CREATE TABLE gw_recoveries (email TEXT PRIMARY KEY, code TEXT, password_hash TEXT, created INTEGER);
CREATE TABLE gw_dispatches (id INTEGER PRIMARY KEY, action TEXT, token TEXT, raw TEXT, received INTEGER);
CREATE TABLE gw_meta (name TEXT PRIMARY KEY, value INTEGER);
INSERT INTO gw_meta VALUES ('data_version', 1);

INSERT INTO countries VALUES (1,'IT','ITALY','Italia','ITA',380,39), (2,'FR','FRANCE','Francia','FRA',250,33), (3,'DE','GERMANY','Germania','DEU',276,49);
INSERT INTO country_locales VALUES (1,1,'it','ita','it-IT'), (2,2,'fr','fra','fr-FR'), (3,3,'de','deu','de-DE');
INSERT INTO languages VALUES (1,'it','1'), (2,'en','0');
INSERT INTO language_descriptions VALUES (1,1,'Italiano'), (2,2,'English');
INSERT INTO currencies VALUES (1,'EUR','Euro'), (2,'CHF','Franco svizzero');
INSERT INTO price_lists VALUES (1,'BASE',1), (2,'RIVENDITORI',1), (3,'PROMO',1), (4,'SVIZZERA',2);
INSERT INTO payments VALUES (1,'RB30','Ri.Ba. 30 gg d.f.'), (2,'BB60','Bonifico 60 gg d.f.'), (3,'RD','Rimessa diretta');
INSERT INTO shipping_costs VALUES (1,15,0,100), (2,8,100.01,300), (3,0,300.01,0);

-- Passwords: SHA-256 hex of "demo". Roles: 10 agent, 0 customer.
INSERT INTO users (id, username, email, name, registration_date, status, status_license) VALUES
 (1,'agente1','agente1@example.com','Mario Rossi',1672531200000,1,1), (2,'agente2','agente2@example.com','Luca Bianchi',1672531200000,1,1),
 (3,'cliente1','cliente1@example.com','Ferramenta Verdi srl',1672531200000,1,1), (4,'cliente2','cliente2@example.com','Brico Sud srl',1672531200000,1,1);
INSERT INTO gw_accounts SELECT id, CASE WHEN id <= 2 THEN 10 ELSE 0 END, '2a97516c354b68848cdbd8f54a226a0a55b21ed138e207ad6c5cbb9c00aa5aea', id = 2 FROM users;
INSERT INTO employees VALUES (1,1,'AG01','agente1',NULL,'agente1@example.com','Mario Rossi',1,'RSSMRA70A01F205X','01234567897',2), (2,2,'AG02','agente2',NULL,'agente2@example.com','Luca Bianchi',1,'BNCLCU75B02L219Y','02345678904',1);

INSERT INTO customers (id, country, tax_residence, employee, code, type, private_subject, physical_person, vat, fiscal_code, first_name, last_name, address, postal_code, city, province, phone, mobile_phone, email, email_pec, website, discount_first, discount_second, discount_third, discount_fourth, discount_fifth, discount_editable, sdi, user, ordered) VALUES
 (1,1,1,1,'C0001',3,0,0,'03456789019','03456789019','Ferramenta Verdi srl','Giorgio Verdi','Via Roma 12','20121','Milano','MI','02 1234567','333 1234567','cliente1@example.com','verdi@pec.example.com','www.example.com',10,5,0,0,0,1,'ABC1234',3,1),
 (2,1,1,1,'C0002',3,0,0,'04567890126','04567890126','Edilcasa snc','Anna Neri','Corso Francia 45','10138','Torino','TO','011 7654321','340 7654321','info@edilcasa.example.com',NULL,NULL,5,0,0,0,0,0,'DEF5678',NULL,0),
 (3,1,1,1,'C0003',2,0,0,'05678901231','05678901231','Colorificio Blu sas','Paolo Blu','Via Emilia 210','40133','Bologna','BO','051 2223344',NULL,'ordini@blu.example.com',NULL,NULL,0,0,0,0,0,1,'GHI9012',NULL,0),
 (4,1,1,2,'C0004',3,0,0,'06789012348','06789012348','Brico Sud srl','Rosa Esposito','Via Toledo 8','80134','Napoli','NA','081 5556677',NULL,'cliente2@example.com',NULL,NULL,3,0,0,0,0,1,'LMN3456',4,0),
 (5,1,1,2,'C0005',3,0,0,'07890123453','07890123453','Brico Sud Sicilia srl','Rosa Esposito','Via Libertà 90','90143','Palermo','PA','091 3334455',NULL,'cliente2@example.com',NULL,NULL,0,0,0,0,0,0,'OPQ7890',4,0),
 (6,2,2,1,'C0006',3,0,0,'FR12345678901',NULL,'Maison Outils sarl','Claire Martin','12 Rue de la République','69002','Lyon','RH','+33 4 78000000',NULL,'contact@maison-outils.example.com',NULL,NULL,0,0,0,0,0,0,NULL,NULL,0);
UPDATE customers SET invoice_customer = id;
INSERT INTO employee_customers (employee, customer) VALUES (1,1), (1,2), (1,3), (1,4), (1,6), (2,4), (2,5);
INSERT INTO customer_shippings (customer, code, country, tax_residence, private_subject, physical_person, first_name, last_name, address, postal_code, city, province, phone, email)
 SELECT id, 'S' || substr(code, 2), country, tax_residence, 0, 0, first_name, 'Magazzino', 'Via del Magazzino ' || id, postal_code, city, province, phone, email FROM customers;
INSERT INTO customer_shippings (customer, code, country, tax_residence, private_subject, physical_person, first_name, last_name, address, postal_code, city, province)
 VALUES (3,'S0003B',1,1,0,0,'Colorificio Blu sas','Punto vendita','Via Stalingrado 5','40128','Bologna','BO');
INSERT INTO customer_payments (customer, payment) SELECT id, 1 + id % 3 FROM customers;
INSERT INTO customer_price_lists (customer, price_list) VALUES (1,1), (1,3), (2,1), (3,2), (4,1), (5,2), (6,4);

INSERT INTO categories VALUES (1,'UT',NULL,'Utensili'), (2,'FE',NULL,'Ferramenta'), (3,'GI',NULL,'Giardino'),
 (4,'UTM',1,'Utensili manuali'), (5,'UTE',1,'Elettroutensili'), (6,'FEV',2,'Viteria'), (7,'FES',2,'Serrature'), (8,'GII',3,'Irrigazione');
INSERT INTO articles (id, code, description, price, inn, box, group_identifier) VALUES
 (1,'MAR300','Martello da carpentiere 300 g',12.5,1,6,'GRP001'), (2,'MAR500','Martello da carpentiere 500 g',14.9,1,6,'GRP001'), (3,'MAR800','Martello da carpentiere 800 g',17.9,1,6,'GRP001'),
 (4,'CAC6','Cacciavite a taglio 6 mm',4.2,6,24,'GRP004'), (5,'PIN180','Pinza universale 180 mm',9.8,1,12,'GRP005'), (6,'SEG500','Seghetto per legno 500 mm',11.4,1,10,'GRP006'),
 (7,'TRA18','Trapano avvitatore 18 V',89.0,1,4,'GRP007'), (8,'SMER115','Smerigliatrice angolare 115 mm',59.9,1,4,'GRP008'), (9,'LEV220','Levigatrice orbitale',74.5,1,4,'GRP009'),
 (10,'AVV12','Avvitatore compatto 12 V',49.0,1,6,'GRP010'), (11,'SEGC','Sega circolare 1200 W',119.0,1,2,'GRP011'), (12,'TAS','Tassellatore SDS',135.0,1,2,'GRP012'),
 (13,'VIT35','Viti legno 3,5x30 (200 pz)',5.6,10,100,'GRP013'), (14,'VIT40','Viti legno 4x40 (200 pz)',6.2,10,100,'GRP013'), (15,'VIT50','Viti legno 5x50 (100 pz)',6.9,10,100,'GRP013'),
 (16,'TAS6','Tasselli nylon 6 mm (100 pz)',3.9,10,50,'GRP016'), (17,'BUL8','Bulloni M8 zincati (50 pz)',7.4,5,50,'GRP017'), (18,'ROND','Rondelle assortite (300 pz)',4.8,5,40,'GRP018'),
 (19,'CIL30','Cilindro europeo 30/30',18.5,1,10,'GRP019'), (20,'CIL40','Cilindro europeo 40/40',21.0,1,10,'GRP019'), (21,'LUC40','Lucchetto ottone 40 mm',9.9,2,20,'GRP021'),
 (22,'SERR','Serratura da infilare',15.7,1,10,'GRP022'), (23,'MAN','Maniglia in alluminio',12.3,1,10,'GRP023'), (24,'CAT','Catenaccio 120 mm',6.5,2,20,'GRP024'),
 (25,'TUB15','Tubo da giardino 15 m',19.9,1,5,'GRP025'), (26,'TUB25','Tubo da giardino 25 m',29.9,1,5,'GRP025'), (27,'LAN','Lancia a 7 getti',8.4,1,12,'GRP027'),
 (28,'IRR','Irrigatore oscillante',16.8,1,8,'GRP028'), (29,'PROG','Programmatore irrigazione',39.0,1,6,'GRP029'), (30,'RAC','Raccordo rapido 1/2"',2.1,10,100,'GRP030');
UPDATE articles SET ean = '80' || printf('%011d', id), letter = upper(substr(description, 1, 1)), page = (id - 1) / 3 + 1, height = 10 + id, width = 5 + id % 7, depth = 3 + id % 5,
 volume = round((10 + id) * (5 + id % 7) * (3 + id % 5) / 1000.0, 3), volume_unit = 'dm3', dimension_unit = 'cm', selling_unit = 'PZ', currency = 1, available = id <> 12,
 is_grouped = group_identifier IN ('GRP001', 'GRP013', 'GRP019', 'GRP025'), show_discount_ribbon = id IN (7, 27);
INSERT INTO category_articles (category, article) SELECT 4 + (id - 1) / 6, id FROM articles;
INSERT INTO category_articles (category, article) SELECT categories.parent, article FROM category_articles JOIN categories ON categories.id = category;
-- 60 more articles (no category), so that the catalogue has a second page of 60.
INSERT INTO articles (id, code, description, ean, letter, page, inn, box, height, width, depth, volume, volume_unit, dimension_unit, selling_unit, price, currency, available, group_identifier, is_grouped, show_discount_ribbon)
 WITH RECURSIVE n(i) AS (SELECT 31 UNION ALL SELECT i + 1 FROM n WHERE i < 90)
 SELECT i, 'ZOC' || printf('%03d', i), 'Zoccolo in gomma n. ' || i, '80' || printf('%011d', i), 'Z', 11 + (i - 31) / 6, 1, 10, 10, 5, 3, 0.15, 'dm3', 'cm', 'PZ', 1 + i / 10.0, 1, 1, 'GRP' || printf('%03d', i), 0, 0 FROM n;
INSERT INTO article_price_lists (article, price_list, price, quantity) SELECT id, 1, price, 1 FROM articles;
INSERT INTO article_price_lists (article, price_list, price, quantity) SELECT id, 1, round(price * 0.9, 2), 10 FROM articles WHERE id % 3 = 0;
INSERT INTO article_price_lists (article, price_list, price, quantity) SELECT id, 2, round(price * 0.85, 2), 1 FROM articles;
INSERT INTO article_price_lists (article, price_list, price, quantity) SELECT id, 3, round(price * 0.8, 2), 1 FROM articles WHERE id % 4 = 1;
INSERT INTO article_price_lists (article, price_list, price, quantity) SELECT id, 4, round(price * 1.1, 2), 1 FROM articles;
INSERT INTO article_fixed_prices (article, price) VALUES (30, 1.5);
INSERT INTO customer_article_fixed_prices (customer, article, price) VALUES (1, 5, 8.5), (2, 8, 52.0);
INSERT INTO customer_article_last_years (customer, article, price) VALUES (1,1,11.9), (1,2,14.0), (1,7,84.0), (1,13,5.2), (1,25,18.5), (2,3,16.9), (2,9,70.0), (4,14,5.9), (4,20,19.5), (5,26,28.0);

-- Images are drawn by the stand-in (one colour each); it fills in the sizes at first start.
INSERT INTO attachments (id, name, type, to_download, extension, server_name, insert_date, update_date)
 SELECT id, lower(code) || '.png', 1, id IN (1, 7, 25), 'png', 'img' || printf('%04d', id), 1672531200000, 1672531200000 FROM articles WHERE id NOT IN (18, 24, 30);
INSERT INTO article_attachments (article, attachment) SELECT id, id FROM attachments;

INSERT INTO checkout_headers (id, identifier, user, type, employee_code, employee_username, employee_email, employee_name, insert_date, delivery_date, note, additional_emails) VALUES
 (1,'ORD-2024-0001',1,0,'AG01','agente1','agente1@example.com','Mario Rossi','03/12/2024 10:30:00 AM',1711238400000,'Consegna al mattino',''),
 (2,'ORD-2024-0002',1,0,'AG01','agente1','agente1@example.com','Mario Rossi','05/20/2024 03:15:00 PM',1717372800000,'',''),
 (3,'ORD-2024-0003',3,1,NULL,NULL,NULL,NULL,'09/02/2024 09:05:00 AM',1726012800000,'Ordine dal catalogo','');
INSERT INTO checkout_rows (header, code, description, ean, letter, page, inn, box, height, width, depth, volume, volume_unit, dimension_unit, selling_unit, currency_code, price, original_price, quantity, total, insert_date, price_list_code, price_manually_modified, fixed_price, price_last_year, discount_first, discount_second, discount_third, discount_fourth, discount_fifth)
 SELECT h, code, description, ean, letter, page, inn, box, height, width, depth, volume, volume_unit, dimension_unit, selling_unit, 'EUR', price, price, q, round(price * q, 2), 1710000000000, 'BASE', 0, 0, 0, 0, 0, 0, 0, 0
 FROM articles JOIN (SELECT 1 h, 1 a, 6 q UNION ALL SELECT 1, 7, 2 UNION ALL SELECT 1, 13, 20 UNION ALL SELECT 2, 3, 6 UNION ALL SELECT 2, 9, 1 UNION ALL SELECT 3, 25, 5 UNION ALL SELECT 3, 27, 12) ON id = a;
UPDATE checkout_headers SET total = (SELECT round(sum(total), 2) FROM checkout_rows WHERE header = checkout_headers.id);
INSERT INTO checkout_customers (header, selected_type, code, type, country_iso, tax_residence_iso, private_subject, physical_person, fiscal_code, vat, first_name, last_name, address, postal_code, city, province, phone, mobile_phone, email, email_pec, website, invoice_customer, discount_first, discount_second, discount_third, discount_fourth, discount_fifth, discount_editable, insert_date, sdi, payment_code, payment_description)
 SELECT h, 2, c.code, c.type, 'IT', 'IT', c.private_subject, c.physical_person, c.fiscal_code, c.vat, c.first_name, c.last_name, c.address, c.postal_code, c.city, c.province, c.phone, c.mobile_phone, c.email, c.email_pec, c.website, c.invoice_customer,
 c.discount_first, c.discount_second, c.discount_third, c.discount_fourth, c.discount_fifth, 0, 1710000000000, c.sdi, p.code, p.description
 FROM customers c JOIN (SELECT 1 h, 1 cu UNION ALL SELECT 2, 2 UNION ALL SELECT 3, 1) ON c.id = cu JOIN customer_payments cp ON cp.customer = c.id JOIN payments p ON p.id = cp.payment;
INSERT INTO checkout_customers (header, selected_type, code, type, country_iso, tax_residence_iso, first_name, last_name, address, postal_code, city, province, phone, email, discount_editable, insert_date)
 SELECT header, 1, s.code, 1, 'IT', 'IT', s.first_name, s.last_name, s.address, s.postal_code, s.city, s.province, s.phone, s.email, 0, 1710000000000
 FROM checkout_customers cc JOIN customers c ON c.code = cc.code JOIN customer_shippings s ON s.customer = c.id AND s.code NOT LIKE '%B';

-- Own data of the cart, checkout and orders job tests (they change its discounts, price lists and orders): agente9 (AG09)
-- with customers C0091-C0092 and 65 past orders (more than one history page of 60).
INSERT INTO users (id, username, email, name, registration_date, status, status_license) VALUES (91,'agente9','agente9@example.com','Carlo Gialli',1672531200000,1,1);
INSERT INTO gw_accounts VALUES (91, 10, '2a97516c354b68848cdbd8f54a226a0a55b21ed138e207ad6c5cbb9c00aa5aea', 0);
INSERT INTO employees VALUES (91,91,'AG09','agente9',NULL,'agente9@example.com','Carlo Gialli',1,'GLLCRL80A01L219K','09123456785',2);
INSERT INTO customers (id, country, tax_residence, employee, invoice_customer, code, type, private_subject, physical_person, vat, fiscal_code, first_name, last_name, address, postal_code, city, province, phone, email, discount_first, discount_second, discount_third, discount_fourth, discount_fifth, discount_editable, sdi, ordered) VALUES
 (91,1,1,91,91,'C0091',3,0,0,'08123456780','08123456780','Vernici Gialle srl','Carla Gialli','Via Po 3','10123','Torino','TO','011 1112233','ordini@gialle.example.com',10,0,0,0,0,1,'QRS1234',1),
 (92,1,1,91,92,'C0092',3,0,0,'08234567891','08234567891','Legnami Viola snc','Marco Viola','Via Garibaldi 7','16124','Genova','GE','010 4445566','info@viola.example.com',0,0,0,0,0,1,'TUV5678',1);
INSERT INTO employee_customers (employee, customer) VALUES (91,91), (91,92);
INSERT INTO customer_shippings (customer, code, country, tax_residence, private_subject, physical_person, first_name, last_name, address, postal_code, city, province, phone, email)
 SELECT id, 'S' || substr(code, 2), country, tax_residence, 0, 0, first_name, 'Magazzino', 'Via del Magazzino ' || id, postal_code, city, province, phone, email FROM customers WHERE id IN (91, 92);
INSERT INTO customer_payments (customer, payment) VALUES (91,1), (92,2);
INSERT INTO customer_price_lists (customer, price_list) VALUES (92,1);
INSERT INTO checkout_headers (id, identifier, user, type, employee_code, employee_username, employee_email, employee_name, insert_date, delivery_date, note, additional_emails)
 WITH RECURSIVE n(i) AS (SELECT 901 UNION ALL SELECT i + 1 FROM n WHERE i < 965)
 SELECT i, 'ORD-2023-' || i, 91, 0, 'AG09', 'agente9', 'agente9@example.com', 'Carlo Gialli', printf('%02d/%02d/2023 10:00:00 AM', 1 + i % 12, 1 + i % 28), 1700000000000, '', '' FROM n;
INSERT INTO checkout_rows (header, code, description, ean, letter, page, inn, box, height, width, depth, volume, volume_unit, dimension_unit, selling_unit, currency_code, price, original_price, quantity, total, insert_date, price_list_code, price_manually_modified, fixed_price, price_last_year, discount_first, discount_second, discount_third, discount_fourth, discount_fifth)
 SELECT h.id, code, description, ean, letter, page, inn, box, height, width, depth, volume, volume_unit, dimension_unit, selling_unit, 'EUR', price, price, box, round(price * box, 2), 1690000000000, 'BASE', 0, 0, 0, 0, 0, 0, 0, 0
 FROM checkout_headers h JOIN articles a ON a.id IN (1, 4) WHERE h.employee_code = 'AG09';
UPDATE checkout_headers SET total = (SELECT round(sum(total), 2) FROM checkout_rows WHERE header = checkout_headers.id) WHERE employee_code = 'AG09';
INSERT INTO checkout_customers (header, selected_type, code, type, country_iso, tax_residence_iso, private_subject, physical_person, fiscal_code, vat, first_name, last_name, address, postal_code, city, province, phone, email, invoice_customer, discount_first, discount_second, discount_third, discount_fourth, discount_fifth, discount_editable, insert_date, sdi, payment_code, payment_description)
 SELECT h.id, 2, c.code, c.type, 'IT', 'IT', 0, 0, c.fiscal_code, c.vat, c.first_name, c.last_name, c.address, c.postal_code, c.city, c.province, c.phone, c.email, c.invoice_customer, c.discount_first, 0, 0, 0, 0, 0, 1690000000000, c.sdi, p.code, p.description
 FROM checkout_headers h JOIN customers c ON c.id = 91 + h.id % 2 JOIN customer_payments cp ON cp.customer = c.id JOIN payments p ON p.id = cp.payment WHERE h.employee_code = 'AG09';

-- Own users of the account job tests, which change their passwords (password "demo12"): cliente7 (change password), cliente8 (recovery).
INSERT INTO users (id, username, email, name, registration_date, status, status_license) VALUES (97,'cliente7','cliente7@example.com','Utensili Sette srl',1672531200000,1,1), (98,'cliente8','cliente8@example.com','Utensili Otto srl',1672531200000,1,1);
INSERT INTO gw_accounts VALUES (97, 0, 'e6cd11dc3cba7b69c6d72d3ddddc6814d7a26edf889e51fbbd6411cd8075cc35', 0), (98, 0, 'e6cd11dc3cba7b69c6d72d3ddddc6814d7a26edf889e51fbbd6411cd8075cc35', 0);
INSERT INTO customers (id, country, tax_residence, invoice_customer, code, type, private_subject, physical_person, vat, fiscal_code, first_name, address, postal_code, city, province, email, discount_first, discount_second, discount_third, discount_fourth, discount_fifth, discount_editable, user, ordered) VALUES
 (97,1,1,97,'C0097',3,0,0,'09712345678','09712345678','Utensili Sette srl','Via Sette 7','20121','Milano','MI','cliente7@example.com',0,0,0,0,0,0,97,0),
 (98,1,1,98,'C0098',3,0,0,'09812345677','09812345677','Utensili Otto srl','Via Otto 8','20121','Milano','MI','cliente8@example.com',0,0,0,0,0,0,98,0);
INSERT INTO customer_price_lists (customer, price_list) VALUES (97,1), (98,1);
