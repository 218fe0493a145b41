package ro.dalvetec.ecss.css.csstopdf.facade;

import java.io.IOException;
import java.net.URL;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import ro.dalvetec.exml.view.graphics.Rectangle;

/**
 * Reads image sizes.
 */
public class ImageFacade {

  private ImageFacade() {
  }

  /**
   * @param url The image.
   * @return Its size in pixels, {@code null} if it is no raster image that can be read.
   */
  public static Rectangle getImageSizeForRasterImage(URL url) {
    try (ImageInputStream in = ImageIO.createImageInputStream(url.openStream())) {
      // createImageInputStream gives null when no stream provider fits. Then no reader is looked
      // up and the size is null.
      Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
      if (readers != null && readers.hasNext()) {
        ImageReader reader = readers.next();
        try {
          // Only the first reader is tried, and only image 0 is measured.
          reader.setInput(in);
          return new Rectangle(reader.getWidth(0), reader.getHeight(0));
        } finally {
          // Frees the reader even when reading the size throws.
          reader.dispose();
        }
      }
    } catch (IOException e) {
      // Not readable: no size.
    }
    return null;
  }
}
