package ro.dalvetec.basic.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IOUtilitiesTest {

  @Test
  void readNormalisesLineSeparatorsAndKeepsTheLastOne() throws IOException {
    assertEquals("a\nb", IOUtil.read(new StringReader("a\r\nb")).toString());
    assertEquals("a\nb\nc\n", IOUtil.read(new StringReader("a\r\nb\rc\n")).toString());
    assertEquals(3, IOUtil.readWithLongLineDetection(new StringReader("ab\nabc\n")).longestLineCharsNo);
  }

  @Test
  void urlTextIsSavedAndReadInUtf8(@TempDir Path tmp) throws IOException {
    URL url = tmp.resolve("t.txt").toUri().toURL();
    IOUtil.saveInURLWithUTF8(url, "ț");
    assertEquals("ț", IOUtil.readURL(url, "UTF-8").trim());
  }

  @Test
  void lineSeparatorsAreConvertedInBulkAndCharByChar() throws IOException {
    Reader bulk = new LineSeparatorFilterReader(new StringReader("ab\r\ncd\re\n"), "\r\n".toCharArray());
    assertEquals("ab\r\ncd\r\ne\r\n", IOUtil.readUnaltered(bulk).toString());

    // One char per read: a refill can hold only a held-back CR.
    Reader oneByOne = new FilterReader(new StringReader("ab\r\ncd\re")) {
      @Override
      public int read(char[] cbuf, int off, int len) throws IOException {
        return super.read(cbuf, off, Math.min(len, 1));
      }
    };
    Reader converter = new LineSeparatorFilterReader(oneByOne, "\n".toCharArray());
    StringBuilder sb = new StringBuilder();
    for (int c; (c = converter.read()) != -1;) {
      sb.append((char) c);
    }
    assertEquals("ab\ncd\ne", sb.toString());
  }

  @Test
  void rewindStartsOverWithANewReader() throws IOException {
    int[] created = {0};
    NonCloseableReaderWrapper reader = new NonCloseableReaderWrapper() {
      @Override
      public Reader createWrappedReader() {
        created[0]++;
        return new StringReader("text");
      }
    };
    char[] buf = new char[2];
    reader.read(buf, 0, 2);
    reader.close();
    reader.rewind();
    assertEquals("text", IOUtil.readUnaltered(reader).toString());
    assertEquals(2, created[0]);
  }

  @Test
  void fileSystemHelpers() throws IOException {
    assertEquals("../d/e.txt", FileSystemUtilBasic.getRelativePath("/a/b/c/", "/a/b/d/e.txt", '/'));
    assertEquals("gz", FileSystemUtilBasic.getExtension("x.tar.gz"));
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    FileSystemUtilBasic.copyInputStreamToOutputStream(new ByteArrayInputStream("data".getBytes()), os, true);
    assertEquals("data", os.toString());
  }
}
