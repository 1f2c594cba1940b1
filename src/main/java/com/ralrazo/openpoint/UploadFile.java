package com.ralrazo.openpoint;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;

/**
 * Manages processing of an uploaded file.
 */
public class UploadFile {
  private boolean isDebugEnabled = AppLogger.logger.isDebugEnabled();
  
  /** File type - XML */
  private static final int FILE_TYPE_XML = 0;
  /** File type - Comma Separated Value */
  private static final int FILE_TYPE_CSV = 1;
  /** Uploaded file */
  private FileItem mobjUploadedFile = null;
  /** File Type */
  private int miFileType;
  
  /**
   * @param aobjUploadedFile A file uploaded by the user.
   */
  public UploadFile(FileItem aobjUploadedFile) {
    mobjUploadedFile = aobjUploadedFile;
    // The type is chosen by a case-insensitive name suffix. Any other name leaves the default, 0,
    // which equals FILE_TYPE_XML.
    if (aobjUploadedFile.getName().toLowerCase().endsWith("xml")) {
      miFileType = FILE_TYPE_XML;
    } else if (aobjUploadedFile.getName().toLowerCase().endsWith("csv")) {
      miFileType = FILE_TYPE_CSV;
    }
  }
  
  /**
   * @return List of data rows represented as Maps (colname=value).
   * @throws Exception If the file cannot be read correctly.
   */
  public List processFile() throws Exception {
    // The reader is obtained first. For CSV it is null, so the getRows call below would fail.
    OPFileReader lObjOPFileReader = getFileReader();
    String lsFileName = mobjUploadedFile.getName();
    InputStream lobjInputStream = mobjUploadedFile.getInputStream();
    List lObjList = lObjOPFileReader.getRows(lobjInputStream);

    // The per-row dump is built only when debug logging is on, because it concatenates every value
    // of every row.
    if (isDebugEnabled) {
      AppLogger.logger.debug("UploadFile.processFile: Received file '" + lsFileName + "'");
      for (ListIterator itDump = lObjList.listIterator(); itDump.hasNext();) {
        Map currentRow= (Map) itDump.next();
        
        String lsRow= "ROW: ";
        for (Iterator i = currentRow.entrySet().iterator(); i.hasNext(); ) {
           Map.Entry e = (Map.Entry) i.next();
           lsRow += e.getKey() + "=" + e.getValue() + "; ";
        }
        AppLogger.logger.debug("UploadFile.processFile: " + lsRow);
      }
    }

    return lObjList;
  }
  
  /**
   * @return Instance of class that will process the file.
   */
  private OPFileReader getFileReader() {
    OPFileReader lObjOPFileReader = null;
    
    if (miFileType == FILE_TYPE_XML) {
      lObjOPFileReader = new SAXReader();
    } else if (miFileType == FILE_TYPE_CSV) {
      // No CSV reader exists yet, so a CSV upload gets a null reader.
      lObjOPFileReader = null; // Must specify a valid FileReader for a CSV file
    }
    
    return lObjOPFileReader;
  }

}
