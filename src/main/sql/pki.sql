-- Baza podataka PKI aplikacije: mariadb -u root < src/main/sql/pki.sql
CREATE DATABASE IF NOT EXISTS pki;
USE pki;

-- Izdani certifikati; certID je ujedno serijski broj certifikata.
CREATE TABLE IF NOT EXISTS cert (
  certID INT NOT NULL PRIMARY KEY,
  userFirstName VARCHAR(64) NOT NULL,
  userSecondName VARCHAR(64) NOT NULL,
  userMailAddress VARCHAR(128) NOT NULL,
  certData BLOB,
  certKeys BLOB,
  downloadKeyFlag BOOLEAN NOT NULL DEFAULT 0,
  crlFlag BOOLEAN NOT NULL DEFAULT 0
);

-- Razdoblje valjanosti i opoziv; validFlag 1 znači da je certifikat opozvan.
CREATE TABLE IF NOT EXISTS certinfid (
  serialNumber INT NOT NULL PRIMARY KEY,
  startDate DATETIME NOT NULL,
  endDate DATETIME NOT NULL,
  revokeDate DATETIME NULL,
  validFlag BOOLEAN NOT NULL DEFAULT 0
);

-- Dnevnik grešaka, stupci redom kako ih upisuje ErrorsHandler.
CREATE TABLE IF NOT EXISTS errors (
  errorTime DATETIME NOT NULL,
  hostAddress VARCHAR(255),
  programsModule VARCHAR(64),
  errorText TEXT
);

-- Certifikat CA (DER) i PKCS#12 spremnik njegovog ključa.
CREATE TABLE IF NOT EXISTS ca (
  caID INT NOT NULL PRIMARY KEY,
  caCert BLOB NOT NULL,
  caKeys BLOB NOT NULL
);
