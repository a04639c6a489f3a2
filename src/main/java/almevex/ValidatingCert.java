/*
 * Accepts a multipart upload of a certificate file of at most 5 KB and reports whether it is
 * valid. doPost parses the request with ServletMultipartRequest and handles only the first file
 * parameter. It rejects oversize or empty content, copies the bytes read into an array of exact
 * length and passes it to CAHandler.validatingCertificate, built on the WEB-INF path. The returned
 * string "OK" selects the success page; any other string is shown as the error text. The oversize,
 * empty and not-a-certificate cases and any exception are logged through ErrorsHandler under
 * "pki/" plus the servlet name.
 */
package almevex;

import http.utils.multipartrequest.MultipartRequest;
import http.utils.multipartrequest.ServletMultipartRequest;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *	ValidatingCert.java - unos podataka i provjera uvjeta za obradu svojstava
 *			poslanog certifikata.
 * 
 */

public class ValidatingCert extends HttpServlet {

    //moze se prihvatiti samo do 5kB
    private static final int MAXREADBYTES = 5 * 1024;

// <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">

    /** 
     * Handles the HTTP <code>POST</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            // MAXREADBYTES (5120 bytes) is passed as the upload limit; the same constant sizes the
            // read buffer below, so an accepted file is never larger than the buffer.
            MultipartRequest parser = new ServletMultipartRequest(request, MAXREADBYTES, 101, null);
            // Yields the names of the file fields found in the request body.
            Enumeration en = parser.getFileParameterNames();

            //only the first file parameter in the document body is handled
            if (en.hasMoreElements()) {
                String name = (String)en.nextElement();
                InputStream in = parser.getFileContents(name);

                // Oversize uploads are rejected and logged as too large before any bytes are read
                // from the stream.
                if(parser.isMaxBytesExceeded()) {
                    HtmlPage.printValidatingCert(response, "Datoteka je prevelika!");

                    //write a new error into the error log in the web-inf directory
                    String currDirectory = getServletContext().getRealPath("/WEB-INF");
                    String hostAddress = request.getRemoteHost();
                    String programmsModule = "pki/" + getServletName();

                    ErrorsHandler.storeError(currDirectory, hostAddress, programmsModule,
                          "upload cert error: file is to large");

                    return;
                }

                // A null stream shows the form page again with a null message and logs nothing.
                if(in != null) {
                    byte[] buffer = new byte[MAXREADBYTES];
                    byte[] cert = null;
                    int readBytes = 0;

                    //Wrap the input stream with a buffered input stream for efficiency
                    BufferedInputStream input = new BufferedInputStream(in);
                    // A single read into the buffer; readBytes is at most 5120, and -1 if the
                    // stream is already at its end.
                    readBytes = input.read(buffer);

                    //make a new byte array that is only the size of the supplied data
                    cert = CAHandler.copyByteArray(buffer, readBytes);

                    // A null copy is treated as an empty file: the empty-file message is shown,
                    // the case is logged and nothing is validated.
                    if(cert == null) {
                        HtmlPage.printValidatingCert(response, "Datoteka je prazna!");
                        //write a new error into the error log in the web-inf directory
                        String currDirectory = getServletContext().getRealPath("/WEB-INF");
                        String hostAddress = request.getRemoteHost();
                        String programmsModule = "pki/" + getServletName();

                        ErrorsHandler.storeError(currDirectory, hostAddress, programmsModule,
                          "upload cert error: file is empty");

                        return;
                    }

                    //provjera certifikata

                    String currDirectory = getServletContext().getRealPath("/WEB-INF");
                    CAHandler CAH = new CAHandler(currDirectory);

                    // Returns either "OK" or a message that is shown to the user as it stands.
                    String message = CAH.validatingCertificate(cert);

                    if(message.equals("OK"))
                        HtmlPage.printValidatingCertOK(response);
                    else {
                        HtmlPage.printValidatingCert(response, message);
                        // Only the not-a-certificate message is logged; other validation messages
                        // are shown without a log entry.
                        if(message.compareTo("Datoteka nije certifikat!") == 0) {
                                    //write a new error into the error log in the web-inf
                                    //directory
                                    String hostAddress = request.getRemoteHost();
                                    String programmsModule = "pki/" + getServletName();

                                    ErrorsHandler.storeError(currDirectory, hostAddress, programmsModule,
                                    "upload cert error: file is not cert");
                                }
                            }
                }
                else
                    HtmlPage.printValidatingCert(response, null);
            }
            else
                HtmlPage.printValidatingCert(response, null);
        }
        catch( Exception e) {
            // Exceptions from parsing, reading or validation all produce the generic exception
            // page, with e.toString() written to the error log.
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
