/*
 * Handles a POST request to revoke a certificate. doPost checks that the first name, surname,
 * serial number and password are all non-empty and that the serial number parses as an int, then
 * calls checkCertAndRevoke. That method reads the database connection settings through a CAHandler
 * built on the WEB-INF path and looks up a matching row that is not yet revoked. It checks the
 * password against the stored key bytes, and only on success marks both the cert row and its
 * certinfid row as revoked. Every failure is shown through HtmlPage and logged through
 * ErrorsHandler.
 */
package almevex;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *	RevokeCert.java - unos podataka i provjera uvjeta za opoziv certifikata,
 *			po dobivenoj HTTP POST poruci.
 */

public class RevokeCert extends HttpServlet {

    /**
     *	Funkcija osnovne provjere ulaznih podataka za obradu zahtjeva
     *      za opoziv certifikata. Ukoliko sve provjere prodju, oznacava
     *      certifikat opozvanim u bazi i vraca true, inace vraca false.
     */
    
    private boolean checkCertAndRevoke(String serNumber, String fName, String sName, String password) throws Exception {

        Connection connDb = null;
        try {
            // Stays false unless the row exists, is not already revoked and the password check
            // passes, so every other path reports failure.
            boolean retValue = false;

            String dbUrl = null;
            String dbUsername = null;
            String dbPassword = null;

            // Real filesystem path of WEB-INF; CAHandler is built on it, and errors are logged
            // under it.
            String currDirectory = getServletContext().getRealPath("/WEB-INF");

            //prva provjera - certifikat se pronadje u bazi i certifikat nije opozvan
            CAHandler cah = new CAHandler(currDirectory);

            // Used as three entries in order: database URL, user name, password.
            String[] dataBaseParam = cah.readingIniFile();

            dbUrl = dataBaseParam[0];
            dbUsername = dataBaseParam[1];
            dbPassword = dataBaseParam[2];

            // Gives revokeDate as a 14-character string of year, month, day, hour, minute and
            // second with no separators.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            Date revDate = new Date();

            // Loads the MySQL JDBC driver class so DriverManager can resolve the connection URL.
            Class.forName("com.mysql.jdbc.Driver").newInstance();
           
            connDb = DriverManager.getConnection(dbUrl, dbUsername, dbPassword);
            
            // Matching on serial number and both names means a correct serial with a wrong name
            // finds no row and the request fails.
            PreparedStatement pstm = connDb.prepareStatement("SELECT certKeys, crlFlag FROM cert WHERE certID=? AND userSecondName=? AND userFirstName=?");

            // doPost has already checked that serNumber parses as an int, so this parse does not
            // throw when called from there.
            pstm.setInt(1, Integer.parseInt(serNumber));
            pstm.setString(2, sName);
            pstm.setString(3, fName);

            ResultSet certRS = pstm.executeQuery();

            //ako postoji takav certifikat - inace retVal=false
            if(certRS.next()) {
                // Column 2 is crlFlag; a true value means the cert is already revoked, so a
                // repeated request returns false instead of revoking again.
                if(!certRS.getBoolean(2)) {
                    //dobiveni kljuc provjeriti sa sifrom...
                    retValue = cah.checkPasswordForPrivateKeyStore(certRS.getBytes(1), password);
                    if(retValue) {
                        //opozvati certifikat...
                        String setRevokeFlag = "UPDATE cert SET crlFlag=1 WHERE certID=?";
                        // Reuses pstm for the first update, which keys on certID in cert.
                        pstm = connDb.prepareStatement(setRevokeFlag);
                        pstm.setInt(1, Integer.parseInt(serNumber));
                        pstm.executeUpdate();

                        // The second update keys on the same number as serialNumber in certinfid,
                        // setting validFlag=1 and the formatted revocation time.
                        setRevokeFlag = "UPDATE certinfid SET validFlag=1, revokeDate=? WHERE serialNumber=?";
                        pstm = connDb.prepareStatement(setRevokeFlag);
                        pstm.setString(1, sdf.format(revDate));
                        pstm.setInt(2, Integer.parseInt(serNumber));
                        pstm.executeUpdate();
                    }
                }
            }

            return retValue;
        }
        catch(Exception e) {
            // Rethrows unchanged so doPost's catch shows the exception page and logs e.toString().
            throw e;
        }
        finally {
            if(connDb != null) connDb.close();
        }

    }

// <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">

    /**
     * Handles the HTTP <code>POST</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            String varIme = request.getParameter("ime");
            String varPrezime = request.getParameter("prezime");
            String varSerBroj = request.getParameter("serbroj");
            String varPassword = request.getParameter("password");

            // All four parameters must be non-empty; if any is empty, the missing-data message is
            // shown and nothing is queried.
            if(!(varIme.equals("") || varPrezime.equals("") || varSerBroj.equals("") || varPassword.equals(""))) {
                //provjeriti jesu li mu podaci dobro zadani
                try {
                    // Parsed only to validate; the value is discarded and parsed again inside
                    // checkCertAndRevoke.
                    Integer.parseInt(varSerBroj);
                }
                catch(NumberFormatException nfe) {
                    // For example serbroj "12a" gets the format message and returns before any
                    // database access.
                    HtmlPage.printRevokeCert(response, "Pogre\u0161an format serijskog broja!");                    
                    return;
                }

                if(checkCertAndRevoke(varSerBroj, varIme, varPrezime, varPassword))
                    HtmlPage.printRevokeCertOK(response);
                else {
                    // A false result covers a missing row, an already revoked cert and a wrong
                    // password alike; all get one message and the same log text.
                    HtmlPage.printRevokeCert(response, "Certikat se ne mo\u017ee opozvati!");
                    String currDirectory = getServletContext().getRealPath("/WEB-INF");
                    String hostAddress = request.getRemoteHost();
                    // Module name is "pki/" followed by the configured servlet name, the same form
                    // used in the catch block.
                    String programmsModule = "pki/" + getServletName();

                    ErrorsHandler.storeError(currDirectory, hostAddress,
                            programmsModule, "revoke cert error");
                }
            }
            else
                HtmlPage.printRevokeCert(response, "Nisu une\u0161eni svi podaci potrebni za opoziv certifikata!");
        }
        catch( Exception e) {

            // Reached for exceptions from parameter handling, database access or CAHandler; the
            // generic exception page is shown and the exception text logged.
            HtmlPage.printException(response);

            //write a new error into the error log in the web-inf directory
            String currDirectory = getServletContext().getRealPath("/WEB-INF");
            String hostAddress = request.getRemoteHost();
            String programmsModule = "pki/" + getServletName();

            ErrorsHandler.storeError(currDirectory, hostAddress, programmsModule, e.toString());
          }
    }

     /**
     * Destroys the servlet.
     */
    
    public void destroy() {
    }

     /**
     * Initalizes the servlet.
     */
    
    public void init() throws ServletException {
    }


// </editor-fold>
}
