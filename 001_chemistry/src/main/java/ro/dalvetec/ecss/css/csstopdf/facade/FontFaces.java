package ro.dalvetec.ecss.css.csstopdf.facade;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.css.sac.LexicalUnit;

import ro.dalvetec.ecss.css.FontFaceDefinitionSrcParser.FontLocation;
import ro.dalvetec.ecss.css.FontFaceDefinitionSrcParser.FontLocationType;
import ro.dalvetec.exml.view.FontLoadInfo;

/**
 * Turns the descriptors of an {@code @font-face} rule into a font load.
 */
final class FontFaces {

  private FontFaces() {
  }

  /**
   * @param descriptors The descriptors by name.
   * @param cssUri      The URL of the style sheet.
   * @return The font load: family, style, weight and the src locations in order.
   */
  static FontLoadInfo create(Map<String, LexicalUnit> descriptors, String cssUri) {
    List<FontLocation> locations = new ArrayList<>();
    URL cssUrl = null;
    try {
      // A malformed or absent style sheet URL leaves cssUrl null; the locations are still
      // collected.
      cssUrl = cssUri == null ? null : new URL(cssUri);
    } catch (MalformedURLException e) {
      // Relative locations cannot be resolved.
    }
    // The src value is one chain of units. Each url() or local() entry adds a location in declared
    // order, and commas and other units are skipped.
    for (LexicalUnit u = descriptors.get("src"); u != null; u = u.getNextLexicalUnit()) {
      if (u.getLexicalUnitType() == LexicalUnit.SAC_URI) {
        locations.add(new FontLocation(FontLocationType.REMOTE, u.getStringValue(), cssUrl));
      } else if (u.getLexicalUnitType() == LexicalUnit.SAC_FUNCTION && "local".equalsIgnoreCase(u.getFunctionName())) {
        // Only the first parameter of local() is used as the font name.
        locations.add(new FontLocation(FontLocationType.LOCAL, u.getParameters().getStringValue(), cssUrl));
      }
    }
    return new FontLoadInfo(text(descriptors.get("font-family")), text(descriptors.get("font-style")),
        text(descriptors.get("font-weight")), false, locations);
  }

  private static String text(LexicalUnit value) {
    // Strings and identifiers give their text, so a family list yields only its first name.
    // Numbers such as a weight of 700 give the unit's toString form.
    return value == null ? null : value.getLexicalUnitType() == LexicalUnit.SAC_STRING_VALUE
        || value.getLexicalUnitType() == LexicalUnit.SAC_IDENT ? value.getStringValue() : value.toString();
  }
}
