package ro.dalvetec.basic.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A random access file descriptor.
 * 
 */
public class RAFDescriptor {
  /**
   * Logger for logging.
   */
  private static Logger logger = LogManager.getLogger(RAFDescriptor.class.getName());
  
  /**
   * The file that is read.
   */
  public final File file;
  /**
   * The random access file.
   */
  public final RandomAccessFile raf;
  
  /**
   * Constructs an instance with the given file and random access file.
   * 
   * @param file The file.
   * @param raf The random access file.
   */
  public RAFDescriptor(File file, RandomAccessFile raf) {
    this.file = file;
    this.raf = raf;
  }
  
  /**
   * Dispose the descriptor: closes the random access file and deletes the file.
   */
  public void dispose(){
    if(raf != null){
      try {
        // Closing comes first because some platforms cannot delete an open file. Deletion is still
        // tried if close fails.
        raf.close();
      } catch (IOException e) {
        if(logger.isDebugEnabled()){
          logger.debug(e, e);
        }
      }
    }
    // The boolean result of delete is ignored. file must not be null.
    file.delete();
  }
}
