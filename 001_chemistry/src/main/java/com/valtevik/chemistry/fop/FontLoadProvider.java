package com.valtevik.chemistry.fop;

import java.util.List;

import ro.dalvetec.exml.view.FontLoadInfo;

/**
 * Provides the fonts declared with <code>@font-face</code>.
 */
public interface FontLoadProvider {
  /**
   * @return The font loads, or <code>null</code>.
   */
  List<FontLoadInfo> getFontLoads();
}
