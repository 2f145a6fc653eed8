-- Tables that the server's code reads and writes, with the rows it needs to start.

CREATE TABLE module_config (
  mid INT NOT NULL,
  param VARCHAR(255) NOT NULL,
  value TEXT,
  PRIMARY KEY (mid, param)
);

CREATE TABLE user (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  login VARCHAR(255) NOT NULL UNIQUE,
  pswd VARCHAR(64) NOT NULL,
  name VARCHAR(255) NOT NULL DEFAULT ''
);

CREATE TABLE contract_group (
  id INT NOT NULL PRIMARY KEY,
  title VARCHAR(255) NOT NULL,
  enable TINYINT(1) NOT NULL DEFAULT 1,
  editable TINYINT(1) NOT NULL DEFAULT 1,
  comment TEXT
);

-- The administrator: login admin, password admin (stored as its MD5).
INSERT INTO user (id, login, pswd, name) VALUES (1, 'admin', MD5('admin'), 'Administrator');
