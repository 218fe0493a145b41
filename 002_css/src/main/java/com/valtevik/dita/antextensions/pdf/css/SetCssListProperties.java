package com.valtevik.dita.antextensions.pdf.css;

import java.io.File;
import java.net.MalformedURLException;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Fill the main css property with the CSS list.
 * 
 * <p>
 * Sets the following properties:
 * </p>
 *
 * <ul>
 * <li><code>main.css.content</code> : main.css - CSS content in the form of
 * <code>@import '&lt;uri&gt;';</code> directives;</li>
 * <li><code>html5.css.links</code> : html5.css - for HTML5 the csss are put in
 * the HTML head as <code>link</code> elements</li>
 * </ul>
 * <p>
 * Reads the following properties:
 * </p>
 * <ul>
 * <li><code>dita.css.list</code> : dita.css - used when
 * <code>html5-transtype</code> is not set;</li>
 * <li><code>webhelp.topic.css</code> : webhelp.topic.css - used when
 * <code>html5-transtype</code> is set;</li>
 * <li><code>dita.print.css</code> : dita.print.css;</li>
 * <li><code>extension.css</code> : extension.css;</li>
 * <li><code>template.css.list</code> : template.css.list;</li>
 * <li><code>args.css</code> : args.css.</li>
 * </ul>
 * 
 */
public final class SetCssListProperties extends Task {

  /**
   * @see org.apache.tools.ant.Task#execute()
   */
  @Override
  public void execute() {

    String cssList = createCssList();
    // Entries are separated by semicolons. Consecutive separators give empty strings, which the
    // loop skips, and split drops trailing empty entries.
    String[] cssUrls = cssList.split(";");
    StringBuilder importsBuilder = new StringBuilder();
    StringBuilder linksBuilder = new StringBuilder();

    for (int i = 0; i < cssUrls.length; i++) {
      if (cssUrls[i].length() > 0) {
        importsBuilder = importsBuilder.append("@import '");
        linksBuilder = linksBuilder.append("<link rel='stylesheet' type='text/css' href='");

        String url = cssUrls[i];
        // Check if url contains a prefix like file:/, http://
        if (!url.contains(":/") && !url.startsWith("file:")) {
          // Is just a path, make it a URL
          try {
            // A plain path is resolved against the JVM working directory and encoded. For example,
            // "a b.css" becomes something like "file:/work/a%20b.css".
            url = (new File(cssUrls[i])).toURI().toURL().toString();
          } catch (MalformedURLException e) {
            log("Cannot parse the URL " + url, Project.MSG_WARN);
            // Fall back to prepending the 'file:/' protocol.
            url = "file:/" + cssUrls[i];
          }
        }
        // Converts Windows separators so the value is a valid URL path.
        url = url.replace("\\", "/");
        // Each URL is written inside single quotes in both the @import and href outputs, so an
        // apostrophe is percent-encoded to keep it from closing the quote early.
        url = url.replace("'", "%27");
        importsBuilder = importsBuilder.append(url);
        importsBuilder = importsBuilder.append("';\n");
        linksBuilder = linksBuilder.append(url);
        linksBuilder = linksBuilder.append("' />\n");
      }
    }
    getProject().setProperty("main.css.content", importsBuilder.toString());
    getProject().setProperty("html5.css.links", linksBuilder.toString());
  }

  /**
   * Creates the css list.
   * 
   * @return The semicolon separated css list for including in the @import
   *         directives.
   */
  private String createCssList() {
    StringBuilder cssList = new StringBuilder();
    // Only one of the two base lists is used, depending on whether html5-transtype is set.
    if (getProject().getProperty("html5-transtype") != null) {
      cssList.append(getProject().getProperty("webhelp.topic.css")).append(';');
    } else {
           cssList.append(getProject().getProperty("dita.css.list")).append(';');
    }

    cssList.append(getProject().getProperty("dita.print.css")).append(';');
    
    if(getProject().getProperty("extension.css") != null) {
          cssList.append(getProject().getProperty("extension.css")).append(';');
    }

    if (getProject().getProperty("template.css.list") != null) {
      cssList.append(getProject().getProperty("template.css.list")).append(';');
    }
    // args.css is appended last. Later stylesheets win at equal specificity, so this CSS can
    // override all the earlier ones.
    if (getProject().getProperty("args.css") != null) {
      cssList.append(getProject().getProperty("args.css"));
    }

    return cssList.toString();
  }
}
