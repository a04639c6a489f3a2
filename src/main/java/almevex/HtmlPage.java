/*
 * Writes every page of the application as ISO-8859-2 HTML: the header with the menu whose image
 * buttons PKIMenu reads, the footer, and the page of each job with its form. A page that takes a
 * message shows it above its form when it is not null.
 */
package almevex;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

//-----------------------------------------------------------------------------------
/** Klasa HtmlPage - ispis HTML strana.
*/
public class HtmlPage {

  /**
   * Set by startPage before getWriter, so the writer encodes each page in ISO-8859-2.
   */
  private static final String CONTENT_TYPE = "text/html; charset=iso-8859-2; hr"; // hrvatska lokalizacija
  private static final String FORM = "application/x-www-form-urlencoded";
  /**
   * Encodings passed to printForm; UPLOAD is used by the certificate check form because a file
   * field cannot be sent URL-encoded.
   */
  private static final String UPLOAD = "multipart/form-data";

  // Gumbi menija: ime slikovnog gumba (PKIMenu čita ime.x) i njegov natpis
  private static final String[][] MENU = {
    {"naslovnica", "Naslovnica"},
    {"izdavanje", "Izdavanje certifikata"},
    {"downloadcert", "Preuzimanje certifikata"},
    {"downloadkeys", "Preuzimanje ključeva"},
    {"provjera", "Provjera certifikata"},
    {"opoziv", "Opoziv certifikata"},
    {"crl", "Lista opozvanih certifikata"}};

  //----------------------------------------------------------------------------------
  /** Statička metoda - printHeader(). Ispisuje početak strane s naslovom i menijem.
   */
  public static void printHeader(PrintWriter out, String title) throws IOException {
    // The title appears twice: in the browser title here and in the blue heading after the menu.
    out.println("<html><head><title>PKI - " + title + "</title></head><body>");
    // All menu buttons share one form posting to PKIMenu; an image input sends its click position
    // as name.x and name.y, so the pressed button is told by the parameter name alone.
    out.println("<form method=\"post\" action=\"PKIMenu\"><table border=\"0\" cellspacing=\"0\" width=\"75%\" align=\"center\"><tr>");
    // One cell per MENU entry in array order; the label serves as both alt text and caption under
    // the button.
    for (int i = 0; i < MENU.length; i++) {
      out.println("<td align=\"center\"><input type=\"image\" name=\"" + MENU[i][0] + "\" src=\"images/gumb.png\" alt=\""
                  + MENU[i][1] + "\"><br><font size=\"2\">" + MENU[i][1] + "</font></td>");
    }
    out.println("</tr></table></form>");
    out.println("<h2 align=\"center\"><font color=\"blue\">" + title + "</font></h2>");
  }

  //----------------------------------------------------------------------------------
  /** Statička metoda - printFooter(). Ispisuje kraj strane.
   */
  public static void printFooter(PrintWriter out) throws IOException {
    out.println("<hr width=\"75%\" align=\"center\"><p align=\"center\"><font size=\"2\">PKI - certifikacijski centar</font></p>");
    out.println("</body></html>");
    // Every page ends through here, and the flush sends the buffered page before the servlet
    // returns.
    out.flush();
  }

  public static void printNaslovnica(HttpServletResponse response, String message) throws IOException {
    PrintWriter out = startPage(response, "Naslovnica", message);
    out.println("<p align=\"center\">Dobro došli u PKI certifikacijski centar. Ovdje možete zatražiti izdavanje certifikata, "
                + "preuzeti svoj certifikat, certifikat CA i spremnik ključeva, provjeriti i opozvati certifikat "
                + "te pregledati listu opozvanih certifikata. Izaberite radnju u meniju.</p>");
    printFooter(out);
  }

  public static void printIzdavanje(HttpServletResponse response, String message) throws IOException {
    // Posts to AlmeVex; the pkljuc values osobno and download are what decide the key download
    // permission stored with the certificate.
    printForm(response, "Izdavanje certifikata", message, "AlmeVex", FORM, new String[] {
      "Ime *", input("text", "ime"),
      "Prezime *", input("text", "prezime"),
      "E-mail *", input("text", "email"),
      "Grad *", input("text", "grad"),
      "Država (oznaka, npr. HR) *", input("text", "drzava"),
      "Organizacija *", input("text", "org"),
      "Organizacijska jedinica", input("text", "orgjed"),
      "Ime certifikata *", input("text", "imecert"),
      "Zaporka spremnika ključeva *", input("password", "password"),
      "Preuzimanje ključeva *", "<select name=\"pkljuc\"><option value=\"osobno\">osobno</option>"
                                + "<option value=\"download\">download s weba</option></select>"},
      "<input type=\"submit\" value=\"Izdaj certifikat\"><br><font size=\"2\">Polja označena * su obvezna.</font>");
  }

  public static void printIzdavanjeOK(HttpServletResponse response) throws IOException {
    printText(response, "Izdavanje certifikata", "Certifikat je uspješno izdan. Preuzmite ga na strani Preuzimanje certifikata; "
              + "njegov serijski broj potreban je za preuzimanje ključeva i opoziv.");
  }

  public static void printDownloadCert(HttpServletResponse response, String message) throws IOException {
    // Only the pressed submit button is sent with the form, so the presence of usercert or cacert
    // tells DownloadCert which certificate is wanted.
    printForm(response, "Preuzimanje certifikata", message, "DownloadCert", FORM, new String[] {
      "Ime", input("text", "ime"),
      "Prezime", input("text", "prezime"),
      "E-mail", input("text", "email")},
      "<input type=\"submit\" name=\"usercert\" value=\"Preuzmi korisnički certifikat\"> "
      + "<input type=\"submit\" name=\"cacert\" value=\"Preuzmi certifikat CA\">");
  }

  public static void printDownloadKeys(HttpServletResponse response, String message) throws IOException {
    // Shares ownerFields with the revocation form, so both servlets receive the same parameter
    // names.
    printForm(response, "Preuzimanje ključeva", message, "DownloadKeys", FORM, ownerFields(), "<input type=\"submit\" value=\"Preuzmi ključeve\">");
  }

  public static void printValidatingCert(HttpServletResponse response, String message) throws IOException {
    // The only multipart form, because it carries a file in the field cert.
    printForm(response, "Provjera certifikata", message, "ValidatingCert", UPLOAD, new String[] {"Certifikat (do 5 kB)", input("file", "cert")},
              "<input type=\"submit\" value=\"Provjeri certifikat\">");
  }

  public static void printValidatingCertOK(HttpServletResponse response) throws IOException {
    printText(response, "Provjera certifikata", "Certifikat je valjan.");
  }

  public static void printRevokeCert(HttpServletResponse response, String message) throws IOException {
    printForm(response, "Opoziv certifikata", message, "RevokeCert", FORM, ownerFields(), "<input type=\"submit\" value=\"Opozovi certifikat\">");
  }

  public static void printRevokeCertOK(HttpServletResponse response) throws IOException {
    printText(response, "Opoziv certifikata", "Certifikat je opozvan.");
  }

  public static void printException(HttpServletResponse response) throws IOException {
    // A fixed page with no detail of the failure, built like the other notice pages.
    printText(response, "Greška", "Došlo je do greške pri obradi zahtjeva. Pokušajte ponovno kasnije.");
  }

  // Početak strane: zaglavlje s menijem i poruka kad postoji
  private static PrintWriter startPage(HttpServletResponse response, String title, String message) throws IOException {
    // Must come before getWriter; the writer takes its encoding from the content type set at that
    // moment.
    response.setContentType(CONTENT_TYPE);
    PrintWriter out = response.getWriter();
    printHeader(out, title);
    // A null message prints nothing; any other string, even an empty one, prints a red paragraph
    // above the form.
    if (message != null) out.println("<p align=\"center\"><b><font color=\"red\">" + message + "</font></b></p>");
    return out;
  }

  // Strana s jednom obaviješću
  private static void printText(HttpServletResponse response, String title, String text) throws IOException {
    // Notice pages always pass a null message, so only the text paragraph follows the menu.
    PrintWriter out = startPage(response, title, null);
    out.println("<p align=\"center\">" + text + "</p>");
    printFooter(out);
  }

  // Obrazac: fields su parovi natpisa i polja, buttons gumbi ispod njih
  private static void printForm(HttpServletResponse response, String title, String message, String action, String enctype,
                                String[] fields, String buttons) throws IOException {
    PrintWriter out = startPage(response, title, message);
    // The enctype decides how the browser encodes the fields, URL-encoded for FORM and multipart
    // for UPLOAD.
    out.println("<form method=\"post\" action=\"" + action + "\" enctype=\"" + enctype + "\"><table border=\"0\" align=\"center\">");
    // fields is read in pairs, label at an even index and control after it, so its length must be
    // even; ownerFields gives 8 strings and so 4 rows.
    for (int i = 0; i < fields.length; i += 2) {
      out.println("<tr><td align=\"right\">" + fields[i] + "</td><td>" + fields[i + 1] + "</td></tr>");
    }
    out.println("<tr><td colspan=\"2\" align=\"center\">" + buttons + "</td></tr></table></form>");
    printFooter(out);
  }

  // Polja vlasnika certifikata za preuzimanje ključeva i opoziv
  private static String[] ownerFields() {
    // The same four fields serve key download and revocation: first name, surname, serial number
    // and key store password.
    return new String[] {
      "Ime", input("text", "ime"),
      "Prezime", input("text", "prezime"),
      "Serijski broj", input("text", "serbroj"),
      "Zaporka spremnika ključeva", input("password", "password")};
  }

  private static String input(String type, String name) {
    // Every text, password and file input gets the same width of 30.
    return "<input type=\"" + type + "\" name=\"" + name + "\" size=\"30\">";
  }
}
