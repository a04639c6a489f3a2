/*
 * Stand-in for the third-party multipart parser http.utils.multipartrequest, which no package
 * registry serves: only the members that ValidatingCert calls. It hands the parsing on to
 * commons-fileupload.
 */
package http.utils.multipartrequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class ServletMultipartRequest implements MultipartRequest {

  private final Map<String, FileItem> files = new LinkedHashMap<String, FileItem>();
  private boolean maxBytesExceeded = false;

  /**
   * Parses the request. Files up to sizeThreshold bytes stay in memory, larger ones are kept in
   * repository (the system's temporary folder when null); a file longer than maxReadBytes is
   * not kept and sets isMaxBytesExceeded().
   */
  public ServletMultipartRequest(HttpServletRequest request, int maxReadBytes, int sizeThreshold, File repository)
      throws IOException {
    ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory(sizeThreshold, repository));
    upload.setFileSizeMax(maxReadBytes);
    try {
      for (FileItem item : upload.parseRequest(request)) {
        if (!item.isFormField()) files.put(item.getFieldName(), item);
      }
    }
    catch (FileUploadBase.FileSizeLimitExceededException e) {
      maxBytesExceeded = true;
      files.put(e.getFieldName(), null);
    }
    catch (FileUploadException e) {
      throw new IOException(e);
    }
  }

  public Enumeration getFileParameterNames() {
    return Collections.enumeration(files.keySet());
  }

  public InputStream getFileContents(String name) throws IOException {
    FileItem item = files.get(name);
    return item == null ? null : item.getInputStream();
  }

  public boolean isMaxBytesExceeded() {
    return maxBytesExceeded;
  }
}
