/*
 * Publishes a small XHTML site with ZendeskRepositoryManager against a HelpCenterStub, then reads
 * the articles, attachments and metadata article back through the manager's Zendesk client. setUp
 * writes the site and starts the Help Center. Each publish builds a fresh manager and records
 * progress messages in events and handler calls in errors. publish must run before articles(),
 * metadata() or section(), since those read from the most recent manager.
 */
package com.valtevik.zendesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zendesk.client.v2.Zendesk;
import org.zendesk.client.v2.model.hc.Article;
import org.zendesk.client.v2.model.hc.Section;

import com.valtevik.platform.integration.ErrorHandler;
import com.valtevik.platform.integration.ProgressEvent;
import com.valtevik.platform.integration.ProgressTracker;
import com.valtevik.platform.integration.Settings;
import com.valtevik.zendesk.metadata.ArticleMetadata;

import ro.dalvetec.stubs.helpcenter.HelpCenterStub;

/**
 * Publishes a small site to the Help Center stand-in, as the platform does.
 */
class ZendeskRepositoryManagerTest {

  /**
   * JUnit gives each test a fresh folder, so the edits one test makes never reach another.
   */
  @TempDir
  Path site;

  private HelpCenterStub helpCenter;
  private ZendeskRepositoryManager manager;
  private final List<String> events = new ArrayList<>();
  /**
   * Each entry is the severity, a colon and the exception message, so whole lists can be compared
   * with assertEquals.
   */
  private final List<String> errors = new ArrayList<>();

  @BeforeEach
  void setUp() throws IOException {
    // The names match the categoryName, sectionName and permissionGroupName that publish passes,
    // so publish("Guide") resolves and publish("Missing") does not.
    helpCenter = HelpCenterStub.start(0, "Docs", "Guide", "Admins");
    // The links name B, A, C, which is not path order, so the expected article order shows the
    // table of contents was followed.
    write("index.html", "<html><head><title>Guide</title></head><body><ul>"
        + "<li><a href='d/b.html'>B</a></li><li><a href='a.html'>A</a></li><li><a href='c.html'>C</a></li></ul></body></html>");
    // One link with a fragment, one image and one percent-escaped PDF link give two local
    // resources, hence two attachments later.
    write("a.html", "<html><head><title>A</title></head><body><p><a href='d/b.html#s1'>B</a>"
        + "<img src='img/logo.png'/><a href='img/doc%20file.pdf'>PDF</a></p></body></html>");
    write("d/b.html", "<html><head><title>B</title></head><body><p id='s1'><a href='../a.html'>A</a></p></body></html>");
    write("c.html", "<html><head><title>C</title></head><body><p>C</p></body></html>");
    write("img/logo.png", "png");
    write("img/doc file.pdf", "pdf");
  }

  @AfterEach
  void tearDown() {
    helpCenter.stop();
  }

  @Test
  void publishesPagesInTocOrderWithAttachmentsAndRewrittenLinks() {
    publish("Guide");

    assertEquals(List.of(), errors);
    List<Article> articles = articles();
    // The metadata article takes position 0, ahead of index.html, so the pages follow at positions
    // 1 to 4.
    assertEquals(List.of(ZendeskRepositoryManager.METADATA_ARTICLE_NAME, "Guide", "B", "A", "C"),
        articles.stream().map(Article::getTitle).collect(Collectors.toList()));
    assertEquals(List.of(0L, 1L, 2L, 3L, 4L), articles.stream().map(Article::getPosition).collect(Collectors.toList()));
    // Settings carry no createDrafts, which parses as false, yet the metadata article is still
    // expected to be a draft.
    assertTrue(articles.get(0).getDraft());
    String host = helpCenter.getUrl();
    Article a = articles.get(3);
    // a.html's 'd/b.html#s1' must become B's article URL with the '#s1' fragment kept.
    assertTrue(a.getBody().contains("href=\"" + host + "/hc/en-us/articles/" + articles.get(2).getId() + "#s1\""), a.getBody());
    List<String> files = attachmentUrls(a);
    assertEquals(2, files.size());
    files.forEach(url -> assertTrue(a.getBody().contains("=\"" + url + "\""), a.getBody()));
    // '../a.html' in d/b.html resolves to a.html, A's article.
    assertTrue(articles.get(2).getBody().contains("href=\"" + host + "/hc/en-us/articles/" + a.getId() + "\""));
  }

  @Test
  void onlyEditedPagesAreUpdated() throws IOException {
    publish("Guide");
    events.clear();
    publish("Guide");
    // Nothing changed between the two runs, so the stored MD5s should match and no progress events
    // are expected.
    assertEquals(List.of(), events);

    write("c.html", "<html><head><title>C2</title></head><body><p>C, edited</p></body></html>");
    publish("Guide");
    // Only c.html changed, so exactly one article update is expected, and C keeps position 4.
    assertEquals(1, events.stream().filter(e -> e.startsWith("Updating article")).count(), events.toString());
    assertEquals("C2", articles().get(4).getTitle());
    assertEquals(List.of(), errors);
  }

  @Test
  void pageWithInlineSvgTitleIsPublishedUnderItsHeadTitle() throws IOException {
    write("c.html", "<html><head><title>C</title></head><body><svg xmlns='http://www.w3.org/2000/svg'><title>Chart</title></svg></body></html>");
    publish("Guide");

    assertEquals(List.of(), errors);
    assertEquals("C", articles().get(4).getTitle());
  }

  @Test
  void linksAreRewrittenOnlyInTheirOwnAttributes() throws IOException {
    // Link text equal to the href, and two images named logo.png in different folders, check that
    // rewriting touches only attribute values and keys resources by full path.
    write("c.html", "<html><head><title>C</title></head><body><p><a href='a.html'>a.html</a>"
        + "<img src='logo.png'/><img src='img/logo.png'/></p></body></html>");
    write("logo.png", "png2");
    publish("Guide");

    assertEquals(List.of(), errors);
    String host = helpCenter.getUrl();
    Article c = articles().get(4);
    // '>a.html</a>' must survive: only the href is replaced, not the link text.
    assertTrue(c.getBody().contains("href=\"" + host + "/hc/en-us/articles/" + articles().get(3).getId() + "\">a.html</a>"), c.getBody());
    List<String> images = attachmentUrls(c);
    assertEquals(2, images.size());
    images.forEach(url -> assertTrue(c.getBody().contains("src=\"" + url + "\""), c.getBody()));
  }

  @Test
  void pageNamedWithBarePercentIsPublished() throws IOException {
    // A bare '%' that is not a valid escape must still be read as part of the file name.
    write("50%.html", "<html><head><title>Half</title></head><body><p>Half</p></body></html>");
    publish("Guide");

    assertEquals(List.of(), errors);
    // Index 5 follows the metadata article and the four pages from setUp.
    assertEquals("Half", articles().get(5).getTitle());
    assertTrue(metadata().containsKey("50%.html"));
  }

  @Test
  void deletedPageLosesItsArticle() throws IOException {
    publish("Guide");
    long cId = metadata().get("c.html").getArticleID();

    Files.delete(site.resolve("c.html"));
    // index.html no longer links c.html, and c.html is gone from disk.
    write("index.html", "<html><head><title>Guide</title></head><body><a href='d/b.html'>B</a> <a href='a.html'>A</a></body></html>");
    publish("Guide");

    assertNull(manager.getZendeskAccess().getArticle(cId));
    assertFalse(metadata().containsKey("c.html"));
    assertEquals(List.of(), errors);
  }

  @Test
  void editedPageKeepsAttachmentLinkedWithPercentEscape() throws IOException {
    publish("Guide");
    // The metadata key is the decoded path 'img/doc file.pdf', while the page writes
    // 'doc%20file.pdf'.
    long pdfId = metadata().get("a.html").getResourcesMetadata().get("img/doc file.pdf").getAttachmentID();

    write("a.html", "<html><head><title>A</title></head><body><p>Edited <a href='img/doc%20file.pdf'>PDF</a></p></body></html>");
    publish("Guide");

    long aId = metadata().get("a.html").getArticleID();
    assertTrue(manager.getZendeskAccess().getAttachmentsFromArticle(aId).stream().anyMatch(at -> at.getId() == pdfId));
    // The PDF itself is unchanged, so republishing the edited page must reuse the same attachment
    // ID.
    assertEquals(pdfId, metadata().get("a.html").getResourcesMetadata().get("img/doc file.pdf").getAttachmentID());
    assertEquals(List.of(), errors);
  }

  @Test
  void unknownSectionIsReportedAsFatal() {
    publish("Missing");

    // The message has the form SettingsProcessor.find builds for a missing name, and no progress
    // event may come before it.
    assertEquals(List.of("fatal: Section 'Missing' not found."), errors);
    assertEquals(List.of(), events);
  }

  private void publish(String sectionName) {
    // A new manager on each call means getZendeskAccess and getMetadata afterwards speak for the
    // last run.
    manager = new ZendeskRepositoryManager();
    Settings settings = new Settings(Map.of("zendeskHost", helpCenter.getUrl(), "username", "me@example.com",
        "token", "t0k", "categoryName", "Docs", "sectionName", sectionName, "permissionGroupName", "Admins"));
    manager.updateRepository(site.toFile(), settings, new ErrorHandler() {
      @Override
      public void warn(Exception ex) {
        errors.add("warn: " + ex.getMessage());
      }

      @Override
      public void error(Exception ex) {
        errors.add("error: " + ex.getMessage());
      }

      @Override
      public void fatal(Exception ex) {
        errors.add("fatal: " + ex.getMessage());
      }
    }, new ProgressTracker() {
      @Override
      public void operationStarted() {
      }

      @Override
      public void operationEnded() {
      }

      @Override
      public void eventHappened(ProgressEvent event) {
        events.add(event.getMessage());
      }
    });
  }

  private List<Article> articles() {
    List<Article> articles = new ArrayList<>();
    manager.getZendeskAccess().getArticles(section()).forEach(articles::add);
    return articles;
  }

  private List<String> attachmentUrls(Article article) {
    // Builds the attachment URL in the form the article bodies are expected to contain.
    return manager.getZendeskAccess().getAttachmentsFromArticle(article.getId()).stream()
        .map(at -> helpCenter.getUrl() + "/hc/article_attachments/" + at.getId() + "/" + at.getFileName())
        .collect(Collectors.toList());
  }

  private Map<String, ArticleMetadata> metadata() {
    return manager.getMetadata(manager.getMetadataArticle(section().getId()));
  }

  private Section section() {
    Zendesk zendesk = manager.getZendeskAccess();
    // Assumes the first category's first section is the one being published to.
    return zendesk.getSections(zendesk.getCategories().iterator().next()).iterator().next();
  }

  private void write(String path, String text) throws IOException {
    File file = site.resolve(path).toFile();
    // Creates the 'd' and 'img' folders that nested paths need before the file is written.
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), text);
  }
}
