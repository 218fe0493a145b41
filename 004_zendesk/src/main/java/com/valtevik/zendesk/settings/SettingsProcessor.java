package com.valtevik.zendesk.settings;

import java.util.function.Function;

import org.zendesk.client.v2.Zendesk;
import org.zendesk.client.v2.ZendeskException;
import org.zendesk.client.v2.model.hc.Category;
import org.zendesk.client.v2.model.hc.PermissionGroup;
import org.zendesk.client.v2.model.hc.Section;

import com.valtevik.platform.integration.Settings;
import com.valtevik.zendesk.OxygenZendeskException;

/**
 * Reads the publishing settings and resolves the category, section and permission group names to
 * the IDs of the Help Center.
 */
public class SettingsProcessor {

  private final Settings settings;

  /**
   * @param settings The values of the parameters.
   */
  public SettingsProcessor(Settings settings) {
    this.settings = settings;
  }

  /**
   * @return The host, user name and token.
   * @throws OxygenZendeskException If one of them is not given.
   */
  public ProcessedInitializationSettings getProcessedInitializationSettings() throws OxygenZendeskException {
    // The value is already trimmed, so " host/ " becomes "host" here.
    String host = getRequired("zendeskHost");
    // Only one '/' is removed: "host//" becomes "host/".
    if (host.endsWith("/")) {
      host = host.substring(0, host.length() - 1);
    }
    // Read in this order, so a missing host is reported before a missing user name or token.
    return new ProcessedInitializationSettings(host, getRequired("username"), getRequired("token"));
  }

  /**
   * @param zendesk The Help Center client.
   * @return The section and permission group IDs and the drafts flag.
   * @throws OxygenZendeskException If a name is not given or not found, or the Help Center fails.
   */
  public ProcessedSettingsForHelpCenterUpdate getProcessedSettingsForHelpCenterUpdate(Zendesk zendesk)
      throws OxygenZendeskException {
    // All three names are checked before the Help Center is contacted, so a missing one fails with
    // no remote call.
    String categoryName = getRequired("categoryName");
    String sectionName = getRequired("sectionName");
    String groupName = getRequired("permissionGroupName");
    try {
      // Names match exactly, case included, and the first match wins when names repeat.
      Category category = find(zendesk.getCategories(), Category::getName, categoryName, "Category");
      // Only sections of the chosen category are searched, so the same section name in another
      // category is never picked.
      Section section = find(zendesk.getSections(category), Section::getName, sectionName, "Section");
      PermissionGroup group = find(zendesk.getPermissionGroups(), PermissionGroup::getName, groupName, "Permission group");
      return new ProcessedSettingsForHelpCenterUpdate(section.getId(), group.getId(),
          Boolean.parseBoolean(settings.getParameterValue("createDrafts")));
    } catch (ZendeskException e) {
      throw new OxygenZendeskException("Could not read the Help Center structure.", e);
    }
  }

  private String getRequired(String name) throws OxygenZendeskException {
    String value = settings.getParameterValue(name);
    // A value of only spaces counts as missing.
    if (value == null || value.trim().isEmpty()) {
      throw new OxygenZendeskException("The '" + name + "' setting is missing.");
    }
    return value.trim();
  }

  private static <T> T find(Iterable<T> items, Function<T, String> nameOf, String name, String kind)
      throws OxygenZendeskException {
    for (T item : items) {
      if (name.equals(nameOf.apply(item))) {
        return item;
      }
    }
    // Gives messages such as "Section 'Missing' not found.", which the test expects word for word.
    throw new OxygenZendeskException(kind + " '" + name + "' not found.");
  }
}
