/*
 * Runs ChemistryMain.convert with command-line arguments and checks either the PDF it writes,
 * using PDFBox, or the exception it throws. One test writes a small XML book with a linked
 * stylesheet into a temporary directory and converts it twice, with and without the W3C page
 * split; the other passes argument lists that must be refused.
 */
package com.valtevik.chemistry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Converts documents from the command line, as a user runs the start.
 */
class ChemistryMainTest {

  @Test
  void convertsXmlWithItsLinkedCssToPdf(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("doc.xml"), "<?xml-stylesheet type='text/css' href='doc.css'?>\n"
        + "<book><title>Guide</title><chapter id='c1'><title>Start</title><p>See <ref href='#c2'>next</ref>.</p>"
        + "<list><item>one</item><item>two</item></list></chapter>"
        + "<chapter id='c2'><title>More</title><table><row><cell>a</cell><cell>b</cell></row></table></chapter></book>");
    // The stylesheet covers page margin boxes, string-set, counters, list markers, links,
    // target-counter and a table in one run.
    Files.writeString(dir.resolve("doc.css"), "@page { size: A4; margin: 2cm; @top-center { content: string(chap) }"
        + " @bottom-right { content: counter(page) ' / ' counter(pages) } }\n"
        + "book, chapter, p, list { display: block } title { display: block; string-set: chap content() }\n"
        + "chapter { counter-increment: ch; page: front } chapter > title:before { content: counter(ch, upper-roman) '. ' }\n"
        + "item { display: list-item; list-style-type: decimal } ref { link: attr(href) }\n"
        + "ref:after { content: ' (p. ' target-counter(attr(href), page) ')' }\n"
        + "table { display: table } row { display: table-row } cell { display: table-cell; border: 1px solid black }");
    File pdf = dir.resolve("doc.pdf").toFile();

    ChemistryMain.convert(new String[] {"-in", dir.resolve("doc.xml").toString(), "-out", pdf.toString()});

    try (PDDocument doc = PDDocument.load(pdf)) {
      // With the W3C page split, each chapter's named page opens a page sequence, which the test
      // expects to give three pages; A4 is about 595 points wide.
      assertEquals(3, doc.getNumberOfPages());
      assertEquals(595, Math.round(doc.getPage(0).getMediaBox().getWidth()));
      PDFTextStripper text = new PDFTextStripper();
      // PDFTextStripper counts pages from 1, so this reads the first chapter's page; getPage
      // counts from 0, so getPage(1) below is the same page.
      text.setStartPage(2);
      text.setEndPage(2);
      String page2 = text.getText(doc);
      // "I." comes from the upper-roman chapter counter, "p. 3" from target-counter on the second
      // chapter's page, and "2 / 3" from the page and pages counters in the bottom margin.
      for (String expected : new String[] {"Start\n", "I. Start", "See next (p. 3).", "1. one", "2. two", "2 / 3"}) {
        assertTrue(page2.contains(expected), expected + " in " + page2);
      }
      PDAnnotationLink link = (PDAnnotationLink) doc.getPage(1).getAnnotations().get(0);
      // The ref links to #c2 inside the document, so it must become a GoTo action rather than a
      // URI.
      assertTrue(link.getAction() instanceof PDActionGoTo);
    }

    // Without the W3C page split, the named pages of the chapters open no page sequences.
    ChemistryMain.convert(new String[] {"-in", dir.resolve("doc.xml").toString(), "-out", pdf.toString(),
        "-noW3CPageSplitPolicy", "true"});
    try (PDDocument doc = PDDocument.load(pdf)) {
      assertEquals(1, doc.getNumberOfPages());
    }
  }

  @Test
  void refusesWrongCommandLines(@TempDir Path dir) {
    String out = dir.resolve("x.pdf").toString();
    assertThrows(FileNotFoundException.class,
        () -> ChemistryMain.convert(new String[] {"-in", dir.resolve("missing.xml").toString(), "-out", out}));
    // a.xml does not exist either, so the options must be checked before the input is opened;
    // otherwise FileNotFoundException would be thrown instead.
    IllegalArgumentException unknown = assertThrows(IllegalArgumentException.class,
        () -> ChemistryMain.convert(new String[] {"-in", "a.xml", "-out", out, "-noSuchOption", "1"}));
    assertEquals("Unknown option: -noSuchOption", unknown.getMessage());
    assertThrows(IllegalArgumentException.class, () -> ChemistryMain.convert(new String[] {"-in", "a.xml"}));
  }
}
