/*
 * Handles the certificate issuing form. It checks the mandatory fields, copies the input into a
 * CertUserData object and hands it, with the WEB-INF path, to CAHandler. The result of CAMain()
 * decides between the success page and a message about an existing valid certificate. Validation
 * messages redisplay the issuing form, and exceptions show the error page and are logged through
 * ErrorsHandler.
 */
package almevex;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AlmeVex extends HttpServlet {

  public void init() throws ServletException {
  }

  public void destroy() {
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    try {
      String varIme = request.getParameter("ime");
      String varPrezime = request.getParameter("prezime");
      String varEmail = request.getParameter("email");
      String varGrad = request.getParameter("grad");
      // toUpperCase runs before validation, so a missing drzava parameter throws
      // NullPointerException and goes to the catch block instead of producing the mandatory-field
      // message.
      String varDrzava = request.getParameter("drzava").toUpperCase();
      String varOrg = request.getParameter("org");
      String varOrgJed = request.getParameter("orgjed");
      String varImeCert = request.getParameter("imecert");
      String varPassword = request.getParameter("password");
      String varOpcijaPreuzimanjaKljuca = request.getParameter("pkljuc");
      // Procjeri obvezna polja
      if (varIme.equals("")|varPrezime.equals("")|varEmail.equals("")|varGrad.equals("")|varDrzava.equals("")|varOrg.equals("")|varImeCert.equals("")|varPassword.equals("")|varOpcijaPreuzimanjaKljuca.equals("")) {
        HtmlPage.printIzdavanje(response, "Obvezno je ispuniti podatke označene *!");
      }
      else {
        CertUserData newUserData = new CertUserData();
        newUserData.firstName = varIme;
        newUserData.secondName = varPrezime;
        newUserData.email = varEmail;
        newUserData.province = varGrad;
        newUserData.country = varDrzava;
        newUserData.organisation = varOrg;
        newUserData.organisationUnit = varOrgJed;
        newUserData.commonName = varImeCert;
        newUserData.password = varPassword;
        // Only the exact value osobno selects option 0; any other non-empty value selects 1.
        if (varOpcijaPreuzimanjaKljuca.equals("osobno")) newUserData.optionForPrivateKey = 0;
        else newUserData.optionForPrivateKey = 1;
        String currDirectory = getServletContext().getRealPath("/WEB-INF"); // pronadji lokaciju aplikacije
        // certValidInDays is not assigned in this method, so the handler receives it as 0.
        CAHandler newCAHandler = new CAHandler(newUserData, currDirectory);
        // Any false result from CAMain is reported as the user already holding a valid
        // certificate.
        if (newCAHandler.CAMain()) HtmlPage.printIzdavanjeOK(response);
          else {
              HtmlPage.printIzdavanje(response, "Korisnik već posjeduje valjan certifikat!");
          }
      } // else-unos ispravnih podataka
    } // try-doPost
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
