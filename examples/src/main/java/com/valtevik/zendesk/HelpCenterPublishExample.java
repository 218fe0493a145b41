/*
 * Runs one publish of an HTML folder from the command line. The name=value arguments become
 * Settings, and ErrorHandler and ProgressTracker implementations print to standard output. The
 * folder and these callbacks go to a single updateRepository call. The process exit code is 1 when
 * any error or fatal report came in, otherwise 0.
 */
package com.valtevik.zendesk;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import com.valtevik.platform.integration.ErrorHandler;
import com.valtevik.platform.integration.Parameter;
import com.valtevik.platform.integration.ProgressEvent;
import com.valtevik.platform.integration.ProgressTracker;
import com.valtevik.platform.integration.Settings;

/**
 * Does the publishing platform's part for {@link ZendeskRepositoryManager}: collects the settings
 * from <code>name=value</code> arguments, prints errors and progress, and publishes a folder.
 */
public class HelpCenterPublishExample {

  /**
   * @param args The HTML folder, then <code>name=value</code> settings.
   */
  public static void main(String[] args) {
    ZendeskRepositoryManager manager = new ZendeskRepositoryManager();
    // With no arguments, the program lists the manager's parameters with their types and defaults,
    // then exits with status 2.
    if (args.length == 0) {
      System.out.println("Usage: HelpCenterPublishExample <htmlFolder> name=value...");
      for (Parameter p : manager.getAvailableParameters()) {
        System.out.println("  " + p.getName() + " (" + p.getType()
            + (p.getDefaultValue() != null ? ", default " + p.getDefaultValue() : "") + "): " + p.getDescription());
      }
      System.out.println("  also: createToc, tocTitlePrefix, tocTitleSuffix");
      System.exit(2);
    }
    Map<String, String> values = new HashMap<>();
    // Parsing starts at index 1 because args[0] is the folder. With limit 2 the split keeps later
    // '=' in the value, so "a=b=c" gives a -> "b=c". An argument with no '=' gets an empty value,
    // and a repeated name keeps its last value.
    for (int i = 1; i < args.length; i++) {
      String[] pair = args[i].split("=", 2);
      values.put(pair[0], pair.length > 1 ? pair[1] : "");
    }
    // A one-element array is used so the anonymous handler can set the flag while the local itself
    // stays effectively final.
    boolean[] failed = {false};
    ErrorHandler errors = new ErrorHandler() {
      @Override
      public void warn(Exception ex) {
        // Warnings are printed but do not mark the run as failed.
        System.out.println("WARNING: " + describe(ex));
      }

      @Override
      public void error(Exception ex) {
        failed[0] = true;
        System.out.println("ERROR: " + describe(ex));
      }

      @Override
      public void fatal(Exception ex) {
        failed[0] = true;
        System.out.println("FATAL: " + describe(ex));
      }
    };
    ProgressTracker progress = new ProgressTracker() {
      @Override
      public void operationStarted() {
        System.out.println("Publishing " + args[0] + "...");
      }

      @Override
      public void operationEnded() {
        System.out.println("Done.");
      }

      @Override
      public void eventHappened(ProgressEvent event) {
        System.out.println(event.getMessage());
      }
    };
    manager.updateRepository(new File(args[0]), new Settings(values), errors, progress);
    // The manager's HTTP client never closes by itself, so the process is ended here.
    System.exit(failed[0] ? 1 : 0);
  }

  /**
   * The cause's toString is appended in parentheses only when there is a cause.
   */
  private static String describe(Exception ex) {
    return ex.getMessage() + (ex.getCause() != null ? " (" + ex.getCause() + ")" : "");
  }
}
