/*
 * Renders the certificates from the certinfid table whose validFlag is 1 as an HTML table written
 * straight to the servlet response. show() reads the database connection settings through
 * CAHandler.readingIniFile(), runs one query, and then streams a header, one row per result and a
 * footer through HtmlPage. Callers pass the WEB-INF directory so that CAHandler can locate its ini
 * file.
 */
package almevex;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.http.HttpServletResponse;

//-----------------------------------------------------------------------------------
/** Klasa CRList - certificate revocation list.
*/
public class CRList {

  /**
   * Sets ISO-8859-2 so the Croatian labels render correctly; setContentType must run before
   * getWriter for this charset to take effect on the writer.
   */
  private static final String CONTENT_TYPE = "text/html; charset=iso-8859-2; hr"; // hrvatska lokalizacija

  //----------------------------------------------------------------------------------
  /** Statička metoda - show(). Služi za ispis liste opozvanih certifikata.
   *  @param response HttpServletResponse
   *  @param currDirectory String
   *  @exception Exception
   */
  public static void show(HttpServletResponse response, String currDirectory) throws Exception {
    Connection connDb = null;
    try {
      String dbUrl = null;
      String dbUsername = null;
      String dbPassword = null;
      CAHandler cah = new CAHandler(currDirectory);
      // The ini values are positional: index 0 is the URL, 1 the user name and 2 the password, the
      // same layout every class in this package reads.
      String[] dataBaseParam = cah.readingIniFile();
      dbUrl = dataBaseParam[0];
      dbUsername = dataBaseParam[1];
      dbPassword = dataBaseParam[2];
      // Loading the MySQL driver class registers it with DriverManager, so getConnection can find
      // a driver for the URL.
      Class.forName("com.mysql.jdbc.Driver").newInstance();
      connDb = DriverManager.getConnection(dbUrl,dbUsername,dbPassword);
      Statement stQuery = connDb.createStatement();
      // Only rows with validFlag equal to 1 are listed; columns are read by position below, so the
      // select order must stay serial number, start, end, revoke.
      ResultSet certRS = stQuery.executeQuery("SELECT serialNumber, startDate, endDate, revokeDate FROM certinfid WHERE validFlag = 1");
      // HTML strana
      response.setContentType(CONTENT_TYPE);
      PrintWriter out = response.getWriter();
      HtmlPage.printHeader(out,"Certificate Revocation List");
      out.println("<table border=\"0\" cellspacing=\"0\" width=\"75%\" align=\"center\">");
      out.println("<tr><td colspan=\"4\"><hr width=\"100%\" align=\"center\"></td></tr>");
      out.println("<tr><td align=\"center\" bgcolor=\"blue\" colspan=\"4\"><b><font size=\"4\" color=\"white\">Lista opzvanih certifikata</font></b></td></tr>");
      out.println("<tr><td colspan=\"4\"><hr width=\"100%\" align=\"center\"></td></tr>");
      out.println("<tr><td colspan=\"4\">&nbsp;</td></tr>");
      // zaglavlja dstupaca
      out.println("<tr><td bgcolor=\"#79B1EE\" align=\"center\"><b><font size=\"3\" color=\"white\">Serijski broj</font></b></td>"
                   +"<td bgcolor=\"#146FF4\" align=\"center\"><b><font size=\"3\" color=\"white\">Datum i vrijeme izdavanja</font></b></td>"
                   +"<td bgcolor=\"#145BD0\" align=\"center\"><b><font size=\"3\" color=\"white\">Datum i vrijeme isteka</font></b></td>"
                   +"<td bgcolor=\"#0F50BB\" align=\"center\"><b><font size=\"3\" color=\"white\">Datum i vrijeme opoziva</font></b></td></tr>");
      // Flushing after the header and again after each row sends the table to the browser
      // incrementally instead of holding it all in the buffer.
      out.flush();
      while(certRS.next()) {
        // Each timestamp is printed as getDate then getTime of the same column, separated by a
        // space; a NULL column prints as "null null" through string concatenation.
        out.println("<tr><td align=\"left\"><b><font size=\"4\" color=\"#79B1EE\">"+ certRS.getInt(1) +"</font></b></td>"+
                    "<td align=\"center\"><b><font size=\"3\" color=\"#146FF4\">"+ certRS.getDate(2) +" "+ certRS.getTime(2) +"</font></b></td>"+
                    "<td align=\"center\"><b><font size=\"3\" color=\"#145BD0\">"+ certRS.getDate(3) +" "+ certRS.getTime(3) +"</font></b></td>"+
                    "<td align=\"right\"><b><font size=\"3\" color=\"#0F50BB\">"+ certRS.getDate(4) +" "+ certRS.getTime(4) +"</font></b></td></tr>");
        out.flush();
      }
      out.println("<tr><td colspan=\"4\"><hr width=\"100%\" align=\"center\"></td></tr>");
      out.println("</table>");
      HtmlPage.printFooter(out);
    }
    catch(Exception e) {
      throw e;
    }
    finally {
      if (connDb != null) connDb.close();
    }
  }
}
