package ro.dalvetec.basic.io.zip;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.dalvetec.basic.util.URLUtil;

/**
 * Security utility methods for archive files.
 */
public final class ArchiveSecurityUtil {

  /**
   * Forbid instantiation.
   */
  private ArchiveSecurityUtil() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * The logger.
   */
  private static final Logger LOGGER = LogManager.getLogger(ArchiveSecurityUtil.class.getName());
  
  /**
   * Checks if an archive entry can be unpacked in the provided target directory, without
   * causing any path traversal (directly or indirectly).
   * 
   * @param entryName The archive entry name.
   * @param zipEntryFile The file corresponding to an archive entry.
   * @param targetDir The directory where the archive entry should be unpacked to.
   * 
   * @throws TraversalPathException If a path traversal is found.
   */
  public static void checkSafe(final String entryName, final File zipEntryFile, final File targetDir)
      throws TraversalPathException {
    // Both paths are canonicalized before comparing, so "..", "." and symbolic links are resolved
    // and an entry such as "a/../../x" is judged by where it really lands.
    final File entryFile = URLUtil.getCanonicalFile(zipEntryFile);
    final File targetFile = URLUtil.getCanonicalFile(targetDir);
    
    // Nothing is returned; the only outcome of an unsafe entry is the thrown exception, so callers
    // must not continue extraction past this call.
    rejectTraversalPathExploit(entryName, entryFile.getAbsolutePath(), targetFile.getAbsolutePath());
  }

  /**
   * If the zip entry destination path (canonical path) does not start with the canonical path of the
   * destination directory then a path traversal is detected. In this case throws
   * {@link TraversalPathException}.
   * 
   * @param entryName The archive entry name.
   * @param zipEntryCanonicalPath The canonical path of a zip entry.
   * @param targetDirCanonicalPath The canonical path of the target directory.
   *
   * @throws TraversalPathException  If a path traversal is found.
   */
  private static void rejectTraversalPathExploit(
      final String entryName,
      final String zipEntryCanonicalPath,
      final String targetDirCanonicalPath) 
      throws TraversalPathException {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("zipEntryCanonicalPath: {}", zipEntryCanonicalPath);
      LOGGER.debug("targetDirCanonicalPath: {}", targetDirCanonicalPath);
    }
    
    // The separator is appended so a sibling such as "/tmp/out2" is not accepted for target
    // "/tmp/out". It also means an entry resolving to the target directory itself is rejected.
    if (!zipEntryCanonicalPath.startsWith(targetDirCanonicalPath + File.separator)) {
      throw new TraversalPathException(createExceptionMessage(entryName));
    }
  }

  /**
   * Create a message for {@link TraversalPathException}.
   * 
   * @param entryName The archive entry name.
   * 
   * @return The created exception message.
   */
  private static String createExceptionMessage(final String entryName) {
    final StringBuilder exceptionMessage = new StringBuilder();
    exceptionMessage.append("Cannot extract archive content.\n");
    exceptionMessage.append(
        "For security reasons, archive entries cannot be extracted outside of the target directory.\n\n");
    exceptionMessage.append("The following entry appears to be a path traversal:\n");
    // The raw entry name is reported, not the canonical path, so the message shows what the
    // archive actually contained.
    exceptionMessage.append(entryName);
    
    return exceptionMessage.toString();
  }
}
