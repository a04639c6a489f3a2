/*
 * Records one row per failure in the errors table, using the database settings from the CAHandler
 * ini file. Each servlet's catch block calls storeError after writing the error page.
 */
package almevex;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;

//-----------------------------------------------------------------------------------
/** Klasa ErrorsHandler.
*/
public class ErrorsHandler {

  //---------------------------------------------------------------------------------
  /** Metoda - storeError(). Služi upisivanju grešaka u tablicu errors
   *  @param currDirectory String putanja do poslužiteljskog direktorija
   *  @param hostAddress String adresa klijentskog računala
   *  @param programsModul String programski modul u kojem je nastala iznimka
   *  @param error String string-ifirana iznimka
   */
  static void storeError(String currDirectory, String hostAddress, String programsModul, String error) {
    Connection connDb = null;
    // Every exception, including a missing ini file or an unreachable database, is swallowed, so
    // callers can use this inside their own catch blocks without risking a second failure.
    try {
      String dbUrl = null;
      String dbUsername = null;
      String dbPassword = null;
      // Učitaj init param parameters za CA iz inicijalizacijkse datoteke
      CAHandler cah = new CAHandler(currDirectory);
      String[] dataBaseParam = cah.readingIniFile();
      dbUrl = dataBaseParam[0];
      dbUsername = dataBaseParam[1];
      dbPassword = dataBaseParam[2];
      // Upiši u bazu podataka tablicu errors u formatu yyyyMMddHHmmss
      Date dateAndTime = new Date();
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
      Class.forName("com.mysql.jdbc.Driver").newInstance();
      connDb = DriverManager.getConnection(dbUrl,dbUsername,dbPassword);
      // Values are bound by position, so the errors table must have exactly four columns in this
      // order: time, host, module and error text.
      String sqlErrInsert = "INSERT INTO errors VALUES(?,?,?,?)";
      PreparedStatement pstmt = connDb.prepareStatement(sqlErrInsert);
      pstmt.setString(1, sdf.format(dateAndTime));
      pstmt.setString(2, hostAddress);
      pstmt.setString(3, programsModul);
      pstmt.setString(4, error);
      pstmt.executeUpdate();
    }
    catch (Exception e) {
      // greške pri upisu se zanemaruju
    }
    finally {
      try {
        if (connDb != null) connDb.close();
      }
      catch (Exception e) {
        // ni greška pri zatvaranju veze se ne javlja
      }
    }
  }
}
