/*
 * Lets a user download a private key store as a .pfx file after proving ownership with a serial
 * number, first name, surname and the store's password. doPost validates the form and the serial
 * number format. checkCertAndDownloadKeys then looks up the cert row and returns the stored key
 * bytes only when key download is allowed, the certificate is not revoked and CAHandler accepts
 * the password. Every refusal shows one message and logs a fixed text through ErrorsHandler, while
 * exceptions show the error page and log their text.
 */
package almevex;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DownloadKeys extends HttpServlet {

  public void init() throws ServletException {
  }

  //----------------------------------------------------------------------------------
  /** Metoda - checkCertAndDownloadKeys(). Služi za pretraživanje baze podataka vezano za
   *  traženi certifikat te u slučaju positivnog odgovora vraća byte certKeys
   *  @param serNumber String
   *  @param fName String
   *  @param sName String
   *  @param password String
   *  @exception Exception
   *  @return byte[]
   */
  private byte[] checkCertAndDownloadKeys(String serNumber, String fName, String sName, String password) throws Exception {
    Connection connDb = null;
    try {
      byte[] certKeys = null;
      String dbUrl = null;
      String dbUsername = null;
      String dbPassword = null;
      String currDirectory = getServletContext().getRealPath("/WEB-INF");
      CAHandler cah = new CAHandler(currDirectory);
      // Učitaj init param parameters za CA iz inicijalizacijkse datoteke
      String[] dataBaseParam = cah.readingIniFile();
      dbUrl = dataBaseParam[0];
      dbUsername = dataBaseParam[1];
      dbPassword = dataBaseParam[2];
      // Spoji se na bazu podataka
      Class.forName("com.mysql.jdbc.Driver").newInstance();
      connDb = DriverManager.getConnection(dbUrl, dbUsername, dbPassword);
      // The row is matched on certID, so the serial number the user types is compared with the
      // certID column.
      String queryString = "SELECT certKeys, downloadKeyFlag, crlFlag FROM cert WHERE certID=? AND userSecondName=? AND userFirstName=?";
      PreparedStatement pstmt = connDb.prepareStatement(queryString);
      // parseInt cannot fail here because doPost has already parsed the same string successfully.
      pstmt.setInt(1, Integer.parseInt(serNumber));
      pstmt.setString(2, sName);
      pstmt.setString(3, fName);
      ResultSet certRS = pstmt.executeQuery();
      if (certRS.next()) {
        // downloadKeyFlag must be true and crlFlag false. A revoked certificate, or one whose keys
        // are not marked downloadable, returns null just as a wrong password does.
        if ((certRS.getBoolean(2)) && (!certRS.getBoolean(3))) {
          // The password is checked against the stored key store bytes themselves. Those bytes are
          // returned unchanged, not Base64-encoded as in DownloadCert.
          if (cah.checkPasswordForPrivateKeyStore(certRS.getBytes(1),password)) {
            certKeys = certRS.getBytes(1);
          }
        }
      }
      return certKeys;
    } // try
    catch (Exception e) {
      throw e;
    }
    finally {
      if (connDb != null) connDb.close();
    }
  } // checkCertAndDownloadKeys(String serNumber, String fName, String sName, String password)

  public void destroy() {
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    try {
      String varIme = request.getParameter("ime");
      String varPrezime = request.getParameter("prezime");
      String varSerBroj = request.getParameter("serbroj");
      String varPassword = request.getParameter("password");
      byte[] certKeys = null;
      // All four fields must be non-empty; a missing parameter makes equals throw
      // NullPointerException, which ends in the catch block.
      if (!varIme.equals("")&&!varPrezime.equals("")&&!varSerBroj.equals("")&&!varPassword.equals("")) {
        try {
          // Parsing here gives a non-numeric serial such as 12a its own message instead of failing
          // later inside the query code.
          Integer.parseInt(varSerBroj);
        }
        catch (java.lang.NumberFormatException nfe) {
          HtmlPage.printDownloadKeys(response, "Pogrešan format serijskog broja!");
          return;
        }
        certKeys = checkCertAndDownloadKeys(varSerBroj, varIme, varPrezime, varPassword);
        if (certKeys != null) {
          OutputStream fileOut = response.getOutputStream();
          // Uses the same transliteration as DownloadCert, so prezime "Horvat" and ime "Ana" give
          // horvat_ana.pfx.
          String filename = varPrezime.trim() + "_" + varIme.trim();
          filename = filename.toLowerCase();
          filename = filename.replace('\u00b9','s');
          filename = filename.replace('\u00e6','c');
          filename = filename.replace('\u00e8','c');
          filename = filename.replace('\u00f0','d');
          filename = filename.replace('\u00be','z');
          filename = filename.replaceAll("\\W","_");
          filename = filename + ".pfx";
          response.setContentType("application/x-download");
          response.setHeader("Content-Disposition", "attachment; filename=" + filename);
          fileOut.write(certKeys);
        } else {
          // No matching row, a revoked certificate, download not permitted and a wrong password
          // all reach this one message, and the logged text does not tell them apart.
          HtmlPage.printDownloadKeys(response, "Nemate dozvolu za download ključeva!");
          // Pronadji lokaciju programa i upiši grešku u bazu podataka
          String currDirectory = getServletContext().getRealPath("/WEB-INF");
          String hostAddress = request.getRemoteHost();
          String programmsModule = "pki/" + this.getServletName();
          ErrorsHandler.storeError(currDirectory, hostAddress, programmsModule, "download keys error");
        }
      } else {
          HtmlPage.printDownloadKeys(response, "Nisu unešeni svi podaci potrebni za download!");
      }
    }
    catch (Exception e) {
      HtmlPage.printException(response);
      // Pronadji lokaciju programa i upiši grešku u bazu podataka
      String currDirectory = getServletContext().getRealPath("/WEB-INF");
      String hostAddress = request.getRemoteHost();
      String programmsModule = "pki/" + this.getServletName();
      ErrorsHandler.storeError(currDirectory, hostAddress, programmsModule, e.toString());
    }
  }
}
