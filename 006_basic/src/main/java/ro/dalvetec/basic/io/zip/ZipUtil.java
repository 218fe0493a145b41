package ro.dalvetec.basic.io.zip;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import ro.dalvetec.annotations.obfuscate.SkipLevel;
import ro.dalvetec.annotations.obfuscate.SkipObfuscate;

@SkipObfuscate(classes = SkipLevel.NOT_SPECIFIED,
  fields = SkipLevel.NOT_SPECIFIED,
  methods = SkipLevel.PUBLIC)
public final class ZipUtil {

  /**
   * The buffer size.
   */
  private static final int BUFFER_SIZE = 2000;
  
  /**
   * Constructor.
   */
  private ZipUtil() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
  
  /**
   * File comparator used to sort updated content.
   */
  private static final Comparator<File> FILE_COMPARATOR = (o1, o2) -> {
    // Directories sort before files; within the same kind, abstract path order is used. The set
    // built with this comparator treats two files with equal paths as duplicates.
    if (o1.isDirectory() == o2.isDirectory()) {
      return o1.compareTo(o2);
    } else if (o1.isDirectory()) {
      return -1;
    } else {
      return 1;
    }
  };
    
  /**
   * <p>
   * Adds all files from specified directory <code>dir2Zip</code> to zip file
   * <code>zipFile</code> recursiv or not.
   * </p>
   * 
   * @param zipFile archive file
   * @param dir2Zip directory to be added
   * @param fileFilter the fileFilter used to filter what files will be included in
   *            the archive. May be null
   * @param recursive if to recursively add all files from subfolders
   * @param useDirNameAsArchiveRoot <code>true</code> if the name of the directory
   *          being zipped will be included in the archived
   * @throws Exception is problems occur while zipping files
   */  
  public static void zip(
      File zipFile,
      File dir2Zip, 
      FileFilter fileFilter,
      boolean recursive,
      boolean useDirNameAsArchiveRoot) throws Exception {
    // zip file output stream
    FileOutputStream fos = new FileOutputStream(zipFile);
    // Entry names are written in UTF-8, matching the charset unzip reads them with.
    ZipOutputStream out = new ZipOutputStream(fos, StandardCharsets.UTF_8);
    long timestamp = -1;
    Exception error = null;
    try {
      // An empty prefix places the directory's children at the archive root; otherwise every entry
      // starts with the directory name.
      timestamp = addDir(dir2Zip, out, fileFilter,  (useDirNameAsArchiveRoot ? dir2Zip.getName() : ""), recursive);
    } catch (IOException e) {
      error = e;
    } finally {
      // The stream is closed even after a failure; a close error is only reported when the zipping
      // itself succeeded, so the first cause is kept.
      try {
        out.close();
      } catch (IOException e) {
        if (error == null) {
          error = e;
        }
      }
      if (error != null) {
        throw error;
      }
    }
    
    // The archive takes the newest modification time of the zipped content; -1 means addDir never
    // completed.
    if (timestamp != -1) {
      // Set the same timestamp from entries
      zipFile.setLastModified(timestamp);
    }
  }
  
  /**
   * <p>
   * Unzip the specific file to destination directory.
   * </p>
   * <p>
   * Additionally, if the archived folder(s) are copied in the current
   * destination folder, the names of the files from the zipped archive will not
   * be modified. If the archived files are copied directly into the current
   * destination folder, the destination directory is expanded with these files.
   * </p>   
   * @param zippedFile zipped file
   * @param destinationDirectory destination directory
   * @param fileFilter the fileFilter used to filter what files will be included in
   *            the archive. May be null
   * @return A {@link List} with all unzipped top level files.
   * @throws IOException if problems occur while unzipping file
   */
  public static List<File> unzip(File zippedFile, File destinationDirectory, FileFilter fileFilter) throws IOException {
    try (ZipInputStream zipInputStream =
        new ZipInputStream(new FileInputStream(zippedFile), StandardCharsets.UTF_8)) {
      // A sorted set collapses repeated top-level roots, since many entries share the same first
      // folder.
      Set<File> topLevel = new TreeSet<>(FILE_COMPARATOR);
      ZipEntry entry = null;
      while ((entry = zipInputStream.getNextEntry()) != null) {
        if (entry.isDirectory()) {
          // Create folder and all sub folders
          File newDir = new File(destinationDirectory, entry.getName());
          
          // The check runs before the filter and before any directory is created, so a traversing
          // entry aborts the whole unzip even if the filter would skip it.
          ArchiveSecurityUtil.checkSafe(entry.getName(), newDir, destinationDirectory);

          if (fileFilter == null || fileFilter.accept(newDir)) {
            // create inner directory
            newDir.mkdirs();
            File root = getRoot(destinationDirectory, newDir);
            if(root != null){
              topLevel.add(root);
            }
          }
        } else {
          // Copy file
          File destFile = new File(destinationDirectory, entry.getName());
          
          // Checked before the parent folders are created or the file is opened for writing.
          ArchiveSecurityUtil.checkSafe(entry.getName(), destFile, destinationDirectory);

          if (fileFilter == null || fileFilter.accept(destFile)) {
            // Create necesary folders for output file
            destFile.getParentFile().mkdirs();
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(destFile), BUFFER_SIZE)) {
              byte[] buff = new byte[BUFFER_SIZE];
              int count;
              // read returns -1 at the end of the current entry, not of the whole archive, so this
              // copies exactly one entry.
              while ((count = zipInputStream.read(buff)) != -1) {
                bos.write(buff, 0, count);
              }
            }
            File root = getRoot(destinationDirectory, destFile);
            if(root != null){
              topLevel.add(root);
            }
          }
        }
      }
      // Wrapping below also turns a TraversalPathException into an IOException if it is a runtime
      // exception; files written so far stay on disk.
      return new ArrayList<>(topLevel);
    } catch (RuntimeException | IOException ex) {
      // Catch all problems and wrap them in one exception.
      throw new IOException("Problem unzipping " + zippedFile, ex);
    }
  }
  
  /**
   * <p>Find the root folder of the given file. The root file is the direct
   * descendant of the destinationDir which is a parent of the given file.
   * The archivedFile must be related to the destinationDir even if it can not be
   * an direct ancestor.
   * </p>
   * @param destinationDir The destination directory.
   * @param archiveEntryFile A file unzipped in destinationDir.
   * @return The root folder of the given archivedFile.
   */
  private static File getRoot(File destinationDir, File archiveEntryFile) {
    File rootDir = null;
    File candidate = archiveEntryFile;
    // Walks up until the parent equals destinationDir. Equality is by abstract path, so the entry
    // file must be built from the same destinationDir object's path, as unzip does.
    while (candidate != null && !destinationDir.equals(candidate.getParentFile())) {
      //Move to upper if the parent is not the destinationDir.
      candidate = candidate.getParentFile();
    }
    // A null candidate means the file was not under destinationDir and no root is recorded.
    if (candidate != null && destinationDir.equals(candidate.getParentFile())) {
      // Candidate folder and his parent verified conditions
      rootDir = candidate;
    }
    
    return rootDir;
  }
  
  /**
   * Add files from given <code>dir</code> to <code>out</code> output stream filtered by provided <code>fileFilter</code>.
   * 
   * @param dir directory to copy content
   * @param out stream where directory content is copied
   * @param fileFilter the fileFilter used to filter what files will be included
   * @param prefix for entry while zipping
   * @param recursive if to recursively add all files from sub folders
   * @return Returns the last modified time stamp of the content.
   * @throws IOException if problems occur while adding content
   */
  private static long addDir(
      File dir, 
      ZipOutputStream out, 
      FileFilter fileFilter,
      String prefix,
      boolean recursive) throws IOException {
    long timestamp = dir.lastModified();
    byte[] tmpBuf = new byte[1024];
    if (prefix.length() > 0) {
      // Explicit directory entries are written only for non-root levels, so empty subdirectories
      // survive in the archive.
      out.putNextEntry(new ZipEntry(prefix + "/"));
    }
    // listFiles returns null if dir is not a readable directory, which makes the loop throw.
    File[] files = dir.listFiles(fileFilter);
    for (int i = 0; i < files.length; i++) {
      if (files[i].isDirectory()) {
        if (recursive) {
          String localPrefix = null;
          if (prefix.length() == 0) {
            localPrefix = files[i].getName();
          } else {
            localPrefix = prefix + "/" + files[i].getName();
          }
          // The timestamp of a subtree is the maximum over all its zipped files and directories.
          timestamp = Math.max(timestamp, addDir(files[i], out, fileFilter,localPrefix, recursive));
        }
      } else {
        try (FileInputStream in = new FileInputStream(files[i].getAbsolutePath())) {
          String entryName = files[i].getName();
          if (prefix.length() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(prefix).append('/').append(entryName);
            entryName = sb.toString();
          }
          out.putNextEntry(new ZipEntry(entryName));
          int len;
          while ((len = in.read(tmpBuf)) > 0) {
            out.write(tmpBuf, 0, len);
          }
          out.closeEntry();
        }
        // Only files that were actually written contribute their time; skipped subfolders when not
        // recursive do not.
        timestamp = Math.max(timestamp, files[i].lastModified());
      }
    }
    
    return timestamp;
  }
}
