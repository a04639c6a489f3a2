/*
 * Serves certificate downloads from a form post. It either sends a user's certificate, looked up
 * by first name, surname and/or e-mail, or sends the CA certificate when the cacert field is
 * present. The user certificate is the first non-revoked match in the cert table and is
 * Base64-encoded through CAHandler before it is sent as a .cer attachment. The CA certificate
 * comes from CAHandler.loadCACertFromDataBase(). Missing certificates and incomplete input
 * redisplay the download page with a message, and any exception shows the error page and is
 * recorded through ErrorsHandler.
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

public class DownloadCert extends HttpServlet {

  public void init() throws ServletException {
  }

  public void destroy() {
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    try {
      byte[] cert;
      // The presence of usercert selects the user-certificate path, and it takes precedence over
      // cacert when both are posted.
      String varUserCert = request.getParameter("usercert");
      // new String rejects a null argument with NullPointerException, so a post without ime always
      // ends in the catch block and the error page.
      String varIme = new String(request.getParameter("ime"));
      String varPrezime = request.getParameter("prezime");
      String varEmail = request.getParameter("email");
      String varCACert = request.getParameter("cacert");
      if (varUserCert != null) {
        // The non-short-circuit | evaluates both operands, so email must be present even when both
        // names are filled. The check passes when both names are non-empty or the e-mail is
        // non-empty.
        if ((!varIme.equals("")&&!varPrezime.equals(""))|!varEmail.equals("")) {
          cert = getCertFromDataBase(varIme, varPrezime, varEmail);
          if (cert != null) {
            // The stream is obtained before the headers below are set; the headers still apply
            // because nothing has been written to it yet.
            OutputStream fileOut = response.getOutputStream();
            String filename = "cert";
            // Names take priority over e-mail for the file name; for example, prezime "Horvat" and
            // ime "Ana" give horvat_ana.cer.
            if (!varIme.equals("")&&!varPrezime.equals("")) {
              filename = varPrezime.trim() + "_" + varIme.trim();
              filename = filename.toLowerCase();
              // After lower-casing, five specific characters are folded to ASCII letters. The \W
              // step then turns any remaining character outside letters, digits and underscore,
              // such as a space, into an underscore.
              filename = filename.replace('\u00be','z');
              filename = filename.replace('\u00f0','d');
              filename = filename.replace('\u00e8','c');
              filename = filename.replace('\u00e6','c');
              filename = filename.replace('\u00b9','s');
              filename = filename.replaceAll("\\W","_");
            } else {
                // Only letters, digits and @ . _ + - survive in a name built from the e-mail;
                // every other character becomes an underscore.
                filename = varEmail.trim().replaceAll("[^A-Za-z0-9@._+-]","_");
            }
            filename = filename + ".cer";
            response.setContentType("application/x-download");
            // The file name is inserted unquoted, so it must hold no spaces or semicolons; both
            // sanitising branches above ensure that.
            response.setHeader("Content-Disposition", "attachment; filename=" + filename);
            fileOut.write(cert);
          } else {
              HtmlPage.printDownloadCert(response, "Certifikat ili ne postoji ili je opozvan!");
          }
        } else {
            HtmlPage.printDownloadCert(response, "Nisu unešeni svi podaci potrebni za download certifikata!");
        }
      } else {
          if (varCACert != null) {
            // CAHandler needs the WEB-INF path to find its ini file with the database settings.
            String currDirectory = getServletContext().getRealPath("/WEB-INF");
            CAHandler cah = new CAHandler(currDirectory);
            byte[] CACert = cah.loadCACertFromDataBase();
            if (CACert != null) {
              OutputStream fileOut = response.getOutputStream();
              String filename = "cacert.cer";
              response.setContentType("application/x-download");
              response.setHeader("Content-Disposition", "attachment; filename=" + filename);
              fileOut.write(CACert);
            } else {
              HtmlPage.printDownloadCert(response, "Certifikat ili ne postoji ili je opozvan!");
            }
          } else {
              // When neither button field was posted, the plain download page is shown with no
              // message.
              HtmlPage.printDownloadCert(response, null);
          }
      }
    }
    catch (Exception e) {
      // The error page is written first; storeError swallows its own failures, so logging cannot
      // disturb this response.
      HtmlPage.printException(response);
      // Pronadji lokaciju programa i upiši grešku u bazu podataka
      String currDirectory = getServletContext().getRealPath("/WEB-INF");
      String hostAddress = request.getRemoteHost();
      String programmsModule = "pki/" + this.getServletName();
      ErrorsHandler.storeError(currDirectory, hostAddress, programmsModule, e.toString());
    }
  }

  //----------------------------------------------------------------------------------
  /** Metoda - getCertFromDataBase(). Služi za pretraživanje baze podataka vezano za
   *  traženi certifikat. Vraća byte cert iz tablice cert ovisno o ulaznim parametrima ime, prezime i e-mail.
   *  @exception Exception
   *  @return byte[]
   */
  private byte[] getCertFromDataBase(String varIme, String varPrezime, String email) throws Exception {
    Connection connDb = null;
    try {
      byte[] certBuf = null;
      String dbUrl = null;
      String dbUsername = null;
      String dbPassword = null;
      // Pronadji lokaciju programa
      String currDirectory = getServletContext().getRealPath("/WEB-INF");
      CAHandler cah = new CAHandler(currDirectory);
      // Učitaj init param parameters za CA iz inicijalizacijkse datoteke
      String[] dataBaseParam = cah.readingIniFile();
      dbUrl = dataBaseParam[0];
      dbUsername = dataBaseParam[1];
      dbPassword = dataBaseParam[2];
      // Spoji se na bazu podataka
      Class.forName("com.mysql.jdbc.Driver").newInstance();
      connDb = DriverManager.getConnection(dbUrl,dbUsername,dbPassword);
      PreparedStatement pstmt = null;
      ResultSet certRS = null;
      // The query follows which inputs were filled. When all three are given, all three must
      // match; otherwise both names must match; otherwise the e-mail alone is used. crlFlag = 0
      // excludes revoked certificates in every branch.
      if(!varIme.equals("")&&!varPrezime.equals("")&&!email.equals("")) {
        pstmt = connDb.prepareStatement("SELECT certData FROM cert WHERE userSecondName=? AND userFirstName=? AND userMailAddress=? AND crlFlag=0");
        pstmt.setString(1, varPrezime);
        pstmt.setString(2, varIme);
        pstmt.setString(3, email);
        certRS = pstmt.executeQuery();
      } else {
          if(!varIme.equals("")&&!varPrezime.equals("")) {
            pstmt = connDb.prepareStatement("SELECT certData, crlFlag FROM cert WHERE userSecondName=? AND userFirstName=? AND crlFlag=0");
            pstmt.setString(1, varPrezime);
            pstmt.setString(2, varIme);
            certRS = pstmt.executeQuery();
          } else {
              // If all inputs were empty, no query runs and certRS stays null; doPost's check
              // means this method is never reached in that case.
              if(!email.equals("")) {
                pstmt = connDb.prepareStatement("SELECT certData, crlFlag FROM cert WHERE userMailAddress=? AND crlFlag=0");
                pstmt.setString(1, email);
                certRS = pstmt.executeQuery();
              }
          }
      }
      // Uzmi prvi pronađeni neopozvani certifikat
      if(certRS.next()) {
        // getString is used only to detect an SQL NULL in certData before the raw bytes are read.
        if(certRS.getString(1) != null) {
          certBuf = certRS.getBytes(1);
        }
      }
      if (certBuf !=null) {
        // The raw database bytes are converted by CAHandler.getBase64Cert; a null result makes
        // doPost show the "does not exist or revoked" message.
        certBuf = CAHandler.getBase64Cert(certBuf);
      }
      return certBuf;
    } // try
    catch (Exception e) {
      throw e;
    }
    finally {
      if (connDb != null) connDb.close();
    }
  } // getCertFromDataBase()
} // class DownloadCert
