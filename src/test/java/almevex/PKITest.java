/*
 * Every job of the application, through its servlets as web.xml joins them: an embedded Jetty
 * serves src/main/webapp at /pki on a free port, decoding form posts as ISO-8859-1 as the jetty
 * plugin does, against the MariaDB database pki that .ci/run loads. Surnames and e-mails are unique
 * to each run.
 */
package almevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class PKITest {

  /**
   * Pages are written in ISO-8859-2, so responses are decoded with it for expected text with
   * Croatian letters to match.
   */
  private static final Charset PAGE = Charset.forName("ISO-8859-2");
  /**
   * The start time in base 36 keeps this run's users apart from rows left by earlier runs, since
   * the tests never delete rows.
   */
  private static final String RUN = Long.toString(System.currentTimeMillis(), 36);
  private static final HttpClient CLIENT = HttpClient.newHttpClient();
  /**
   * Counter behind newUser; shared by all tests, so each call yields a new surname whatever order
   * the tests run in.
   */
  private static int users = 0;
  private static Server server;
  private static Connection connDb;
  private static String base;

  @BeforeClass
  public static void startServer() throws Exception {
    System.setProperty("org.eclipse.jetty.util.UrlEncoding.charset", "ISO-8859-1");
    // Port 0 lets the system choose a free port, read back from the first connector once the
    // server has started.
    server = new Server(0);
    server.setHandler(new WebAppContext("src/main/webapp", "/pki"));
    server.start();
    base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/pki/";
    // Reads the same settings file the webapp uses, so the test's own connection sees the rows the
    // servlets write.
    String[] ini = new CAHandler("src/main/webapp/WEB-INF").readingIniFile();
    connDb = DriverManager.getConnection(ini[0], ini[1], ini[2]);
  }

  @AfterClass
  public static void stopServer() throws Exception {
    connDb.close();
    server.stop();
  }

  // ---- one test a job

  @Test
  public void menuOpensEveryPage() throws Exception {
    // A plain GET of the context root must return a page carrying the menu form.
    assertTrue(new String(CLIENT.send(HttpRequest.newBuilder(URI.create(base)).build(), HttpResponse.BodyHandlers.ofByteArray()).body(), "UTF-8")
               .contains("action=\"PKIMenu\""));
    // Each pair is a menu button name and text expected on the page that button opens.
    String[][] pages = {{"naslovnica", "Dobro došli"}, {"izdavanje", "action=\"AlmeVex\""}, {"downloadcert", "action=\"DownloadCert\""},
                        {"downloadkeys", "action=\"DownloadKeys\""}, {"provjera", "action=\"ValidatingCert\""},
                        {"opoziv", "action=\"RevokeCert\""}, {"crl", "Lista opzvanih certifikata"}};
    for (String[] page : pages) {
      // The button name is the assertion message, so a failure shows which page did not open.
      assertTrue(page[0], page("PKIMenu", page[0] + ".x=5&" + page[0] + ".y=5").contains(page[1]));
    }
  }

  @Test
  public void issuesCertificate() throws Exception {
    String prezime = newUser();
    assertTrue(issue(prezime, "download").contains("Certifikat je uspješno izdan"));
    // endDate > NOW() comes back as a boolean column, true while the new certificate is in force.
    ResultSet row = query("SELECT downloadKeyFlag, crlFlag, validFlag, revokeDate, endDate > NOW() FROM cert, certinfid "
                          + "WHERE certID=serialNumber AND userSecondName=?", prezime);
    assertTrue(row.next());
    // download sets downloadKeyFlag; a fresh certificate has neither crlFlag nor validFlag set and
    // no revoke date.
    assertTrue(row.getBoolean(1));
    assertFalse(row.getBoolean(2) || row.getBoolean(3));
    assertEquals(null, row.getString(4));
    assertTrue(row.getBoolean(5));
  }

  @Test
  public void downloadsUserCertificate() throws Exception {
    // š arrives as ISO-8859-1 '\u00b9' from an ISO-8859-2 page and is folded to s in the file name
    String prezime = newUser();
    // replace changes every match, but only the first-name field contains ime=Ana: prezime holds
    // the surname and imecert has cert between ime and =, so the common name stays Ana plus the
    // surname.
    page("AlmeVex", issueForm(prezime, "osobno").replace("ime=Ana", "ime=%B9ana"));
    // form encodes š in ISO-8859-2 as %B9, the same bytes the issue request carried, so the stored
    // first name is found.
    HttpResponse<byte[]> file = post("DownloadCert", form("ime", "šana", "prezime", prezime, "email", "", "usercert", "Preuzmi"));
    assertEquals("attachment; filename=" + prezime.toLowerCase() + "_sana.cer", file.headers().firstValue("Content-Disposition").get());
    assertTrue(new String(file.body(), "US-ASCII").startsWith("-----BEGIN CERTIFICATE-----"));
    X509Certificate cert = certificate(file.body());
    // The certificate's serial must equal the certID column written for this user.
    assertEquals(serial(prezime), cert.getSerialNumber().intValue());
    assertTrue(cert.getSubjectX500Principal().getName().contains("CN=Ana " + prezime));
    ResultSet ca = query("SELECT caCert FROM ca");
    ca.next();
    // verify throws, failing the test, unless the certificate was signed by the key of the CA
    // certificate stored in ca.
    cert.verify(certificate(ca.getBytes(1)).getPublicKey());
  }

  @Test
  public void downloadsCACertificate() throws Exception {
    // Empty user fields with the cacert button still get the CA certificate.
    HttpResponse<byte[]> file = post("DownloadCert", form("ime", "", "prezime", "", "email", "", "cacert", "Preuzmi"));
    assertEquals("attachment; filename=cacert.cer", file.headers().firstValue("Content-Disposition").get());
    X509Certificate ca = certificate(file.body());
    // A self-signed CA verifies with its own public key.
    ca.verify(ca.getPublicKey());
    // getBasicConstraints returns -1 for a certificate without the CA flag, so a non-negative
    // value proves the flag is set.
    assertTrue(ca.getBasicConstraints() >= 0);
  }

  @Test
  public void downloadsKeyStore() throws Exception {
    String prezime = newUser();
    issue(prezime, "download");
    HttpResponse<byte[]> file = post("DownloadKeys", keysForm(prezime, serial(prezime), "tajna"));
    assertEquals("attachment; filename=" + prezime.toLowerCase() + "_ana.pfx", file.headers().firstValue("Content-Disposition").get());
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    keyStore.load(new ByteArrayInputStream(file.body()), "tajna".toCharArray());
    // The store made at issue holds one entry, so the first alias is the user's.
    String alias = keyStore.aliases().nextElement();
    assertNotNull(keyStore.getKey(alias, "tajna".toCharArray()));
    assertEquals(serial(prezime), ((X509Certificate) keyStore.getCertificate(alias)).getSerialNumber().intValue());
  }

  @Test
  public void validatesUploadedCertificate() throws Exception {
    String prezime = newUser();
    issue(prezime, "osobno");
    assertTrue(upload(certData(prezime)).contains("Certifikat je valjan."));
  }

  @Test
  public void revokesCertificate() throws Exception {
    String prezime = newUser();
    issue(prezime, "osobno");
    assertTrue(revoke(prezime).contains("Certifikat je opozvan."));
    ResultSet row = query("SELECT crlFlag, validFlag, revokeDate FROM cert, certinfid WHERE certID=serialNumber AND userSecondName=?", prezime);
    row.next();
    // Revocation must set both crlFlag and validFlag and fill revokeDate.
    assertTrue(row.getBoolean(1) && row.getBoolean(2));
    assertNotNull(row.getTimestamp(3));
  }

  @Test
  public void listsRevokedCertificates() throws Exception {
    String revoked = newUser();
    String valid = newUser();
    issue(revoked, "osobno");
    issue(valid, "osobno");
    revoke(revoked);
    String list = page("PKIMenu", "crl.x=1&crl.y=1");
    // The CRL page shows each revoked serial in a cell coloured #79B1EE; the closing < keeps
    // serial 12 from matching inside 123.
    assertTrue(list.contains("color=\"#79B1EE\">" + serial(revoked) + "<"));
    assertFalse(list.contains("color=\"#79B1EE\">" + serial(valid) + "<"));
  }

  @Test
  public void logsRefusedRequest() throws Exception {
    String sql = "SELECT COUNT(*) FROM errors WHERE programsModule='pki/RevokeCert' AND errorText='revoke cert error'";
    ResultSet before = query(sql);
    before.next();
    // A fresh surname has no certificate, so revoking serial 1 under it is refused and the refusal
    // must be logged.
    page("RevokeCert", keysForm(newUser(), "1", "tajna"));
    ResultSet after = query(sql);
    after.next();
    // Exactly one new error row per refused request.
    assertEquals(before.getInt(1) + 1, after.getInt(1));
  }

  // ---- the rules that the jobs rest on

  @Test
  public void refusesMissingMandatoryField() throws Exception {
    String prezime = newUser();
    // An empty first name must be refused before anything is written.
    assertTrue(page("AlmeVex", issueForm(prezime, "osobno").replace("ime=Ana", "ime=")).contains("Obvezno je ispuniti podatke označene *!"));
    assertFalse(query("SELECT certID FROM cert WHERE userSecondName=?", prezime).next());
  }

  @Test
  public void refusesSecondCertificateToHolderOfValidOne() throws Exception {
    String prezime = newUser();
    issue(prezime, "osobno");
    assertTrue(issue(prezime, "osobno").contains("Korisnik već posjeduje valjan certifikat!"));
    ResultSet count = query("SELECT COUNT(*) FROM cert WHERE userSecondName=?", prezime);
    count.next();
    // The second request must not have added a row.
    assertEquals(1, count.getInt(1));
  }

  @Test
  public void refusesKeysInPersonOrForWrongPassword() throws Exception {
    String inPerson = newUser();
    String download = newUser();
    issue(inPerson, "osobno");
    issue(download, "download");
    // A certificate issued with osobno refuses key download even with the right password, and a
    // wrong password is refused with the same message.
    assertTrue(page("DownloadKeys", keysForm(inPerson, serial(inPerson), "tajna")).contains("Nemate dozvolu za download ključeva!"));
    assertTrue(page("DownloadKeys", keysForm(download, serial(download), "kriva")).contains("Nemate dozvolu za download ključeva!"));
  }

  @Test
  public void refusesSerialNumberThatIsNoNumber() throws Exception {
    // Both servlets reject a serial that is not a number before looking anything up.
    assertTrue(page("DownloadKeys", keysForm("Horvat", "12a", "tajna")).contains("Pogrešan format serijskog broja!"));
    assertTrue(page("RevokeCert", keysForm("Horvat", "12a", "tajna")).contains("Pogrešan format serijskog broja!"));
  }

  @Test
  public void refusesUploadThatIsNoCertificateOrRevoked() throws Exception {
    // Text that is not a certificate is rejected before any database check.
    assertTrue(upload("nije certifikat".getBytes("US-ASCII")).contains("Datoteka nije certifikat!"));
    String prezime = newUser();
    issue(prezime, "osobno");
    revoke(prezime);
    assertTrue(upload(certData(prezime)).contains("Certifikat je opozvan!"));
  }

  @Test
  public void refusesSecondRevocation() throws Exception {
    String prezime = newUser();
    issue(prezime, "osobno");
    revoke(prezime);
    // A certificate that is already revoked cannot be revoked again.
    assertTrue(revoke(prezime).contains("Certikat se ne može opozvati!"));
  }

  // ---- helpers

  private static String newUser() {
    // Run tag, then x, then the counter, so surnames from the same run differ only in the trailing
    // number.
    return "Test" + RUN + "x" + (users++);
  }

  private static String issue(String prezime, String pkljuc) throws Exception {
    return page("AlmeVex", issueForm(prezime, pkljuc));
  }

  private static String revoke(String prezime) throws Exception {
    return page("RevokeCert", keysForm(prezime, serial(prezime), "tajna"));
  }

  private static String issueForm(String prezime, String pkljuc) throws Exception {
    // orgjed is empty so no OU is added; the password tajna is the one keysForm callers use to
    // open the key store.
    return form("ime", "Ana", "prezime", prezime, "email", prezime + "@example.com", "grad", "Zagreb", "drzava", "hr", "org", "Firma",
                "orgjed", "", "imecert", "Ana " + prezime, "password", "tajna", "pkljuc", pkljuc);
  }

  /**
   * serbroj is an Object so both an int from serial and text such as 12a can be passed.
   */
  private static String keysForm(String prezime, Object serbroj, String password) throws Exception {
    return form("ime", "Ana", "prezime", prezime, "serbroj", String.valueOf(serbroj), "password", password);
  }

  private static String form(String... fields) throws Exception {
    StringBuilder body = new StringBuilder();
    for (int i = 0; i < fields.length; i += 2) {
      // Values are percent-encoded as ISO-8859-2 bytes, as a browser sends them from these pages;
      // names are appended unencoded.
      body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "ISO-8859-2"));
    }
    return body.toString();
  }

  private static HttpResponse<byte[]> post(String servlet, String body) throws Exception {
    // The encoded body holds only ASCII characters, so converting it with ISO-8859-1 keeps its
    // bytes unchanged.
    return post(servlet, body.getBytes("ISO-8859-1"), "application/x-www-form-urlencoded");
  }

  private static HttpResponse<byte[]> post(String servlet, byte[] body, String contentType) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create(base + servlet)).header("Content-Type", contentType)
                                     .POST(HttpRequest.BodyPublishers.ofByteArray(body)).build();
    HttpResponse<byte[]> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofByteArray());
    // Refusals come back as ordinary pages, so every response, including refused ones, must have
    // status 200.
    assertEquals(200, response.statusCode());
    return response;
  }

  private static String page(String servlet, String body) throws Exception {
    return new String(post(servlet, body).body(), PAGE);
  }

  private static String upload(byte[] file) throws Exception {
    // The boundary is tied to the run; the part is named cert, like the file field of the upload
    // form.
    String boundary = "pki" + RUN;
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"cert\"; filename=\"cert.cer\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes("US-ASCII"));
    body.write(file);
    // The CRLF before the closing boundary ends the file content, so the certificate bytes are
    // sent unchanged.
    body.write(("\r\n--" + boundary + "--\r\n").getBytes("US-ASCII"));
    return new String(post("ValidatingCert", body.toByteArray(), "multipart/form-data; boundary=" + boundary).body(), PAGE);
  }

  private static X509Certificate certificate(byte[] data) throws Exception {
    return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
  }

  private static int serial(String prezime) throws Exception {
    // Surnames are unique per user and a second issue is refused, so the first row is that user's
    // only certificate.
    ResultSet row = query("SELECT certID FROM cert WHERE userSecondName=?", prezime);
    row.next();
    return row.getInt(1);
  }

  private static byte[] certData(String prezime) throws Exception {
    ResultSet row = query("SELECT certData FROM cert WHERE userSecondName=?", prezime);
    row.next();
    return row.getBytes(1);
  }

  private static ResultSet query(String sql, String... values) throws Exception {
    PreparedStatement pstmt = connDb.prepareStatement(sql);
    for (int i = 0; i < values.length; i++) pstmt.setString(i + 1, values[i]);
    return pstmt.executeQuery();
  }
}
