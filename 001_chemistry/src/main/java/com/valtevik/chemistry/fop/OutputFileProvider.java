package com.valtevik.chemistry.fop;

import java.io.File;

/**
 * Provides the installation folder: the FOP base, holding <code>config/chemistry-fop.xconf</code>
 * and <code>config/hyph</code> when they are customized.
 */
public interface OutputFileProvider {
  /**
   * @return The installation folder.
   */
  File getFile();
}
