/*
 * Dispatches clicks on the menu's image buttons to the matching page. An HTML image input submits
 * its click coordinates as name.x and name.y, so the presence of name.x shows which button was
 * pressed. The checks run in a fixed order and the first parameter present wins. The CRL button
 * renders its list through CRList, and any exception shows the error page and is logged through
 * ErrorsHandler.
 */
package almevex;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

//-----------------------------------------------------------------------------------
/** Klasa - PKIMenu. Servlet za rukovanje menijem web preglednika.
 */
public class PKIMenu extends HttpServlet {

  public void init() throws ServletException {
  }

  public void destroy() {
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    try {
      // A null value means this button was not the one submitted; any non-null value, even an
      // empty one, counts as pressed.
      String varNaslovnica = request.getParameter("naslovnica.x");
      String varIzdavanje = request.getParameter("izdavanje.x");
      String varDownloadCert = request.getParameter("downloadcert.x");
      String varDownloadKeys = request.getParameter("downloadkeys.x");
      String varProvjera = request.getParameter("provjera.x");
      String varOpoziv = request.getParameter("opoziv.x");
      String varCrl = request.getParameter("crl.x");
      if (varNaslovnica != null) {
        HtmlPage.printNaslovnica(response, null);
      }
      else {
          if (varIzdavanje != null) {
              HtmlPage.printIzdavanje(response, null);
          }
          else {
              if (varDownloadCert != null) {
                  HtmlPage.printDownloadCert(response, null);
              }
              else {
                  if (varDownloadKeys != null) {
                      HtmlPage.printDownloadKeys(response, null);
                  }
                  else {
                      if (varProvjera != null) {
                          HtmlPage.printValidatingCert(response, null);
                      }
                      else {
                          if (varOpoziv != null) {
                              HtmlPage.printRevokeCert(response, null);
                          }
                          else {
                              // If none of the expected parameters is present, no branch runs and
                              // nothing is written to the response.
                              if (varCrl != null) {
                                  // CRList needs the WEB-INF directory so that CAHandler can read
                                  // the database settings.
                                  String currDirectory = getServletContext().getRealPath("/WEB-INF");
                                  CRList.show(response, currDirectory);
                              }
                          }
                      }
                  }
              }
          }
      }
    }
    catch (Exception e) {
      // Failures from page rendering or the CRL query end here, and because storeError never
      // throws, this handler always completes.
      HtmlPage.printException(response);
      // Pronadji lokaciju programa i upiši grešku u bazu podataka
      String currDirectory = getServletContext().getRealPath("/WEB-INF");
      String hostAddress = request.getRemoteHost();
      String programmsModule = "pki/" + this.getServletName();
      ErrorsHandler.storeError(currDirectory, hostAddress, programmsModule, e.toString());
    }
  }
}
