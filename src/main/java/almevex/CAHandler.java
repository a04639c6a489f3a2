/*
 * The certificate authority. It reads the settings file almevex.ini in WEB-INF, keeps the CA's
 * certificate and its PKCS#12 key store in the ca table (made once, on the first call that needs
 * the CA), issues and signs user certificates with BouncyCastle, stores them with the user's key
 * store in the cert and certinfid tables, and checks key store passwords and uploaded
 * certificates.
 */
package almevex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX500NameUtil;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

//-----------------------------------------------------------------------------------
/** Klasa CAHandler - certifikacijski centar.
*/
public class CAHandler {

  /**
   * Resolved against the directory given to the constructor; readingIniFile reopens the file on
   * every call, so each database connection and each CA load rereads the settings.
   */
  private static final String INI_FILE = "almevex.ini";
  private static final String CA_NAME = "CN=PKI CA, O=PKI, C=HR";
  /**
   * Lifetime of the CA certificate made by loadCA; signCertificate turns it into 3650 × 86 400 000
   * ms after the start time, with no calendar adjustment.
   */
  private static final long CA_VALID_IN_DAYS = 3650;
  /**
   * The L suffix makes the product the long 86 400 000, so days * DAY in signCertificate is
   * computed in long arithmetic from the start.
   */
  private static final long DAY = 24L * 60 * 60 * 1000;

  /**
   * Set only by the two-argument constructor and read only by CAMain, so an object built with the
   * directory alone must not call CAMain.
   */
  private CertUserData userData = null;
  private String currDirectory = null;
  /**
   * caCert and caKey stay null until loadCA runs; every method that reads them calls loadCA first
   * on its own connection.
   */
  private X509Certificate caCert = null;
  private PrivateKey caKey = null;

  // Konstruktori
  public CAHandler(String currDirectory) {
    this.currDirectory = currDirectory;
  }

  public CAHandler(CertUserData userData, String currDirectory) {
    // Keeps the object returned by cloneObject rather than the caller's reference.
    this.userData = userData.cloneObject();
    this.currDirectory = currDirectory;
  }

  //----------------------------------------------------------------------------------
  /** Metoda - readingIniFile(). Čita inicijalizacijsku datoteku.
   *  @return String[] URL baze, korisnik, zaporka, zaporka spremnika CA, valjanost certifikata u danima
   */
  public String[] readingIniFile() throws Exception {
    Properties ini = new Properties();
    FileInputStream in = new FileInputStream(new File(currDirectory, INI_FILE));
    try {
      ini.load(in);
    }
    finally {
      // Closed in finally so the file handle is released even when load fails on a malformed file.
      in.close();
    }
    // A key that is absent from the file yields null in its slot rather than an error; callers
    // fail only when they use that slot.
    return new String[] {ini.getProperty("dbUrl"), ini.getProperty("dbUsername"), ini.getProperty("dbPassword"),
                         ini.getProperty("caKeyStorePassword"), ini.getProperty("certValidInDays")};
  }

  //----------------------------------------------------------------------------------
  /** Metoda - CAMain(). Izdaje certifikat za podatke korisnika.
   *  @return boolean false kad korisnik već posjeduje valjan certifikat
   */
  public boolean CAMain() throws Exception {
    Connection connDb = null;
    try {
      connDb = connectDataBase();
      // A holder is matched on first name, surname and e-mail, and blocks a new certificate only
      // while crlFlag is 0 and endDate is still ahead, so a revoked or expired certificate does
      // not stop reissue.
      PreparedStatement pstmt = connDb.prepareStatement("SELECT certID FROM cert, certinfid WHERE certID=serialNumber AND userFirstName=? "
                                                        + "AND userSecondName=? AND userMailAddress=? AND crlFlag=0 AND endDate>NOW()");
      pstmt.setString(1, userData.firstName);
      pstmt.setString(2, userData.secondName);
      pstmt.setString(3, userData.email);
      if (pstmt.executeQuery().next()) return false;
      // Must run before signing because it fills caCert and caKey; on an empty ca table this is
      // also where the CA is created.
      loadCA(connDb);
      // The new serial is one above the highest certID; on an empty table MAX gives SQL NULL,
      // which getInt reads as 0, so the first user certificate gets serial 1 and never the CA's
      // serial 0.
      ResultSet idRS = connDb.prepareStatement("SELECT MAX(certID) FROM cert").executeQuery();
      idRS.next();
      int certID = idRS.getInt(1) + 1;
      long days = userData.certValidInDays;
      // A validity of 0 in the user data means the default from the settings file, e.g.
      // certValidInDays=365 ends the certificate 365 days after startDate; a missing key makes
      // parseLong throw, and nothing is inserted.
      if (days == 0) days = Long.parseLong(readingIniFile()[4]);
      // Subjekt: CN, E, OU samo kad je zadan, O, L, C
      X500NameBuilder subject = new X500NameBuilder(BCStyle.INSTANCE);
      subject.addRDN(BCStyle.CN, userData.commonName);
      subject.addRDN(BCStyle.E, userData.email);
      if (!userData.organisationUnit.equals("")) subject.addRDN(BCStyle.OU, userData.organisationUnit);
      subject.addRDN(BCStyle.O, userData.organisation);
      subject.addRDN(BCStyle.L, userData.province);
      subject.addRDN(BCStyle.C, userData.country);
      KeyPair keys = generateKeyPair();
      Date startDate = new Date();
      // The issuer name is taken from the loaded CA certificate's subject, so it matches the CA
      // whether it was just created or read back; false leaves the CA flag off in basic
      // constraints.
      X509Certificate cert = signCertificate(JcaX500NameUtil.getSubject(caCert), caKey, BigInteger.valueOf(certID), startDate, days,
                                             subject.build(), keys.getPublic(), false);
      // The chain is user certificate then CA certificate, stored under the common name as alias
      // and protected by the user's password, which checkPasswordForPrivateKeyStore later tests
      // against the same bytes.
      byte[] certKeys = storeKeys(userData.commonName, keys.getPrivate(), new X509Certificate[] {cert, caCert}, userData.password);
      pstmt = connDb.prepareStatement("INSERT INTO cert (certID, userFirstName, userSecondName, userMailAddress, certData, certKeys, "
                                      + "downloadKeyFlag, crlFlag) VALUES (?,?,?,?,?,?,?,0)");
      pstmt.setInt(1, certID);
      pstmt.setString(2, userData.firstName);
      pstmt.setString(3, userData.secondName);
      pstmt.setString(4, userData.email);
      pstmt.setBytes(5, cert.getEncoded());
      pstmt.setBytes(6, certKeys);
      // downloadKeyFlag is true only for optionForPrivateKey 1; any other value stores false.
      pstmt.setBoolean(7, userData.optionForPrivateKey == 1);
      pstmt.executeUpdate();
      // The dates come from the signed certificate rather than from startDate, so the row matches
      // what the certificate itself says; validFlag starts at 0 and revokeDate at NULL.
      pstmt = connDb.prepareStatement("INSERT INTO certinfid (serialNumber, startDate, endDate, revokeDate, validFlag) VALUES (?,?,?,NULL,0)");
      pstmt.setInt(1, certID);
      pstmt.setTimestamp(2, new Timestamp(cert.getNotBefore().getTime()));
      pstmt.setTimestamp(3, new Timestamp(cert.getNotAfter().getTime()));
      pstmt.executeUpdate();
      return true;
    }
    catch (Exception e) {
      throw e;
    }
    finally {
      // Closes the connection on every exit, including the early false return for an existing
      // holder.
      if (connDb != null) connDb.close();
    }
  }

  //----------------------------------------------------------------------------------
  /** Metoda - checkPasswordForPrivateKeyStore(). Provjerava zaporku PKCS#12 spremnika.
   *  @return boolean true kad se spremnik otvara zaporkom
   */
  public boolean checkPasswordForPrivateKeyStore(byte[] keyStore, String password) throws Exception {
    try {
      // The returned store is discarded; only whether loading with this password succeeds matters.
      openKeyStore(keyStore, password);
      return true;
    }
    catch (IOException e) {
      // KeyStore.load reports a wrong password as an IOException caused by
      // UnrecoverableKeyException, which becomes false; any other IOException, such as damaged
      // data, propagates.
      if (e.getCause() instanceof UnrecoverableKeyException) return false;
      throw e;
    }
  }

  //----------------------------------------------------------------------------------
  /** Statička metoda - getBase64Cert(). Vraća certifikat u Base64 obliku.
   */
  public static byte[] getBase64Cert(byte[] der) throws Exception {
    // Lines of 64 characters separated by a bare newline give the PEM layout; the encoder adds no
    // newline after the last line, so one is added before the END marker.
    String base64 = Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der);
    return ("-----BEGIN CERTIFICATE-----\n" + base64 + "\n-----END CERTIFICATE-----\n").getBytes("US-ASCII");
  }

  //----------------------------------------------------------------------------------
  /** Metoda - loadCACertFromDataBase(). Vraća certifikat CA u Base64 obliku.
   */
  public byte[] loadCACertFromDataBase() throws Exception {
    Connection connDb = null;
    try {
      connDb = connectDataBase();
      // Since loadCA creates the CA when the table is empty, downloading the CA certificate can be
      // the call that makes it.
      loadCA(connDb);
      return getBase64Cert(caCert.getEncoded());
    }
    catch (Exception e) {
      throw e;
    }
    finally {
      if (connDb != null) connDb.close();
    }
  }

  //----------------------------------------------------------------------------------
  /** Statička metoda - copyByteArray(). Vraća prvih length bajtova, null kad ih nema.
   */
  public static byte[] copyByteArray(byte[] buffer, int length) {
    // Zero or a negative length gives null, not an empty array; a length above buffer.length pads
    // the copy with zero bytes, as Arrays.copyOf does, e.g. length 812 of a 5120-byte buffer gives
    // 812 bytes.
    if (length <= 0) return null;
    return Arrays.copyOf(buffer, length);
  }

  //----------------------------------------------------------------------------------
  /** Metoda - validatingCertificate(). Provjerava certifikat (DER ili Base64).
   *  @return String "OK" ili poruka za korisnika
   */
  public String validatingCertificate(byte[] cert) throws Exception {
    Connection connDb = null;
    try {
      X509Certificate x509;
      try {
        // CertificateFactory reads both DER and PEM text, so one parse covers both upload forms;
        // anything it cannot parse becomes a user message, not an exception.
        x509 = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert));
      }
      catch (CertificateException ce) {
        return "Datoteka nije certifikat!";
      }
      // The database is opened only after parsing succeeds, so an upload that is not a certificate
      // never reaches it.
      connDb = connectDataBase();
      loadCA(connDb);
      try {
        // Any failure of verify, whether a different signing key or an unusable signature, is
        // reported as not issued by this CA.
        x509.verify(caCert.getPublicKey());
      }
      catch (Exception se) {
        return "Certifikat nije izdao ovaj CA!";
      }
      PreparedStatement pstmt = connDb.prepareStatement("SELECT crlFlag FROM cert WHERE certID=?");
      // The serial is narrowed to int to match certID; a serial with no row in cert is not treated
      // as revoked.
      pstmt.setInt(1, x509.getSerialNumber().intValue());
      ResultSet certRS = pstmt.executeQuery();
      // Revocation is checked before the validity period, so a certificate that is both revoked
      // and expired is reported as revoked.
      if (certRS.next() && certRS.getBoolean(1)) return "Certifikat je opozvan!";
      try {
        // checkValidity compares the certificate's dates against the current time.
        x509.checkValidity();
      }
      catch (CertificateExpiredException | CertificateNotYetValidException ve) {
        return "Certifikat nije u razdoblju valjanosti!";
      }
      return "OK";
    }
    catch (Exception e) {
      throw e;
    }
    finally {
      if (connDb != null) connDb.close();
    }
  }

  // Spoji se na bazu podataka iz postavki inicijalizacijske datoteke
  private Connection connectDataBase() throws Exception {
    String[] dataBaseParam = readingIniFile();
    // Loads the driver class by name so DriverManager can find it for the URL from the settings
    // file.
    Class.forName("com.mysql.jdbc.Driver").newInstance();
    return DriverManager.getConnection(dataBaseParam[0], dataBaseParam[1], dataBaseParam[2]);
  }

  // Učitaj certifikat i ključ CA iz tablice ca; dok je prazna, izradi ih i upiši
  private void loadCA(Connection connDb) throws Exception {
    // The same password from the settings file opens the stored CA key store and its key entry.
    String caPassword = readingIniFile()[3];
    ResultSet caRS = connDb.prepareStatement("SELECT caCert, caKeys FROM ca").executeQuery();
    // Only the first row of ca is read; the key is taken from the entry under alias "ca", the
    // alias used when the CA is stored below.
    if (caRS.next()) {
      caCert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(caRS.getBytes(1)));
      caKey = (PrivateKey) openKeyStore(caRS.getBytes(2), caPassword).getKey("ca", caPassword.toCharArray());
      return;
    }
    // Reached only while ca is empty: a self-signed CA with serial 0, issuer and subject both
    // CA_NAME and the CA flag set, written as row caID 1 so later calls take the branch above.
    KeyPair keys = generateKeyPair();
    X500Name caName = new X500Name(CA_NAME);
    caKey = keys.getPrivate();
    caCert = signCertificate(caName, caKey, BigInteger.ZERO, new Date(), CA_VALID_IN_DAYS, caName, keys.getPublic(), true);
    PreparedStatement pstmt = connDb.prepareStatement("INSERT INTO ca (caID, caCert, caKeys) VALUES (1,?,?)");
    pstmt.setBytes(1, caCert.getEncoded());
    pstmt.setBytes(2, storeKeys("ca", caKey, new X509Certificate[] {caCert}, caPassword));
    pstmt.executeUpdate();
  }

  private static KeyPair generateKeyPair() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    // Both the CA and user key pairs are 2048-bit RSA, matching the SHA256withRSA signer in
    // signCertificate.
    generator.initialize(2048);
    return generator.generateKeyPair();
  }

  private static X509Certificate signCertificate(X500Name issuer, PrivateKey issuerKey, BigInteger serial, Date startDate, long days,
                                                 X500Name subject, PublicKey publicKey, boolean isCA) throws Exception {
    // notAfter is startDate plus whole days in milliseconds, e.g. days 365 adds 31 536 000 000 ms.
    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, serial, startDate,
                                                                          new Date(startDate.getTime() + days * DAY), subject, publicKey);
    // The basic constraints extension is marked critical; isCA true sets the flag that makes
    // getBasicConstraints return a non-negative value.
    builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCA));
    return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
  }

  private static byte[] storeKeys(String alias, PrivateKey key, X509Certificate[] chain, String password) throws Exception {
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    // load(null, null) initialises an empty in-memory store, which must happen before setKeyEntry.
    keyStore.load(null, null);
    // One password protects both the key entry and, through store, the whole file, so openKeyStore
    // and getKey can use the same string.
    keyStore.setKeyEntry(alias, key, password.toCharArray(), chain);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    keyStore.store(out, password.toCharArray());
    return out.toByteArray();
  }

  private static KeyStore openKeyStore(byte[] keyStore, String password) throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    // A wrong password and damaged data both surface here as exceptions from load.
    ks.load(new ByteArrayInputStream(keyStore), password.toCharArray());
    return ks;
  }
}
