/*
 * Stand-in for the Zendesk Help Center REST API (not the real service, which can't be had here).
 * It serves, on loopback, the /api/v2 requests that zendesk-java-client sends for the calls of
 * 004_zendesk: categories, sections and permission groups (seeded from the command line), articles
 * with their translations and positions (drafts included in lists), and article attachments. All
 * of it is kept in memory and computed from what was sent. It also serves the article and
 * attachment URLs written into article bodies. Any Basic Authorization header is accepted. Started
 * from the command line, it prints each request with its status.
 */
package ro.dalvetec.stubs.helpcenter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * An in-memory Help Center served by the JDK HTTP server on 127.0.0.1.
 */
public class HelpCenterStub {

  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final String LOCALE = "en-us";

  private final HttpServer server;
  /** Set when started from the command line: each request is printed with its status. */
  private static boolean logRequests;
  private long lastId = 1000;
  private final Map<Long, ObjectNode> categories = new LinkedHashMap<>();
  private final Map<Long, ObjectNode> sections = new LinkedHashMap<>();
  private final Map<Long, ObjectNode> groups = new LinkedHashMap<>();
  private final Map<Long, ObjectNode> articles = new LinkedHashMap<>();
  /** Translations by article ID, then by locale. */
  private final Map<Long, Map<String, ObjectNode>> translations = new HashMap<>();
  private final Map<Long, ObjectNode> attachments = new LinkedHashMap<>();
  private final Map<Long, byte[]> attachmentBytes = new HashMap<>();

  /** The answer to a request that names an unknown ID. */
  private static class NotFound extends Exception {
    private static final long serialVersionUID = 1L;
  }

  private HelpCenterStub(int port, String categoryName, String sectionName, String groupName) throws IOException {
    ObjectNode category = node(categories, "name", categoryName).put("position", 0).put("locale", LOCALE);
    node(sections, "name", sectionName).put("category_id", category.get("id").asLong()).put("position", 0).put("locale", LOCALE);
    node(groups, "name", groupName).put("built_in", true);
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /**
   * Starts a Help Center with one category holding one section, and one permission group.
   * 
   * @param port The port, 0 for a free one.
   * @param categoryName The name of the category.
   * @param sectionName The name of the section.
   * @param groupName The name of the permission group.
   * @return The running stand-in.
   * @throws IOException If the port cannot be bound.
   */
  public static HelpCenterStub start(int port, String categoryName, String sectionName, String groupName) throws IOException {
    return new HelpCenterStub(port, categoryName, sectionName, groupName);
  }

  /**
   * @return The URL to give as the <code>zendeskHost</code> setting.
   */
  public String getUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /**
   * Stops serving.
   */
  public void stop() {
    server.stop(0);
  }

  /**
   * @param args port (0 for a free one), category name, section name, permission group name.
   * @throws IOException If the port cannot be bound.
   */
  public static void main(String[] args) throws IOException {
    if (args.length != 4) {
      System.err.println("Usage: HelpCenterStub <port|0> <categoryName> <sectionName> <permissionGroupName>");
      System.exit(2);
    }
    logRequests = true;
    HelpCenterStub stub = start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
    System.out.println("Help Center stand-in at " + stub.getUrl() + " (Ctrl+C stops it)");
  }

  private synchronized void handle(HttpExchange ex) throws IOException {
    String method = ex.getRequestMethod();
    String path = ex.getRequestURI().getPath();
    // Links written into answers use the host the client called, over plain http, where Zendesk
    // writes its own https host.
    String base = "http://" + ex.getRequestHeaders().getFirst("Host");
    byte[] body;
    try (InputStream in = ex.getRequestBody()) {
      body = in.readAllBytes();
    }
    try {
      Matcher m;
      if ((m = match("/hc/article_attachments/(\\d+)/.*", path)) != null) {
        ObjectNode attachment = find(attachments, m.group(1));
        send(ex, 200, attachment.get("content_type").asText(), attachmentBytes.get(attachment.get("id").asLong()));
        return;
      }
      if ((m = match("/hc/" + LOCALE + "/articles/(\\d+).*", path)) != null) {
        ObjectNode article = article(find(articles, m.group(1)));
        String page = "<html><head><title>" + article.get("title").asText() + "</title></head><body>"
            + article.get("body").asText() + "</body></html>";
        send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        return;
      }
      // Bearer tokens, which Zendesk accepts for OAuth, get 401 here.
      String auth = ex.getRequestHeaders().getFirst("Authorization");
      if (auth == null || !auth.startsWith("Basic ")) {
        sendJson(ex, 401, MAPPER.createObjectNode().put("error", "Couldn't authenticate you"));
        return;
      }
      JsonNode answer = answer(method, path.replaceFirst("^/api/v2", ""), base, body,
          ex.getRequestHeaders().getFirst("Content-Type"));
      sendJson(ex, answer == null ? 204 : "POST".equals(method) ? 201 : 200, answer);
    } catch (NotFound e) {
      sendJson(ex, 404, MAPPER.createObjectNode().put("error", "RecordNotFound"));
    } catch (RuntimeException e) {
      sendJson(ex, 400, MAPPER.createObjectNode().put("error", String.valueOf(e)));
    }
  }

  /**
   * @return The JSON answer of an API request, or <code>null</code> for "no content".
   */
  private JsonNode answer(String method, String path, String base, byte[] body, String contentType)
      throws NotFound, IOException {
    Matcher m;
    if (path.equals("/help_center/categories.json") && method.equals("GET")) {
      return list("categories", new ArrayList<>(categories.values()));
    }
    if ((m = match("/help_center/categories/(\\d+)/sections.json", path)) != null && method.equals("GET")) {
      long categoryId = find(categories, m.group(1)).get("id").asLong();
      return list("sections", filter(sections, "category_id", categoryId));
    }
    if (path.equals("/guide/permission_groups.json") && method.equals("GET")) {
      return list("permission_groups", new ArrayList<>(groups.values()));
    }
    if ((m = match("/help_center/sections/(\\d+).json", path)) != null && method.equals("GET")) {
      return MAPPER.createObjectNode().set("section", find(sections, m.group(1)));
    }
    if ((m = match("/help_center/sections/(\\d+)/articles.json", path)) != null) {
      long sectionId = find(sections, m.group(1)).get("id").asLong();
      if (method.equals("POST")) {
        return MAPPER.createObjectNode().set("article", article(createArticle(sectionId, base, MAPPER.readTree(body).get("article"))));
      }
      List<ObjectNode> inSection = filter(articles, "section_id", sectionId);
      inSection.sort(Comparator.comparingLong((ObjectNode a) -> a.get("position").asLong()).thenComparingLong(a -> a.get("id").asLong()));
      inSection.replaceAll(this::article);
      return list("articles", inSection);
    }
    if ((m = match("/help_center/articles/(\\d+).json", path)) != null) {
      ObjectNode article = find(articles, m.group(1));
      long id = article.get("id").asLong();
      if (method.equals("DELETE")) {
        // Zendesk archives an article on DELETE; here it is gone for good, with its translations
        // and attachments.
        articles.remove(id);
        translations.remove(id);
        filter(attachments, "article_id", id).forEach(a -> attachments.remove(a.get("id").asLong()));
        return null;
      }
      if (method.equals("PUT")) {
        JsonNode sent = MAPPER.readTree(body).get("article");
        // Other fields that Zendesk updates, such as label_names and user_segment_id, are ignored
        // here.
        for (String field : new String[] {"position", "section_id", "permission_group_id", "promoted"}) {
          if (sent.hasNonNull(field)) {
            article.set(field, sent.get(field));
          }
        }
      }
      return MAPPER.createObjectNode().set("article", article(article));
    }
    if ((m = match("/help_center/articles/(\\d+)/translations/([^/]+).json", path)) != null) {
      ObjectNode translation = translations.get(find(articles, m.group(1)).get("id").asLong()).get(m.group(2));
      if (translation == null) {
        throw new NotFound();
      }
      if (method.equals("PUT")) {
        JsonNode sent = MAPPER.readTree(body).get("translation");
        for (String field : new String[] {"title", "body", "draft", "outdated"}) {
          if (sent.hasNonNull(field)) {
            translation.set(field, sent.get(field));
          }
        }
      }
      return MAPPER.createObjectNode().set("translation", translation);
    }
    if ((m = match("/help_center/articles/(\\d+)/attachments.json", path)) != null) {
      long articleId = find(articles, m.group(1)).get("id").asLong();
      if (method.equals("POST")) {
        return MAPPER.createObjectNode().set("article_attachment", createAttachment(articleId, base, body, contentType));
      }
      return MAPPER.createObjectNode().set("article_attachments", MAPPER.valueToTree(filter(attachments, "article_id", articleId)));
    }
    if ((m = match("/help_center/articles/attachments/(\\d+).json", path)) != null && method.equals("DELETE")) {
      attachments.remove(find(attachments, m.group(1)).get("id").asLong());
      return null;
    }
    // Routes and methods not handled above answer 404 here, such as creating a category or
    // section, which Zendesk allows.
    throw new NotFound();
  }

  private ObjectNode createArticle(long sectionId, String base, JsonNode sent) {
    ObjectNode article = node(articles, "section_id", sectionId);
    long id = article.get("id").asLong();
    // Nothing sent is required here, though Zendesk rejects an article without a title. The
    // html_url lacks the title slug that Zendesk puts after the ID.
    article.put("position", sent.path("position").asLong(0))
        .put("locale", LOCALE)
        .put("source_locale", LOCALE)
        .put("html_url", base + "/hc/" + LOCALE + "/articles/" + id)
        .set("permission_group_id", sent.get("permission_group_id"));
    ObjectNode translation = MAPPER.createObjectNode().put("id", ++lastId)
        .put("source_id", id)
        .put("source_type", "Article")
        .put("locale", LOCALE)
        .put("title", sent.path("title").asText())
        .put("body", sent.path("body").asText())
        .put("draft", sent.path("draft").asBoolean(false))
        .put("outdated", false);
    translations.computeIfAbsent(id, k -> new HashMap<>()).put(LOCALE, translation);
    return article;
  }

  /**
   * @return The article as answered: its fields plus the title, body and draft of its source
   *         translation.
   */
  private ObjectNode article(ObjectNode stored) {
    JsonNode source = translations.get(stored.get("id").asLong()).get(stored.get("source_locale").asText());
    return stored.deepCopy().put("title", source.get("title").asText())
        .put("body", source.get("body").asText())
        .put("draft", source.get("draft").asBoolean());
  }

  /**
   * Stores the <code>file</code> part of a multipart upload; an <code>inline</code> part of
   * <code>true</code> marks it inline.
   */
  private ObjectNode createAttachment(long articleId, String base, byte[] body, String contentType) {
    String boundary = contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
    // ISO-8859-1 maps each byte to one char and back, so the file bytes survive the split.
    String raw = new String(body, StandardCharsets.ISO_8859_1);
    boolean inline = false;
    String fileName = null;
    String content = null;
    for (String part : raw.split(Pattern.quote("--" + boundary))) {
      int split = part.indexOf("\r\n\r\n");
      if (split < 0) {
        continue;
      }
      String head = part.substring(0, split);
      String value = part.substring(split + 4).replaceFirst("\r\n$", "");
      Matcher name = Pattern.compile("(?<![a-z])name=\"([^\"]*)\"").matcher(head);
      Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
      if (name.find() && name.group(1).equals("inline")) {
        inline = Boolean.parseBoolean(value.trim());
      } else if (file.find()) {
        fileName = new String(file.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        content = value;
      }
    }
    if (fileName == null) {
      throw new IllegalArgumentException("No file part in the upload");
    }
    byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
    String type = URLConnection.guessContentTypeFromName(fileName);
    ObjectNode attachment = node(attachments, "article_id", articleId);
    long id = attachment.get("id").asLong();
    attachment.put("file_name", fileName)
        .put("content_url", base + "/hc/article_attachments/" + id + "/" + fileName.replace(" ", "%20"))
        .put("content_type", type != null ? type : "application/octet-stream")
        .put("size", bytes.length)
        .put("inline", inline);
    attachmentBytes.put(id, bytes);
    return attachment;
  }

  /**
   * @return A new stored object with a new ID and one field.
   */
  private ObjectNode node(Map<Long, ObjectNode> store, String field, Object value) {
    // Objects carry only the fields set here, without the url, created_at and updated_at that
    // Zendesk gives.
    ObjectNode node = MAPPER.createObjectNode().put("id", ++lastId);
    node.set(field, MAPPER.valueToTree(value));
    store.put(lastId, node);
    return node;
  }

  private static ObjectNode find(Map<Long, ObjectNode> store, String id) throws NotFound {
    ObjectNode node = store.get(Long.parseLong(id));
    if (node == null) {
      throw new NotFound();
    }
    return node;
  }

  private static List<ObjectNode> filter(Map<Long, ObjectNode> store, String field, long value) {
    List<ObjectNode> found = new ArrayList<>();
    store.values().stream().filter(n -> n.path(field).asLong() == value).forEach(found::add);
    return found;
  }

  /**
   * Every list comes as one page with no next_page or count, unlike Zendesk, which pages them.
   */
  private static ObjectNode list(String name, List<ObjectNode> items) {
    return MAPPER.createObjectNode().set(name, MAPPER.valueToTree(items));
  }

  private static Matcher match(String regex, String path) {
    Matcher m = Pattern.compile(regex).matcher(path);
    return m.matches() ? m : null;
  }

  private static void sendJson(HttpExchange ex, int status, JsonNode json) throws IOException {
    send(ex, status, "application/json", json == null ? null : MAPPER.writeValueAsBytes(json));
  }

  private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
    if (logRequests) {
      System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + status);
    }
    if (bytes == null) {
      ex.sendResponseHeaders(status, -1);
    } else {
      ex.getResponseHeaders().set("Content-Type", type);
      ex.sendResponseHeaders(status, bytes.length);
      try (OutputStream out = ex.getResponseBody()) {
        out.write(bytes);
      }
    }
    ex.close();
  }
}
