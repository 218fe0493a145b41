/*
 * Checks where WorkspaceFolders places its temp and cache folders: inside the security workspace
 * when one is set, otherwise under java.io.tmpdir and user.home.
 */
package com.valtevik.chemistry.fop;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.valtevik.chemistry.OxygenPDFChemistryOptions;

class WorkspaceFoldersTest {
  @TempDir
  File dir;

  @Test
  void foldersGoIntoTheWorkspace() {
    OxygenPDFChemistryOptions options = new OxygenPDFChemistryOptions();
    options.setSecurityWorkspace(dir);
    WorkspaceFolders folders = new WorkspaceFolders(options);
    assertEquals(new File(dir, "chemistry-temp"), folders.getTempDirectory());
    assertEquals(new File(dir, ".chemistry-cache"), folders.getCacheDirectory());
    // Construction alone is expected to create both folders on disk.
    assertTrue(new File(dir, "chemistry-temp").isDirectory() && new File(dir, ".chemistry-cache").isDirectory());
  }

  @Test
  void withoutWorkspaceTheSystemFoldersAreUsed() {
    WorkspaceFolders folders = new WorkspaceFolders(new OxygenPDFChemistryOptions());
    assertEquals(new File(System.getProperty("java.io.tmpdir"), "chemistry-temp"), folders.getTempDirectory());
    assertEquals(new File(System.getProperty("user.home"), ".chemistry-cache"), folders.getCacheDirectory());
  }
}
