<?xml version="1.0" encoding="UTF-8"?>
<!-- The reader of the stage expands the entities and adds the default attributes of the DTD: this
     copy writes them out. -->
<xsl:stylesheet xmlns:xsl="http://www.w3.org/1999/XSL/Transform" version="2.0">
  <!-- XML even for a cleaned HTML document, whose root is an html element in no namespace. -->
  <xsl:output method="xml"/>
  <xsl:template match="/">
    <xsl:copy-of select="."/>
  </xsl:template>
</xsl:stylesheet>
