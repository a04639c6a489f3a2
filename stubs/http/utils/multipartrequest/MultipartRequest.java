/*
 * Stand-in for the third-party multipart parser http.utils.multipartrequest, which no package
 * registry serves: only the members that ValidatingCert calls. ServletMultipartRequest does the
 * parsing.
 */
package http.utils.multipartrequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

public interface MultipartRequest {

  /** The names of the file fields in the request. */
  Enumeration getFileParameterNames();

  /** The contents of the named file field, or null when there are none. */
  InputStream getFileContents(String name) throws IOException;

  /** True when an uploaded file was longer than the request's maxReadBytes. */
  boolean isMaxBytesExceeded();
}
