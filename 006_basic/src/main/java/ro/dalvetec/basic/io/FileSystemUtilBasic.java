package ro.dalvetec.basic.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ro.dalvetec.annotations.obfuscate.SkipLevel;
import ro.dalvetec.annotations.obfuscate.SkipObfuscate;

/**
 * FileSystem Util methods.
 */
@SkipObfuscate(classes = SkipLevel.NOT_SPECIFIED, fields = SkipLevel.NOT_SPECIFIED, methods = SkipLevel.PUBLIC)
public class FileSystemUtilBasic {
  
	/**
	 * Size in bytes of each wrapper buffer. The copy loop itself moves at most 16384 bytes per
	 * read.
	 */
	private static final int BUFFERED_SIZE = 130000;

    /**
     * Copies the content of the given input stream in an output stream. 
     * The input stream and the output stream are wrapped in a bufferedInputStream and 
     * bufferedOutputStream respectively and the output stream is flushed. 
     * The input stream is closed but the output stream is closed depending of closeOutputStream.
     * @param is The inputStream.
     * @param os The output stream.
     * @param closeOutputStream <code>true</code> to close the outputStream.
     * @throws IOException If reading, writing or closing fails.
     */
    public static void copyInputStreamToOutputStream(InputStream is, OutputStream os, boolean closeOutputStream) throws IOException {

        // Both streams are wrapped, so data reaches os only through bos. Without the flush or
        // close below, up to BUFFERED_SIZE bytes would stay in bos.
        BufferedOutputStream bos = new BufferedOutputStream(os, BUFFERED_SIZE);          
        BufferedInputStream bis = new BufferedInputStream(is, BUFFERED_SIZE);

        try {
            byte[] buff = new byte[16384];
            int count;
            while ((count = bis.read(buff)) != -1) {
                bos.write(buff, 0, count);
            }

        } finally {
            // Catch any possible exception in order to close both streams
            try {
                // The nested finally still flushes or closes the output when closing the input
                // throws. An exception thrown here replaces any pending one.
                bis.close();
            } finally {
                if(closeOutputStream){
                    bos.close();
                } else {
                    // Flushing instead of closing leaves os open for the caller and still pushes
                    // out what bos holds.
                    bos.flush();
                }
            }
        }

    }

    /**
     * Get the relative path representation to another file. The returned path 
     * can not choose to represent the given originalPath as an absolute path 
     * depending on the target file system specifications.
     * 
     * @param basePath The path relative to which the relative path is computed
     * @param originalPath The path to which the relative path is computed.
     * @return The new relative path or the originalURL, if the relative URL could not be computed
     *         or if the relative path is such that it is better to give the originalURL
     *         instead.
     */
    public static String getRelativePath(String basePath , String originalPath){
    	return getRelativePath(basePath, originalPath, File.separatorChar);
    }
    
    /**
     * Get the relative path representation to another file. The returned path 
     * can not choose to represent the given originalPath as an absolute path 
     * depending on the target file system specifications.
     * 
     * @param basePath The path relative to which the relative path is computed
     * @param originalPath The path to which the relative path is computed
     * @param separator The path separator.
     * @return The new relative path or the originalURL, if the relative URL could not be computed
     *         or if the relative path is such that it is better to give the originalURL
     *         instead.
     */
    public static String getRelativePath(String basePath,  String originalPath, char separator) {
        // A null or empty base leaves nothing to be relative to.
        if (basePath == null || "".equals(basePath)){
            return originalPath;
        } 
        
        // Special case: originalPath equals basePath
        if (basePath.equals(originalPath)){
            return "";
        }
         
        //Identify the common part of the source and destination base
        if(!basePath.endsWith("" + separator)){
            // The trailing separator lets the loop treat the last base segment like the others.
            basePath += separator;
        }
        
        int old1 = 0;
        int old2 = 0;
        int index1 = basePath.indexOf(separator);
        int index2 = originalPath.indexOf(separator);
        // Walks both paths segment by segment while the separators sit at the same index and the
        // text before them matches. Example with '/': "/a/b/c/" against "/a/b/d/e.txt" stops with
        // old2 = 4 and index1 = 6.
        while (index1 != -1 && 
               index1 == index2 && 
               basePath.substring(old1, index1).equals(originalPath.substring(old2, index2))) {
            old1 = index1;
            old2 = index2;
            index1 = basePath.indexOf(separator, index1 + 1);
            index2 = originalPath.indexOf(separator, index2 + 1);
        
        }
         
        //The base paths have in common just the initial separator so we are on different drivers 
        //or we don't have an absolute path in the base path.
        //Return the original path.
        if(old2 == 0){
            // old2 is still 0 when no segment past the first separator matched. Examples are
            // "/x/a" against "/y/b", "C:" against "D:", or an originalPath without a separator.
            return originalPath;
        }
       
        StringBuilder location = new StringBuilder();
        // One ".." is added per base separator left after the common part. In the example, index1
        // = 6 gives one "../" and the result "../d/e.txt".
        while (index1 != -1){
            location.append(".." + separator);
            index1 = basePath.indexOf(separator, index1 + 1);

        }
       
        location.append(originalPath.substring(old2+1));
         
        return location.toString();
    }

	/**
	 * Get the extension of the File with this name or URL.
	 * 
	 * @param name Full path to the file or the last segment of an URL.
	 * @return The Extension.
	 */
	public static String getExtension(String name) {
	    String extension = "";
	    	    
	    if (name != null) {
	      int lastFileSeparatorIdx = name.lastIndexOf(File.separatorChar);
	      int lastURLSeparatorIdx = name.lastIndexOf('/');
	      
	      // The later of the platform separator and '/' ends the directory part, so a dot in a
	      // directory is ignored: "a.b/c" gives "".
	      int lastIndex = (lastFileSeparatorIdx > lastURLSeparatorIdx)?lastFileSeparatorIdx : lastURLSeparatorIdx;
	      name = name.substring(lastIndex + 1);
	    	int idx = name.lastIndexOf('.');
	
	    	// With no dot the result is "". "x.tar.gz" gives "gz".
	    	if (idx >= 0) {
	    		extension = name.substring(idx + 1);
	    	}
	    }
	    	
	    return extension;
	}
    
}
