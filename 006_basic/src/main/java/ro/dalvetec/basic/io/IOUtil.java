package ro.dalvetec.basic.io;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.dalvetec.annotations.ModifiedFromTests;
import ro.dalvetec.annotations.obfuscate.SkipLevel;
import ro.dalvetec.annotations.obfuscate.SkipObfuscate;
import ro.dalvetec.basic.util.URLUtil;

/**
 * Standard utility methods.
 *
 */
@SkipObfuscate(classes = SkipLevel.NOT_SPECIFIED, fields = SkipLevel.NOT_SPECIFIED, methods = SkipLevel.PUBLIC)
public class IOUtil {

  /**
   * Private constructor. Class is not instantiable.
   */
  private IOUtil() {}

  /**
   * Logger for logging.
   */
  private static Logger logger = LogManager.getLogger(IOUtil.class.getName()); 

  /**
   * Set it to true to make OOM errors log a fatal error and not throw an exception.
   */
  @ModifiedFromTests
  public static Boolean logOutOfMemoryForTc = false;

	/**
	 * Remove the CR character ("\r") from this string.
	 * 
	 * @param str The string to process.
	 * @return The string with the CR characters removed.
	 */
	public static final String removeCRCharactes(String str) {
		// With no CR, the same instance is returned without copying.
		if (str.contains("\r")){
			int length = str.length();
			StringBuilder toReturn = new StringBuilder(length);
			char ch;
			for (int i = 0; i < length; i++) {
				ch = str.charAt(i);
				if (ch != '\r'){
				  toReturn.append(ch);
				}
			}
			return toReturn.toString();
		} else {
			return str;
		}
	}

	/**
	 * Get the file size as a string in "123 bytes", "1.23 KB" or "4.56 MB" format.
	 *
	 * @param fileSize	The file length in bytes.
	 * @return	The file size as string.
	 */
	public static final String getFileSizeAsString(long fileSize) {
		// 1023 gives "1023 bytes", 1536 gives "1.5 KB" and 1048576 gives "1 MB". Larger sizes stay
		// in MB. Separators follow the default locale.
		if (fileSize < 1024) return (fileSize + " bytes");
		double fs = fileSize;
		NumberFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		if ((fs / 1024.) < 1024) {
			return (df.format(fs / 1024.) + " KB");
		} else {
			return (df.format(fs / (1024. * 1024.)) + " MB");
		}
	}

	/**
	 * Change the file's extension to the new value.
	 *
	 * @param file The file to change the extension.
	 * @param extension The new extension.
	 * @return The new file with the changed extension.
	 */
	public static final File changeFileExtension(File file, String extension) {
		// A null or empty extension returns the same File unchanged.
		if (null == extension || "".equals(extension)) {
			return file;
		}
			
		String fileName = changeExtension(file.toString(), extension);
		
		return new File(fileName);
	} 
	
	/**
	 * Change the file's extension to the new value.
	 *
	 * @param url The file to change the extension.
	 * @param extension The new extension.
	 * @return The new file with the changed extension.
	 */
	public static final URL changeURLFileExtension(URL url, String extension) {
		if (null == extension || "".equals(extension)) {
			return url;
		}
			
		String fileName = changeExtension(url.toExternalForm(), extension);
		
		try {
			// If the changed text is not a valid URL, the original url is returned and the error
			// is only logged at debug level.
			url = new URL(fileName);
		} catch (MalformedURLException e) {
		  if(logger.isDebugEnabled()){
		    logger.debug(e, e);
		  }
		}
		
		return url;
	} 
	
	/**
	 * Change the file's extension to the new value.
	 *
	 * @param fileName The name of the file to change the extension.
	 * @param extension The new extension.
	 * @return The new file name with the changed extension.
	 */
	public static final String changeExtension(String fileName, String extension) {
		// lastSlash is kept, or 0 when absent, so name starts at the separator and lastSlash +
		// lastDot indexes the dot in fileName. With '/': "dir/a.txt" gives 3 + 2, so "dir/a" +
		// ".xml". Without a dot, the extension is appended.
		int lastSlash = fileName.lastIndexOf(File.separatorChar);
		if (lastSlash == -1) {
			lastSlash = 0;
		}

		String name = fileName.substring(lastSlash);
		int lastDot = name.lastIndexOf('.');
		if (lastDot == -1) {
			fileName = fileName + "." + extension;
		} else {
			fileName = fileName.substring(0, lastSlash + lastDot) + "." + extension;
		}
		
		return fileName;
	} 
	
	/**
	 * Add the (supposed) extension to this file if it's not already there.
	 *
	 * @param file The file to change the extension.
	 * @param extension The extension.
	 * @return The new file with either the existing extension or the new one if there was no extension.
	 */
	public static final File correctFileExtension(File file, String extension) {
		String fileName = file.toString();
		int lastSlash = fileName.lastIndexOf(File.separatorChar);
		if (lastSlash == -1) {
			lastSlash = 0;
		}

		String name = fileName.substring(lastSlash);
		int lastDot = name.lastIndexOf('.');

		// Only the last segment is searched, so a dot in a directory does not count. An empty
		// extension never adds a lone dot.
		if (lastDot == -1 && !"".equals(extension)) {
			fileName = fileName + "." + extension;
		}
		
		return new File(fileName);
	} 
	
  /**
   * Add the (supposed) extension to this file if it's not already there.
   *
   * @param fileName Name of the file to check and change
   * @param extension The extension.
   * @return the correct name
   */
  public static final String correctFileExtension(String fileName, String extension) {
		// The whole string is searched, so a dot anywhere, even in a directory, leaves the name
		// unchanged.
		int lastDot = fileName.lastIndexOf('.');

		if (lastDot == -1 && !"".equals(extension)) {
			fileName = fileName + "." + extension;
		}
		
		return fileName;
	} 

	/**
	 * Return the number of characters on the longest line in this file.
	 * 
	 * @param reader The file reader
	 * @return The line length, in chars.
	 * @throws IOException if an error occurs 
	 */
	public static final int detectLongestLine(Reader reader) throws IOException {
		int longestLine = 0;
		reader = new BufferedReader(reader);
		char[] cbuf = new char[1024];
		int cnt = -1;
		char ch;
		int currentLineCnt = 0;
		while ((cnt = reader.read(cbuf)) != -1) {
			for (int i = 0; i < cnt; i++) {
				ch = cbuf[i];
				// CR and LF each end a line, so "\r\n" yields an extra empty line. That line
				// cannot raise the maximum.
				if (ch == '\n' || ch == '\r') {
					if (currentLineCnt > longestLine) {
						longestLine = currentLineCnt;
					}

					currentLineCnt = 0;
				} else {
					currentLineCnt++;
				}
			}
		}
		// The last line may lack a terminator, so it is checked after the loop.
		if (currentLineCnt > longestLine) {
			longestLine = currentLineCnt;
		}
		return longestLine;
	}

	/**
	 * Collect all files from a directory or all subdirectories, applying a
	 * FileFilter to select the files which are included in the result.
	 * 
	 * @param dir The directory to collect files from.
	 * @param fileFilter FileFilter instance.
	 * @return The collection of selected files.
	 */
	public static final List<File> collectFiles(final File dir, final FileFilter fileFilter) {
		List<File> files = new ArrayList<File>();
		// listFiles gives null for a non-directory or on an I/O error, and the result is then
		// empty.
		File coll[] = dir.listFiles();
		if (coll != null) {
			for (int i = 0; i < coll.length; i++) {
				// Directories are filtered too. A rejected one is not descended, and an accepted
				// one is descended but not itself listed.
				if (fileFilter.accept(coll[i])) {
					if (coll[i].isDirectory()) {
						files.addAll(collectFiles(coll[i], fileFilter));
					} else {
						files.add(coll[i]);
					}
				}
			}
		}
		return files;
	}

	/**
	 * Read the contents of a Reader as text and returns them unaltered. Closes the reader
	 * afterwards. This method read the content of the reader UNALTERED so all "\r" remain.
	 * 
	 * @param reader A reader.
	 * @return The read contents.
	 * @throws IOException if an error occurs 
	 */
	public static final StringBuilder readUnaltered(Reader reader) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] chars = new char[1024];
		int len = -1;
		try {
			while ((len = reader.read(chars)) != -1) {
				sb.append(chars, 0, len);
			}
		} finally {
		  try {
		    // A close failure is only logged, so it cannot replace an exception from the read
		    // loop.
		    reader.close();
		  } catch(IOException e){
		    logger.warn(e, e);
		  }
		}
		return sb;
	}

	/**
	 * Read this binary stream and return the contained bytes. Closes the stream
	 * afterwards.
	 * 
	 * @param is The input stream to read.
	 * @return The read bytes.
	 * @throws IOException if an error occurs 
	 */
	public static final byte[] readBytes(InputStream is) throws IOException{
		try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
			byte[] bytes = new byte[1024];
			int len = -1;
			try {
				while ((len = is.read(bytes)) != -1) {
					os.write(bytes, 0, len);
				}
			} finally {
				try {
				  // A close failure is only logged, so a read exception still propagates.
				  is.close();
				} catch (IOException closeEx) {
				  logger.warn(closeEx, closeEx);
				}
			}
			return os.toByteArray();
		}
	}

	/**
	 * Read this file and return a String enclosing its contents. Each line is
	 * followed by '\n' unless concatenateLines is set, in which case the whole file
	 * is read as a single line. The stream opened to the file is closed afterwards.
	 * 
	 * @param file The file to read.
	 * @param encoding The file encoding.
	 * @param concatenateLines If true the lines are read without CR
	 * @param trimResult If true the result is trimed
	 * @return The file contents.
	 * @throws IOException if an error occurs 
	 */
	public static final String readFile(File file, String encoding, boolean concatenateLines, boolean trimResult) throws IOException{
		// readFromStream closes this stream.
		InputStream is = new FileInputStream(file);
		String result = readFromStream(concatenateLines, is, encoding);
		return (trimResult ? result.trim() : result);
	}
	
	/**
	 * Obtain the string read from the input stream. The stream is closed afterwards.
	 * 
	 * @param concatenateLines
	 *            If true the lines are read without CR
	 * @param is
	 *            The input stream.
	 * @param encoding
	 *            The encoding to use.
	 * @return The content of the input stream.
	 * @throws IOException If an error occurs while reading.
	 */
	public static final String readFromStream(boolean concatenateLines, InputStream is, String encoding) throws IOException {
		BufferedReader in;
		// A null encoding means the platform default charset.
		if (encoding == null) {
			in = new BufferedReader(new InputStreamReader(is));
		} else {
			try {
				in = new BufferedReader(new InputStreamReader(is, encoding));
			} catch (IOException e) {
				// An unsupported encoding: the stream is still closed.
				is.close();
				throw e;
			}
		}
		StringBuilder result = new StringBuilder(4000);
		try {
			// readLine strips "\n", "\r" or "\r\n". Each line, the last included, gets '\n' unless
			// concatenateLines is set, in which case lines are joined with nothing.
			String line = in.readLine();
			while (line != null) {
				result.append(line);
				if(!concatenateLines){
					result.append('\n');
				}
				line = in.readLine();
			}
		} finally {
		  try {
		    in.close();
		  } catch(IOException e){
		    logger.warn(e, e);
		  }
		}
		return result.toString();
	}
	
	
	/**
	 * Opens a connection to this URL and returns a String
	 * enclosing its contents, each line followed by '\n'. 
	 * @param url The URL to read.
	 * @param encoding The encoding to use.
	 * @return The URL contents.
	 * @throws IOException if an error occurs 
	 */
	public static final String readURL(URL url, String encoding) throws IOException{
		// readFromStream closes the stream.
		InputStream is = url.openConnection().getInputStream();
		return readFromStream(false, is, encoding);
	}

	/**
	 * Read this file with the default encoding and return a String enclosing its
	 * trimmed contents.
	 * @param file The file to read.
	 * @return The file contents.
	 * @throws IOException if there was a problem reading the file
	 */
	public static final String readFile(File file) throws IOException {
		return readFile(file, null);
	}

	/**
	 * Read this file and return a String enclosing its trimmed contents.
	 * 
	 * @param file The file to read.
	 * @param encoding The file encoding. In case it is <code>null</code> then the default encoding 
	 * from this host is considered.
	 * @return The file contents.
   * @throws IOException if there was a problem reading the file
	 */
	public static final String readFile(File file, String encoding) throws IOException {
		return readFile(file, encoding, false);
	}

	/**
	 * Read this file and return a String enclosing its trimmed contents.
	 * The concatenateLines parameter can be used to read the whole file
	 * as a single line.
	 * 
	 * @param file The file to read.
	 * @param encoding The file encoding.
	 * @param concatenateLines If true the lines are read without CR
	 * @return The file contents.
   * @throws IOException if there was a problem reading the file
	 */
	public static final String readFile(File file, String encoding, boolean concatenateLines) throws IOException {
		// The shorter readFile overloads always trim.
		return readFile(file, encoding, concatenateLines, true);
	}

  /**
   * Saves the given String in the given URL using UTF-8.
   * 
   * @param saveURL URL to save resource
   * @param content Content to insert in URL
   * @throws IOException If an error occurs
   */
  public static void saveInURLWithUTF8(URL saveURL, String content) throws IOException {
    OutputStream os = null;
    
    // A file URL is written straight to its canonical file, and any other URL goes through
    // URLUtil.
    File file = URLUtil.getCanonicalFileFromFileUrl(saveURL);
    if(file != null) {
      os = new FileOutputStream(file);
    } else {
      os = URLUtil.openOutputStream(saveURL);
    }

    // Closing the writer also closes os.
    try (Writer toSaveIn = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8))) {
      toSaveIn.write(content);
    }
  }
  
  /**
	 * Read the contents of a Reader as text. <b>Line separators are replaced with "\n"!</b>
	 * 
	 * @param reader A reader.
	 * @return The read contents.
   * @throws IOException If an error occurs
	 */
	public static String readSimple(Reader reader) throws IOException {
		BufferedReader br = new BufferedReader(reader);
		String line = null;
		StringBuilder stringBuilder = new StringBuilder();
		try {
			// Every line, the last included, gets "\n", so "\r\n" and "\r" both become "\n".
			while ((line = br.readLine()) != null) {
				stringBuilder.append(line).append("\n");
			}
		} finally {
		  try {
		    reader.close();
		  } catch(IOException e){
		    logger.warn(e, e);
		  }
		}
		return stringBuilder.toString();
	}


	/**
	 * Reads the whole reader and closes it.
	 * <p>Method will use "\n" as line separator.</p>
   * @param reader Reader
   * @return The read contents. This method cares about \r.
   * @throws IOException If any error occurs during reading or the document is too large.
	 */
	public static StringBuilder read(final Reader reader) throws IOException {
		return read(reader, "\n");
	}

	/**
   * Reads the whole reader and closes it.
   * 
	 * @param reader The reader to read.
	 * @param lineSeparator
	 *            Line separator.
	 * @return The read contents. This method cares about \r.
	 * @throws IOException If any error occurs during reading or the document is too large.
	 */
	public static StringBuilder read(final Reader reader, String lineSeparator) throws IOException {
		return readWithLongLineDetection(reader, lineSeparator).readBuffer;
	}

  /**
   * Reads the whole reader and closes it.
   * <p>Method will use "\n" as line separator.</p>
   * @param reader The reader to read.
   * @return The read contents and the longest line length. This method cares about \r.
   * @throws IOException If any error occurs during reading or the document is too large.
   */
  public static ReadInfo readWithLongLineDetection(final Reader reader) throws IOException {
    return readWithLongLineDetection(reader, "\n");
  }

  /**
   * Used to return information about a read operation.
   *
   */
  public static class ReadInfo {
    /**
     * The read contents.
     */
    public final StringBuilder readBuffer;
    /**
     * The number of chars on the longest line in the read contents.
     */
    public final int longestLineCharsNo;

    /**
     * Constructor.
     * 
     * @param readBuffer The read contents.
     * @param longestLineCharsNo Number of chars on the longest line.
     */
    public ReadInfo(StringBuilder readBuffer, int longestLineCharsNo) {
      this.readBuffer = readBuffer;
      this.longestLineCharsNo = longestLineCharsNo;
    }
  }

  /**
   * Reads the whole reader and closes it.
   * @param reader The reader to read.
   * @param lineSeparator The line separator to use when converting from line based text. It is added between lines.
   * @return The read contents and the longest line length. This method cares about \r.
   * @throws IOException If any error occurs during reading or the document is too large.
   */
  private static ReadInfo readWithLongLineDetection(final Reader reader, String lineSeparator) throws IOException {
    // This overload always closes the reader.
    return readWithLongLineDetection(reader, lineSeparator, true);
  }
	
  /**
   * Reads the whole reader.
   * @param reader The reader to read.
   * @param lineSeparator The line separator to use when converting from line based text. It is added between lines.
   * @param closeReader If <code>true</code> then the given reader will be closed, independently if it is an error or not that happen.
   * @return The read contents and the longest line length, or <code>null</code> if the memory ran out
   * and {@link #logOutOfMemoryForTc} is set.
   * @throws IOException If any error occurs during reading or the document is too large.
   */
  public static ReadInfo readWithLongLineDetection(final Reader reader, String lineSeparator, boolean closeReader) throws IOException {
	  
	EmptyLineBufferedReader rd = new EmptyLineBufferedReader(reader);
	boolean error = false;
    try {
      //detect with and without CR
      StringBuilder buf = new StringBuilder();
      String line = null;
      int longestLineChars = 0;
      // Set to true at start to NOT append newline separator to first line:
      boolean first = true;
      line = rd.readLine();
      while (line != null) {
        // The separator goes only between lines, never after the last one.
        if (!first) {
          buf.append(lineSeparator);
        } else {
          first = false;
        }
        // Remove a trailing CR
      	if (line.endsWith("\r")) {
      		line = line.substring(0, line.length() - 1);
      	}
      	buf.append(line);
        longestLineChars = Math.max(longestLineChars, line.length());
        
        line = rd.readLine();
      }
      return new ReadInfo(buf, longestLineChars);
	} catch (OutOfMemoryError e) {
	  // The flag stops a close failure from replacing the OutOfMemoryIOException or the null
	  // return.
	  error = true;
	  // When the flag is set, the error is logged and null is returned. Otherwise it becomes an
	  // IOException that callers handle like any read failure.
	  if (logOutOfMemoryForTc) {
	    logger.fatal(e, e);
	    return null;
	  } else {
		  throw new OutOfMemoryIOException("Document too large.");
	  }
	}  finally {
	  if (closeReader) {
		try {
		  rd.close();
		} catch (IOException e) {
		  // After a successful read, a close failure is thrown and replaces the returned ReadInfo.
		  if (!error) {
			throw e;
		  }
		} 
      }
    }
  }

  /**
   * IOException used when a memory insufficient exception is caught.
   *
   */
  public static class OutOfMemoryIOException extends IOException {
	  /**
     * Constructor.
     * 
     * @param message The detail message.
     */
    public OutOfMemoryIOException(String message) {
      super(message);
    }
  }
}
