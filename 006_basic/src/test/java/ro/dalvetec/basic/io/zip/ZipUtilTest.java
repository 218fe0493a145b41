package ro.dalvetec.basic.io.zip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipUtilTest {

  @TempDir
  Path tmp;

  @Test
  void zipThenUnzipGivesTheFilesBack() throws Exception {
    Path src = Files.createDirectories(tmp.resolve("src/sub"));
    Files.writeString(src.resolve("b.txt"), "bee");
    Files.writeString(src.getParent().resolve("a.txt"), "ay");
    File zip = tmp.resolve("x.zip").toFile();
    ZipUtil.zip(zip, src.getParent().toFile(), null, true, true);

    File out = tmp.resolve("out").toFile();
    List<File> roots = ZipUtil.unzip(zip, out, null);
    assertEquals(List.of(new File(out, "src")), roots);
    assertEquals("ay", Files.readString(out.toPath().resolve("src/a.txt")));
    assertEquals("bee", Files.readString(out.toPath().resolve("src/sub/b.txt")));
  }

  @Test
  void entryLeavingTheTargetIsRefused() throws Exception {
    File zip = tmp.resolve("evil.zip").toFile();
    try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
      zos.putNextEntry(new ZipEntry("../../evil.txt"));
      zos.write("x".getBytes());
    }
    File out = tmp.resolve("a/b/out").toFile();
    IOException e = assertThrows(IOException.class, () -> ZipUtil.unzip(zip, out, null));
    assertInstanceOf(TraversalPathException.class, e.getCause());
    assertFalse(tmp.resolve("a/evil.txt").toFile().exists());
  }
}
