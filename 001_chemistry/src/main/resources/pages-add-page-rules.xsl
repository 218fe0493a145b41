<?xml version="1.0" encoding="UTF-8"?>
<!-- Copies the paginated document and, when there are page rules, puts the css:pages fragment
     built from them as the first child of css:root, where the CSS to XSL-FO stylesheet reads it. -->
<xsl:stylesheet xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:css="http://www.w3.org/1998/CSS"
    version="2.0">
  <xsl:param name="pages" select="()"/>
  <xsl:param name="generate-pages" select="false()"/>

  <xsl:template match="@* | node()">
    <xsl:copy>
      <xsl:apply-templates select="@* | node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="/css:root">
    <xsl:copy>
      <xsl:apply-templates select="@*"/>
      <xsl:if test="$generate-pages">
        <xsl:copy-of select="$pages"/>
      </xsl:if>
      <xsl:apply-templates/>
    </xsl:copy>
  </xsl:template>
</xsl:stylesheet>
