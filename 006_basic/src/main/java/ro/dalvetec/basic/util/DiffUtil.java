package ro.dalvetec.basic.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.dalvetec.basic.io.IOStreamUtil;

/**
 * List of utilities for diff.
 */
public class DiffUtil {

  /**
   * Exception thrown by this component for different messages.
   */
  public static class DiffUtilException extends Exception {
    
    /**
     * Constructor.
     * 
     * @param message Exception message. 
     */
    public DiffUtilException(String message) {
      super(message);
    }
    
  }
  
  /** 
   * Size of the buffer used for compare.
   */
  public static int BYTE_BUF_SIZE = 2 * 1024;

  /**
   * Compare two files ignoring the CR character (dec = 13).
   * 
   * @param is1 Input stream.
   * @param is2 Input stream.
   * @return <code>true</code> if the contents are equal when ignoring CR characters.
   */
  public static boolean byteCompareFilesIgnoreCR(InputStream is1, InputStream is2) {
    BufferedInputStream fis1 = null;
    BufferedInputStream fis2 = null;
    try {
      fis1 = new BufferedInputStream(is1);
      fis2 = new BufferedInputStream(is2);
      int b1 = -1;
      int b2 = -1;
      while (true) {
        // Go to next char for fis1
        b1 = fis1.read();
        // CR bytes are skipped on each stream on their own, so "a\r\nb" equals "a\nb" and a CR
        // anywhere is ignored.
        while (b1 == 13) {
          b1 = fis1.read();
        }
        // Go to next char for fis2
        b2 = fis2.read();
        while (b2 == 13) {
          b2 = fis2.read();
        }
        // Compare the two chars
        if (b1 != b2) {
          return false;
        }
        // The two char are equals, are they EOF chars?
        if (b1 == -1 && b2 == -1) {
          break;
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    } finally {
      // Both streams are closed here, including the ones the caller passed in.
      closeSilently(fis1);
      closeSilently(fis2);
    }

    return true;
  }

  /**
   * <b>ENG:</b><br>
   * Closes an input stream silently <br>
   * <br>
   * <b>RO:</b><br>
   * Închide un stream de intare fără a declanșa excepții. <br>
   * 
   * @param is Input stream che close.
   */
  private static void closeSilently(InputStream is) {
    if (is != null) {
      try {
        is.close();
      } catch (IOException e) {
        // A close failure is only logged at debug level, so it never changes the result.
        LOGGER.debug(e, e);
      }
    }
  }

  private static final Logger LOGGER = LogManager.getLogger(DiffUtil.class.getName());
  
  /**
   * Compare two files.
   * 
   * @param is1 Input stream.
   * @param is2 Input stream.
   * @param fileDesc1 File name for description only.
   * @param fileDesc2 File name for description only.
   * 
   * @throws DiffUtilException Thrown in different situations. The string message from
   * the exception tells information about different content.  
   */
  public static void byteCompareFiles(InputStream is1, InputStream is2,
          String fileDesc1, String fileDesc2)
          throws DiffUtilException {
    BufferedInputStream fis1 = null;
    BufferedInputStream fis2 = null;
    try {
      fis1 = new BufferedInputStream(is1);
      fis2 = new BufferedInputStream(is2);
      final byte b1Bytes[] = new byte[BYTE_BUF_SIZE];
      final byte b2Bytes[] = new byte[BYTE_BUF_SIZE];
      int b1;
      int b2;
      int posInInput = 0;
      while (true) {
        // Read buffer from stream 1
        b1 = IOStreamUtil.readFully(fis1, b1Bytes);
        // Read buffer from stream 2
        b2 = IOStreamUtil.readFully(fis2, b2Bytes);
        
        DiffUtilException differentSizedEx = null;
        // Only the shorter read length is compared, so a content difference is reported before a
        // size difference.
        int len = b1;
        if (b1 < b2) {
          differentSizedEx = new DiffUtilException("File '" + fileDesc2 +
              "' is longer than file '" + fileDesc1 + "'");
        } else if (b1 > b2) {
          len = b2;
          differentSizedEx = new DiffUtilException("File '" + fileDesc1 +
          "' is longer than file '" + fileDesc2 + "'");
        }
        // Are they both EOF?
        if (b1 == b2 && b1 == -1) {
          break;
        }
        for (int i = 0; i < len; i++) {
          if (b1Bytes[i] != b2Bytes[i]) {
              // posInInput counts across buffers, so this is the offset from the start of the
              // stream.
              throw new DiffUtilException("Files are different starting with offset " + posInInput);
          }
          posInInput++;
        }
        if (differentSizedEx != null) {
          // After all byte-by-byte content is OK, throw the exception about different sized files.
          throw differentSizedEx;
        }
      }
    } catch(IOException e) {
      // Only the message of the I/O error is kept.
      throw new DiffUtilException(e.getMessage());
    } finally {
      closeSilently(fis1);
      closeSilently(fis2);
    }
  }

}
