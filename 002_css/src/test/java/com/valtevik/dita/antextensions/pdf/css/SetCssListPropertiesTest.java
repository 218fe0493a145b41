/*
 * Runs the set-css-list-properties Ant task in a fresh Project. It checks main.css.content, built
 * as @import lines, and html5.css.links, built as link elements, from the project properties.
 */
package com.valtevik.dita.antextensions.pdf.css;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.apache.tools.ant.Project;
import org.junit.jupiter.api.Test;

class SetCssListPropertiesTest {

  /**
   * Arguments come as name and value pairs, so an odd count throws an
   * ArrayIndexOutOfBoundsException.
   */
  private static Project run(String... properties) {
    Project project = new Project();
    project.init();
    for (int i = 0; i < properties.length; i += 2) {
      project.setProperty(properties[i], properties[i + 1]);
    }
    project.addTaskDefinition("set-css-list-properties", SetCssListProperties.class);
    project.createTask("set-css-list-properties").execute();
    return project;
  }

  @Test
  void importsAndLinksAreBuiltFromTheDitaCssList() throws Exception {
    Project project = run(
        "dita.css.list", "http://h/a.css;;http://h/b.css",
        "dita.print.css", "http://h/print.css",
        "args.css", "it's.css");
    // args.css is a relative file name, so it becomes a file URL against the working directory.
    // Its apostrophe is escaped as %27 so it fits inside the single quotes.
    String args = new File("it's.css").toURI().toURL().toString().replace("'", "%27");
    // The empty entry between ;; is skipped, and the lists are imported in order: dita.css.list,
    // then print, then args.
    assertEquals("@import 'http://h/a.css';\n@import 'http://h/b.css';\n@import 'http://h/print.css';\n"
        + "@import '" + args + "';\n", project.getProperty("main.css.content"));
    assertEquals("<link rel='stylesheet' type='text/css' href='http://h/a.css' />\n", 
        project.getProperty("html5.css.links").split("(?<=\n)")[0]);
  }

  @Test
  void html5TranstypeTakesTheWebhelpTopicCss() {
    Project project = run(
        "html5-transtype", "yes",
        "dita.css.list", "http://h/dita.css",
        "webhelp.topic.css", "http://h/topic.css",
        "dita.print.css", "http://h/print.css",
        "extension.css", "http://h/ext.css",
        "template.css.list", "http://h/t.css",
        "args.css", "http://h/args.css");
    // With html5-transtype, webhelp.topic.css takes the place of dita.css.list. Then come print,
    // extension, template and args in that order.
    assertEquals("@import 'http://h/topic.css';\n@import 'http://h/print.css';\n@import 'http://h/ext.css';\n"
        + "@import 'http://h/t.css';\n@import 'http://h/args.css';\n", project.getProperty("main.css.content"));
  }
}
