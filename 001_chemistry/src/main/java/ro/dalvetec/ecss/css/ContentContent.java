package ro.dalvetec.ecss.css;

import ro.dalvetec.ecss.css.functions.ContentSourceEnum;

/**
 * A {@code content(source)}: text taken from the element.
 */
public class ContentContent extends StaticContent {
  private final ContentSourceEnum source;

  /**
   * @param source What the text is taken from.
   */
  public ContentContent(ContentSourceEnum source) {
    this.source = source;
  }

  /**
   * @return What the text is taken from.
   */
  public ContentSourceEnum getSource() {
    return source;
  }

  @Override
  public int getType() {
    // Code 9 is content() in the list of StaticContent, and it must stay distinct from the other
    // kinds.
    return 9;
  }
}
