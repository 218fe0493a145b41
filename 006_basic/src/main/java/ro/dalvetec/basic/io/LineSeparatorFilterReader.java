package ro.dalvetec.basic.io;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Line separator filter reader it changes the line separator of the 
 * content of the wrapped reader to the specified line separator. If a CR is the
 * last character of the buffer, it is kept back and placed first in the next buffer
 * to see whether it is followed by a LF. 
 * 
 */
public class LineSeparatorFilterReader extends FilterReader {
  /**
   * Logger for logging.
   */
  private static Logger logger = LogManager.getLogger(LineSeparatorFilterReader.class.getName());
  
  
	/**
	 * The default buffer size.
	 */
	private static final int BUFFER_SIZE = 4096;
	
	/**
	 * An array with one character.
	 */
	private char[] singleChar = new char[1];

	/**
	 * The internal buffer. 
	 */
	private char [] internalBuffer = null;

	/**
	 * The position in the internal buffer.
	 */
	private int bufferPosition = -1;

	/**
	 * The last read count in the internal buffer.
	 */
	private int lastReadCount;
	
	/**
	 * The line separator.
	 */
	private char[] newEOL;
	
	/**
	 * <code>true</code> if a CR was kept back and must be placed first in the next buffer.
	 */
	private boolean skipCRInLastTime;

	/**
	 * The buffer size
	 */
	private final int bufferSize;
	
	/**
	 * Constructor.
	 * 
	 * @param wrappedReader The wrapped reader.
	 * @param newEOL The EOL to be used.
	 * @param bufferSize The buffer size.
	 */
	public LineSeparatorFilterReader(Reader wrappedReader, char[] newEOL, int bufferSize) {
		super(wrappedReader);
		this.newEOL = newEOL;
		this.bufferSize = bufferSize;
		this.internalBuffer = new char[bufferSize]; 
		// Starting past lastReadCount gives the first read a negative count (0 - 4096), which
		// forces a refill.
		bufferPosition = bufferSize;
		lastReadCount = 0;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param wrappedReader The wrapped reader.
	 * @param newEOL The EOL to be used.
	 */
	public LineSeparatorFilterReader(Reader wrappedReader, char[] newEOL) 
	{
		this(wrappedReader, newEOL, BUFFER_SIZE);
	}
	
	/**
   * @see java.io.FilterReader#read()
   */
	@Override
	public int read() throws IOException {
	  // Goes through the array read so single-char reads get the same conversion. A fill that
	  // holds only a held-back CR gives 0 chars, so read again.
	  int read;
	  while ((read = this.read(singleChar, 0, 1)) == 0) {
	    // Nothing delivered yet.
	  }
	  if (read != -1) {
      return singleChar[0];
    }
	  
	  return -1;
	}

	/**
	 * @see java.io.Reader#read(char[])
	 */
	@Override
	public int read(char[] cbuf) throws IOException {
		return read(cbuf, 0, cbuf.length);
	}

	
	/**
	 * @see java.io.FilterReader#read(char[], int, int)
	 */
	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		int toRet = -1;
		
		// This is negative after end of stream, where lastReadCount is -1 and bufferPosition is 0.
		int availableCharsInInternalBuffer = lastReadCount - bufferPosition; 
      if(logger.isDebugEnabled()){
        logger.debug("availableCharsInInternalBuffer " + availableCharsInInternalBuffer);
      }
		if (availableCharsInInternalBuffer <= 0) {
			//refill internal buffer.
			internalBuffer = new char[this.bufferSize];
			readInBuffer();
			availableCharsInInternalBuffer = lastReadCount - bufferPosition;
			if (logger.isDebugEnabled()) {
			  logger.debug("availableCharsInInternalBuffer after read in buffer " + availableCharsInInternalBuffer);
			}
		}

		// Serves only what this fill holds, so a call may return fewer than len chars.
		if (availableCharsInInternalBuffer > 0) {
			// Internal buffer has chars
			if (len <= availableCharsInInternalBuffer) {
				// Complete all 'len' characters from internal buffer
				System.arraycopy(internalBuffer, bufferPosition, cbuf, off, len);
				bufferPosition += len;
				toRet = len;
			} else {
				// Buffer has less characters than 'len'
				// Move all available characters
				System.arraycopy(internalBuffer, bufferPosition, cbuf, off, availableCharsInInternalBuffer);
				bufferPosition +=  availableCharsInInternalBuffer;
				toRet = availableCharsInInternalBuffer;
			} 
		} else if(availableCharsInInternalBuffer == 0) {
		  //Do nothing, no EOF...
		  toRet = 0;
		} else {
      if(logger.isDebugEnabled()){
        logger.debug("EOF");
      }
		  
		}
		// -1 only when the wrapped reader ended with no CR held back. 0 when a fill left nothing,
		// e.g. its only char was a held-back CR.
		return toRet;
	}
	
	/**
	 * Method for the buffer filling with content 
	 * 
	 * @throws IOException if the read from reader failed.
	 */
	private void readInBuffer() throws IOException {
	  if(logger.isDebugEnabled()){
	    logger.debug("Read in buffer");
	  }
	  
	  int readCount = -1;
	  // A CR held back from the previous fill goes at index 0 and one char less is read, so "\r"
	  // plus a following "\n" is still seen as "\r\n".
	  if (skipCRInLastTime) {
	    readCount = in.read(internalBuffer, 1, internalBuffer.length - 1);
	    lastReadCount = readCount; 
	    internalBuffer[0] = '\r';
	    // At end of stream, only the held CR remains, so the count is 1.
	    if (lastReadCount == -1) {
	      // Reached end of stream
	      lastReadCount = 1;
	    } else {
	      lastReadCount++;
	    }
	    skipCRInLastTime = false;
	  } else {
	    lastReadCount = in.read(internalBuffer, 0, internalBuffer.length);
	    readCount = lastReadCount;
	  }
	  
	  
		// idx is advanced by hand past a kept or inserted separator, so inserted chars are never
		// scanned again.
		for (int idx = 0; idx < lastReadCount;) {
		  //Search for EOL inside the buffer and replace it with the char array passed in the constructor.
			if (internalBuffer[idx] == '\r' || internalBuffer[idx] == '\n') {
			  char[] fileEOL;
			  if (internalBuffer[idx] == '\r'){
			    //It can be "\r\n" so search inside buffer to see if next char is "\n"
			    if (idx + 1 < lastReadCount){
			      if(internalBuffer[idx + 1] == '\n'){
			        fileEOL = new char[]{'\r', '\n'};
			      } else {
			        fileEOL = new char[]{internalBuffer[idx]};
			      }
			    } else {
			      //Found EOL as last character, it could be "\r\n" also so read the next buffer to see...
		        if (readCount != -1){
		          // A CR that ends a fill with more input to come is dropped from this fill and
		          // held back. If it was the only char, lastReadCount becomes 0.
		          lastReadCount--;
		          //We are not at end of file
              fileEOL = new char[]{internalBuffer[idx]};
		          // Keep the CR for the next reading
		          skipCRInLastTime = true;
		          
		          // Break the cycle there is no point to continue
		          break;
		        } else {
		          //At end of stream.
		          fileEOL = new char[]{internalBuffer[idx]};
		        }
			    }
			  } else {
			    //Just a \n.
			    fileEOL = new char[]{internalBuffer[idx]};
			  }
				
				boolean sameSeparator = verifyCharArrayEquals(fileEOL, newEOL);
				if (!sameSeparator) {
					// With newEOL "\n", "\r\n" gives 1: the tail moves left one place and the
					// count drops by one. With newEOL "\r\n", "\n" gives -1 and the count grows by
					// one.
					int eolSizeDiff = fileEOL.length - newEOL.length;
					if (fileEOL.length > newEOL.length) {
						//Shift the rest of the charackter in the internal buffer with defEOL.length - newEOL.length positions.
						System.arraycopy(internalBuffer, idx + fileEOL.length, internalBuffer, idx + newEOL.length, lastReadCount - idx - fileEOL.length);
						//Copy the new line separator.
						System.arraycopy(this.newEOL, 0, internalBuffer, idx, newEOL.length);
						lastReadCount -= eolSizeDiff;
					} else if (fileEOL.length < newEOL.length) {
						//Grow the buffer if the longer separator does not fit.
						if (lastReadCount - eolSizeDiff > internalBuffer.length) {
							// Grows by 500 chars when the new count would pass the buffer length.
							char[] tmpBuffer = new char[internalBuffer.length + 500];
							System.arraycopy(internalBuffer, 0, tmpBuffer, 0, internalBuffer.length);
							internalBuffer = tmpBuffer;
						}
						System.arraycopy(internalBuffer, idx + fileEOL.length, internalBuffer, idx + newEOL.length, lastReadCount - idx - fileEOL.length);
						//Copy the new line separator.
						System.arraycopy(this.newEOL, 0, internalBuffer, idx, newEOL.length);
						lastReadCount -= eolSizeDiff;
					} else {
						//Copy the new line separator.
						System.arraycopy(this.newEOL, 0, internalBuffer, idx, newEOL.length);
					}
				idx += newEOL.length;
				} else {
          idx += fileEOL.length;
        }
			} else {		
				idx++;
			}
		}
		// Each fill is served from index 0.
		bufferPosition = 0;
	}
	
	/**
	 * Check two char arrays to be equal.
	 * 
	 * @param first First array.
	 * @param second Second array.
	 * @return <code>true</code> if equal.
	 */
	private boolean verifyCharArrayEquals(char[] first, char[] second) {
		boolean equals = (first.length == second.length);
		if (equals) {
			for (int i = 0; i < first.length; i++) {
				if (first[i] != second[i]) {
					equals = false;
					break;
				}
			}
		}
		return equals;
	}
	
}
