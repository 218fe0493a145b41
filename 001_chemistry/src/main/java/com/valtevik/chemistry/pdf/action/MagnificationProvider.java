package com.valtevik.chemistry.pdf.action;

/**
 * Provides the magnification.
 *
 */
public interface MagnificationProvider {
  /**
   * Get magnification value.
   * 
   * @return The magnification value.
   */
  String getMagnification();
}
