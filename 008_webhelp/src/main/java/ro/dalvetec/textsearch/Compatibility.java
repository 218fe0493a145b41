package ro.dalvetec.textsearch;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.index.IndexFormatTooNewException;
import org.apache.lucene.index.IndexFormatTooOldException;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Checks that an index folder was written in a format this Lucene version reads.
 */
public class Compatibility {

  /**
   * The index folder.
   */
  private final File indexDir;

  /**
   * Constructor.
   * 
   * @param indexDir The index folder.
   */
  public Compatibility(File indexDir) {
    this.indexDir = indexDir;
  }

  /**
   * Removes the files of an index that this Lucene version cannot read, so that it is rebuilt.
   * 
   * @return <code>true</code> if the index was removed.
   */
  public boolean removeIncompatibleIndex() {
    // A missing folder means there is no index, so there is nothing to remove.
    if (!indexDir.isDirectory()) {
      return false;
    }
    try (Directory dir = FSDirectory.open(indexDir.toPath())) {
      // Reading the latest commit is enough to learn the format; the version exceptions below come
      // from it.
      SegmentInfos.readLatestCommit(dir);
      return false;
    } catch (IndexFormatTooOldException | IndexFormatTooNewException e) {
      // Only plain files are deleted and subfolders are kept, so a writer opened on the folder
      // afterwards starts a new index.
      for (File file : indexDir.listFiles(File::isFile)) {
        file.delete();
      }
      return true;
    } catch (IOException e) {
      // No index yet.
      return false;
    }
  }
}
