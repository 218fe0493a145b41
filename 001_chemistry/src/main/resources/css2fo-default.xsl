<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns the CSS-decorated, paginated document (css:root with the css:pages fragment and the
     css:page-sequence elements) into XSL-FO: the page rules become page masters with their margin
     boxes as static content, each css:page-sequence a page sequence, the css:display of each element
     an FO object, and its css:* properties FO properties. -->
<xsl:stylesheet xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:fo="http://www.w3.org/1999/XSL/Format"
    xmlns:css="http://www.w3.org/1998/CSS"
    xmlns:chfox="http://www.valtevik.com/chemistry/extensions/fop"
    xmlns:svg="http://www.w3.org/2000/svg"
    xmlns:xs="http://www.w3.org/2001/XMLSchema"
    xmlns:f="urn:css2fo:functions"
    exclude-result-prefixes="css svg xs f"
    version="2.0">

  <xsl:output method="xml" indent="no"/>

  <!-- The CSS properties that have an FO property of the same name and meaning. -->
  <xsl:variable name="same-name" select="('color', 'background-color', 'background-image', 'background-repeat',
      'font-family', 'font-size', 'font-style', 'font-weight', 'font-variant', 'line-height', 'text-align',
      'text-align-last', 'text-indent', 'text-transform', 'text-decoration', 'letter-spacing', 'word-spacing',
      'visibility', 'orphans', 'widows',
      for $s in ('top', 'right', 'bottom', 'left') return (concat('border-', $s, '-width'),
      concat('border-', $s, '-style'), concat('border-', $s, '-color'), concat('padding-', $s)))"/>

  <!-- The margin boxes of each page side, in the order they are laid out. -->
  <xsl:variable name="sides" select="('top', 'bottom', 'left', 'right')"/>
  <xsl:variable name="boxes" as="element()*">
    <box side="top" names="top-left-corner top-left top-center top-right top-right-corner"/>
    <box side="bottom" names="bottom-left-corner bottom-left bottom-center bottom-right bottom-right-corner"/>
    <box side="left" names="left-top left-middle left-bottom"/>
    <box side="right" names="right-top right-middle right-bottom"/>
  </xsl:variable>

  <!-- ========================================================================================= -->
  <!-- The root, the page masters and the page sequences.                                         -->
  <!-- ========================================================================================= -->

  <xsl:template match="/css:root">
    <fo:root>
      <fo:layout-master-set>
        <xsl:apply-templates select="css:page-sequence" mode="master"/>
      </fo:layout-master-set>
      <xsl:call-template name="metadata"/>
      <xsl:variable name="marks" select="//*[not(self::css:*)][@css:bookmark-level castable as xs:integer]
          [not(ancestor-or-self::*/@css:display = 'none')]"/>
      <xsl:if test="$marks">
        <fo:bookmark-tree>
          <xsl:call-template name="bookmarks">
            <xsl:with-param name="items" select="$marks"/>
          </xsl:call-template>
        </fo:bookmark-tree>
      </xsl:if>
      <xsl:apply-templates select="css:page-sequence"/>
    </fo:root>
  </xsl:template>

  <!-- Each page sequence gets four page masters (first or not, right or left page) built from the
       page rules that match it, chosen by a page sequence master. -->
  <xsl:template match="css:page-sequence" mode="master">
    <xsl:variable name="seq" select="."/>
    <xsl:variable name="master" select="f:seq-name(.)"/>
    <xsl:for-each select="'first-right', 'first-left', 'right', 'left'">
      <xsl:variable name="rules" select="f:rules($seq, .)"/>
      <xsl:variable name="size" select="f:page-size($rules)"/>
      <xsl:variable name="margins" select="f:margins($rules)"/>
      <fo:simple-page-master master-name="{$master}-{.}" page-width="{$size[1]}" page-height="{$size[2]}">
        <fo:region-body margin-top="{$margins[1]}" margin-right="{$margins[2]}" margin-bottom="{$margins[3]}" margin-left="{$margins[4]}">
          <xsl:call-template name="props">
            <xsl:with-param name="attrs" select="f:page-attrs($rules)[starts-with(local-name(), 'background')]"/>
            <xsl:with-param name="kind" select="'page'"/>
          </xsl:call-template>
        </fo:region-body>
        <fo:region-before region-name="{$master}-{.}-top" extent="{$margins[1]}" precedence="true"/>
        <fo:region-after region-name="{$master}-{.}-bottom" extent="{$margins[3]}" precedence="true"/>
        <fo:region-start region-name="{$master}-{.}-left" extent="{$margins[4]}"/>
        <fo:region-end region-name="{$master}-{.}-right" extent="{$margins[2]}"/>
      </fo:simple-page-master>
    </xsl:for-each>
    <fo:page-sequence-master master-name="{$master}">
      <fo:repeatable-page-master-alternatives>
        <fo:conditional-page-master-reference master-reference="{$master}-first-right" page-position="first" odd-or-even="odd"/>
        <fo:conditional-page-master-reference master-reference="{$master}-first-left" page-position="first" odd-or-even="even"/>
        <fo:conditional-page-master-reference master-reference="{$master}-right" odd-or-even="odd"/>
        <fo:conditional-page-master-reference master-reference="{$master}-left" odd-or-even="even"/>
      </fo:repeatable-page-master-alternatives>
    </fo:page-sequence-master>
  </xsl:template>

  <xsl:template match="css:page-sequence">
    <xsl:variable name="seq" select="."/>
    <xsl:variable name="master" select="f:seq-name(.)"/>
    <fo:page-sequence master-reference="{$master}" force-page-count="no-force" font-family="serif"
        format="{f:number-format((f:rules(., 'right')//css:counter[@name = 'page']/@format)[1])}">
      <xsl:if test="not(following-sibling::css:page-sequence)">
        <xsl:attribute name="id" select="'css2fo-last'"/>
      </xsl:if>
      <xsl:copy-of select="@initial-page-number | @chfox:*"/>
      <xsl:for-each select="'first-right', 'first-left', 'right', 'left'">
        <xsl:variable name="variant" select="."/>
        <xsl:variable name="rules" select="f:rules($seq, .)"/>
        <xsl:for-each select="$boxes">
          <xsl:call-template name="margin-boxes">
            <xsl:with-param name="rules" select="$rules"/>
            <xsl:with-param name="flow" select="concat($master, '-', $variant, '-', @side)"/>
          </xsl:call-template>
        </xsl:for-each>
      </xsl:for-each>
      <fo:flow flow-name="xsl-region-body">
        <fo:block>
          <xsl:apply-templates/>
        </fo:block>
      </fo:flow>
    </fo:page-sequence>
  </xsl:template>

  <!-- The margin boxes of one page side: a static content holding a table, with a row of boxes for the
       top and bottom sides and a column of boxes for the left and right sides. -->
  <xsl:template name="margin-boxes">
    <xsl:param name="rules" as="element()*"/>
    <xsl:param name="flow"/>
    <xsl:variable name="side" select="@side"/>
    <xsl:variable name="names" select="tokenize(@names, ' ')"/>
    <xsl:if test="$rules/*[local-name() = $names]/css:property[@name = 'content']/*">
      <xsl:variable name="margins" select="f:margins($rules)"/>
      <xsl:variable name="page-height" select="f:pt(f:page-size($rules)[2])"/>
      <fo:static-content flow-name="{$flow}">
        <fo:table table-layout="fixed" width="100%">
          <!-- The margin boxes inherit the properties of the page, such as its font. -->
          <xsl:call-template name="props">
            <xsl:with-param name="attrs" select="f:page-attrs($rules)[not(f:is-box(.))]"/>
          </xsl:call-template>
          <xsl:choose>
            <xsl:when test="$side = ('top', 'bottom')">
              <fo:table-column column-width="{$margins[4]}"/>
              <fo:table-column column-width="proportional-column-width(1)" number-columns-repeated="3"/>
              <fo:table-column column-width="{$margins[2]}"/>
              <fo:table-body>
                <fo:table-row height="{if ($side = 'top') then $margins[1] else $margins[3]}">
                  <xsl:for-each select="$names">
                    <xsl:variable name="i" select="position()"/>
                    <xsl:call-template name="margin-box">
                      <xsl:with-param name="rules" select="$rules"/>
                      <xsl:with-param name="align" select="('center', 'left', 'center', 'right', 'center')[$i]"/>
                    </xsl:call-template>
                  </xsl:for-each>
                </fo:table-row>
              </fo:table-body>
            </xsl:when>
            <xsl:otherwise>
              <fo:table-body>
                <xsl:for-each select="$names">
                  <fo:table-row height="{(($page-height - f:pt($margins[1]) - f:pt($margins[3])) div 3)}pt">
                    <xsl:call-template name="margin-box">
                      <xsl:with-param name="rules" select="$rules"/>
                      <xsl:with-param name="align" select="'center'"/>
                    </xsl:call-template>
                  </fo:table-row>
                </xsl:for-each>
              </fo:table-body>
            </xsl:otherwise>
          </xsl:choose>
        </fo:table>
      </fo:static-content>
    </xsl:if>
  </xsl:template>

  <!-- One margin box: its properties and content are cascaded from the matching page rules. -->
  <xsl:template name="margin-box">
    <xsl:param name="rules" as="element()*"/>
    <xsl:param name="align"/>
    <xsl:variable name="box" select="$rules/*[local-name() = current()]"/>
    <fo:table-cell display-align="center">
      <fo:block text-align="{$align}">
        <xsl:call-template name="props">
          <xsl:with-param name="attrs" select="f:page-attrs($box)"/>
          <xsl:with-param name="kind" select="'cell'"/>
        </xsl:call-template>
        <xsl:apply-templates select="f:page-decl($box, 'content')/node()"/>
      </fo:block>
    </fo:table-cell>
  </xsl:template>

  <!-- @return The name of the page sequence master of a page sequence. -->
  <xsl:function name="f:seq-name" as="xs:string">
    <xsl:param name="seq" as="element()"/>
    <xsl:sequence select="concat('ps', count($seq/preceding-sibling::css:page-sequence) + 1)"/>
  </xsl:function>

  <!-- @return The page rules that match a kind of page of a page sequence, from the least to the most
       specific. A :first rule matches the first page of each sequence of its named page; an unnamed
       one only the first page of the document. -->
  <xsl:function name="f:rules" as="element()*">
    <xsl:param name="seq" as="element()"/>
    <xsl:param name="variant" as="xs:string"/>
    <xsl:variable name="first" select="starts-with($variant, 'first')"/>
    <xsl:variable name="side" select="tokenize($variant, '-')[last()]"/>
    <xsl:sequence select="root($seq)/css:root/css:pages/css:page[not(@name) or @name = $seq/@page]
        [every $p in tokenize(@pseudo, '\s+')[.] satisfies
          ($p = $side or $p = 'first' and $first and (@name or not($seq/preceding-sibling::css:page-sequence)))]"/>
  </xsl:function>

  <!-- @return The winning declaration of a property among page rules or margin boxes: the last
       important one, else the last one. -->
  <xsl:function name="f:page-decl" as="element()?">
    <xsl:param name="rules" as="element()*"/>
    <xsl:param name="name" as="xs:string"/>
    <xsl:variable name="decls" select="$rules/css:property[@name = $name]"/>
    <xsl:sequence select="($decls[@important = 'true'][last()], $decls[last()])[1]"/>
  </xsl:function>

  <xsl:function name="f:page-prop" as="xs:string?">
    <xsl:param name="rules" as="element()*"/>
    <xsl:param name="name" as="xs:string"/>
    <xsl:sequence select="f:page-decl($rules, $name)/@value"/>
  </xsl:function>

  <!-- @return The winning page or margin box properties, as css:* attributes. -->
  <xsl:function name="f:page-attrs" as="attribute()*">
    <xsl:param name="rules" as="element()*"/>
    <xsl:variable name="holder" as="element()">
      <holder>
        <xsl:for-each select="distinct-values($rules/css:property[@value]/@name)">
          <xsl:attribute name="css:{.}" select="f:page-prop($rules, .)"/>
        </xsl:for-each>
      </holder>
    </xsl:variable>
    <xsl:sequence select="$holder/@*"/>
  </xsl:function>

  <!-- @return The width and height of a page: those of the 'size', swapped for a landscape orientation of
       a portrait size. -->
  <xsl:function name="f:page-size" as="xs:string+">
    <xsl:param name="rules" as="element()*"/>
    <xsl:variable name="w" select="(f:page-prop($rules, 'width'), '8.5in')[1]"/>
    <xsl:variable name="h" select="(f:page-prop($rules, 'height'), '11in')[1]"/>
    <xsl:sequence select="if (f:page-prop($rules, 'orientation') = 'landscape' and f:pt($w) lt f:pt($h))
        then ($h, $w) else ($w, $h)"/>
  </xsl:function>

  <!-- @return The top, right, bottom and left page margins. -->
  <xsl:function name="f:margins" as="xs:string*">
    <xsl:param name="rules" as="element()*"/>
    <xsl:sequence select="for $s in ('top', 'right', 'bottom', 'left')
        return (f:page-prop($rules, concat('margin-', $s))[. != 'auto'], '0pt')[1]"/>
  </xsl:function>

  <!-- @return A CSS length in points (em taken as 12pt). -->
  <xsl:function name="f:pt" as="xs:double">
    <xsl:param name="len" as="xs:string?"/>
    <xsl:variable name="number" select="replace($len, '[a-z%]+$', '')"/>
    <xsl:variable name="unit" select="substring($len, string-length($number) + 1)"/>
    <xsl:sequence select="if (not($number castable as xs:double)) then 0 else xs:double($number) * (if ($unit = 'in') then 72
        else if ($unit = 'cm') then 28.3465 else if ($unit = 'mm') then 2.83465 else if ($unit = 'px') then 0.75
        else if ($unit = 'pc') then 12 else if ($unit = 'em') then 12 else 1)"/>
  </xsl:function>

  <!-- @return The FO page number format of a CSS list style. -->
  <xsl:function name="f:number-format" as="xs:string">
    <xsl:param name="style" as="xs:string?"/>
    <xsl:sequence select="if ($style = 'lower-roman') then 'i' else if ($style = 'upper-roman') then 'I'
        else if ($style = ('lower-alpha', 'lower-latin')) then 'a' else if ($style = ('upper-alpha', 'upper-latin')) then 'A'
        else if ($style = 'decimal-leading-zero') then '01' else '1'"/>
  </xsl:function>

  <!-- ========================================================================================= -->
  <!-- PDF metadata and bookmarks.                                                                -->
  <!-- ========================================================================================= -->

  <xsl:template name="metadata">
    <xsl:variable name="meta" select="//css:*[starts-with(local-name(), 'oxy-pdf-meta-')]"/>
    <xsl:if test="$meta">
      <xsl:variable name="title" select="f:text(($meta[self::css:oxy-pdf-meta-title])[1])"/>
      <xsl:variable name="author" select="f:text(($meta[self::css:oxy-pdf-meta-author])[1])"/>
      <xsl:variable name="description" select="f:text(($meta[self::css:oxy-pdf-meta-description])[1])"/>
      <xsl:variable name="copyright" select="f:text(($meta[self::css:oxy-pdf-meta-copyright])[1])"/>
      <xsl:variable name="keywords" select="string-join(distinct-values(for $k in
          $meta[self::css:oxy-pdf-meta-keywords or self::css:oxy-pdf-meta-keyword] return f:text($k)), ', ')"/>
      <fo:declarations>
        <x:xmpmeta xmlns:x="adobe:ns:meta/">
          <rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#">
            <rdf:Description rdf:about="" xmlns:dc="http://purl.org/dc/elements/1.1/"
                xmlns:pdf="http://ns.adobe.com/pdf/1.3/" xmlns:xmpRights="http://ns.adobe.com/xap/1.0/rights/">
              <xsl:if test="$title"><dc:title><xsl:value-of select="$title"/></dc:title></xsl:if>
              <xsl:if test="$author"><dc:creator><xsl:value-of select="$author"/></dc:creator></xsl:if>
              <xsl:if test="$description"><dc:description><xsl:value-of select="$description"/></dc:description></xsl:if>
              <xsl:if test="$copyright"><dc:rights><xsl:value-of select="$copyright"/></dc:rights></xsl:if>
              <xsl:if test="$keywords"><pdf:Keywords><xsl:value-of select="$keywords"/></pdf:Keywords></xsl:if>
              <xsl:for-each select="($meta[self::css:oxy-pdf-meta-copyrighted])[1]">
                <xmpRights:Marked><xsl:value-of select="if (f:text(.) = ('true', 'yes')) then 'True' else 'False'"/></xmpRights:Marked>
              </xsl:for-each>
              <xsl:for-each select="($meta[self::css:oxy-pdf-meta-copyright-url])[1]">
                <xmpRights:WebStatement><xsl:value-of select="f:text(.)"/></xmpRights:WebStatement>
              </xsl:for-each>
            </rdf:Description>
          </rdf:RDF>
        </x:xmpmeta>
      </fo:declarations>
    </xsl:if>
  </xsl:template>

  <!-- Nests the bookmarks by their levels: each item holds the items after it with a higher level. -->
  <xsl:template name="bookmarks">
    <xsl:param name="items" as="element()*"/>
    <xsl:variable name="top" select="min(for $i in $items return xs:integer($i/@css:bookmark-level))"/>
    <xsl:for-each-group select="$items" group-starting-with="*[xs:integer(@css:bookmark-level) le $top]">
      <fo:bookmark internal-destination="{f:id(.)}">
        <fo:bookmark-title>
          <xsl:value-of select="if (css:bookmark-label) then f:text(css:bookmark-label) else f:text(.)"/>
        </fo:bookmark-title>
        <xsl:call-template name="bookmarks">
          <xsl:with-param name="items" select="current-group()[position() gt 1]"/>
        </xsl:call-template>
      </fo:bookmark>
    </xsl:for-each-group>
  </xsl:template>

  <!-- @return The text of generated content, or of an element without its generated content. -->
  <xsl:function name="f:text" as="xs:string">
    <xsl:param name="e" as="element()?"/>
    <xsl:variable name="parts" as="xs:string*">
      <xsl:apply-templates select="$e/node()" mode="text"/>
    </xsl:variable>
    <xsl:sequence select="normalize-space(string-join($parts, ''))"/>
  </xsl:function>

  <xsl:template match="text()" mode="text">
    <xsl:value-of select="."/>
  </xsl:template>
  <xsl:template match="css:counter" mode="text">
    <xsl:value-of select="@value"/>
  </xsl:template>
  <xsl:template match="css:content" mode="text">
    <xsl:sequence select="f:text(f:content-source(.))"/>
  </xsl:template>
  <xsl:template match="css:text" mode="text">
    <xsl:value-of select="."/>
  </xsl:template>
  <xsl:template match="css:* | *[@css:display = 'none']" mode="text"/>
  <xsl:template match="*" mode="text">
    <xsl:apply-templates mode="text"/>
  </xsl:template>

  <!-- @return What content() refers to: the element owning the generated content, or one of its
       pseudo-elements. -->
  <xsl:function name="f:content-source" as="element()?">
    <xsl:param name="content" as="element()"/>
    <xsl:variable name="owner" select="$content/ancestor::*[not(self::css:*)][1]"/>
    <xsl:sequence select="if ($content/@source = ('before', 'after', 'marker', 'first_letter'))
        then $owner/css:*[local-name() = replace($content/@source, '_', '-')][1] else $owner"/>
  </xsl:function>

  <!-- @return The FO id of an element: its own, or a generated one. -->
  <xsl:function name="f:id" as="xs:string">
    <xsl:param name="e" as="element()"/>
    <xsl:sequence select="($e/@id, $e/@xml:id, generate-id($e))[1]"/>
  </xsl:function>

  <!-- ========================================================================================= -->
  <!-- Elements, by their display.                                                                -->
  <!-- ========================================================================================= -->

  <xsl:template match="processing-instruction() | comment()"/>

  <!-- Generated content written elsewhere (markers, list markers, footnote parts, bookmarks,
       metadata), or not shown. -->
  <xsl:template match="*[@css:display = 'none' or starts-with(@css:display, '-oxy-changebar')]
      | css:string-set | css:marker | css:footnote-call | css:footnote-marker | css:bookmark-label
      | css:*[starts-with(local-name(), 'oxy-pdf-meta-')] | css:pages | css:form-control" priority="5"/>

  <xsl:template match="*[@css:display = ('block', 'table-caption', 'flex', 'grid', 'flow-root')]">
    <fo:block>
      <xsl:call-template name="props">
        <xsl:with-param name="kind" select="'block'"/>
      </xsl:call-template>
      <xsl:call-template name="content"/>
    </fo:block>
  </xsl:template>

  <!-- A block of a given width is a block container of that content width, holding its box and margins. -->
  <xsl:template match="*[@css:display = ('block', 'table-caption', 'flex', 'grid', 'flow-root')][@css:width != 'auto']" priority="1">
    <xsl:variable name="outer" select="@css:*[f:is-box(.) or starts-with(local-name(), 'margin-')]"/>
    <fo:block-container width="{@css:width}">
      <xsl:call-template name="props">
        <xsl:with-param name="attrs" select="$outer"/>
        <xsl:with-param name="kind" select="'block'"/>
      </xsl:call-template>
      <fo:block>
        <xsl:call-template name="props">
          <xsl:with-param name="attrs" select="@css:* except $outer"/>
          <xsl:with-param name="kind" select="'block'"/>
          <xsl:with-param name="id" select="false()"/>
        </xsl:call-template>
        <xsl:call-template name="content"/>
      </fo:block>
    </fo:block-container>
  </xsl:template>

  <xsl:template match="*">
    <fo:inline>
      <xsl:call-template name="props"/>
      <xsl:copy-of select="@chfox:inch"/>
      <xsl:call-template name="content"/>
    </fo:inline>
  </xsl:template>

  <!-- A list item is a list of one item, whose label holds the ::marker and hangs out to the start. -->
  <xsl:template match="*[@css:display = 'list-item']">
    <fo:list-block provisional-distance-between-starts="2em" provisional-label-separation="0.3em">
      <xsl:call-template name="props">
        <xsl:with-param name="kind" select="'block'"/>
      </xsl:call-template>
      <xsl:attribute name="margin-left" select="concat(f:length(@css:margin-left), ' - 2em')"/>
      <fo:list-item>
        <xsl:apply-templates select="css:string-set" mode="marker"/>
        <fo:list-item-label end-indent="label-end()">
          <fo:block text-align="end" start-indent="-100em">
            <xsl:for-each select="css:marker">
              <xsl:call-template name="props"/>
              <xsl:apply-templates/>
            </xsl:for-each>
          </fo:block>
        </fo:list-item-label>
        <fo:list-item-body start-indent="body-start()">
          <fo:block>
            <xsl:call-template name="content">
              <xsl:with-param name="markers" select="false()"/>
            </xsl:call-template>
          </fo:block>
        </fo:list-item-body>
      </fo:list-item>
    </fo:list-block>
  </xsl:template>

  <!-- A table sits in a block that holds its outer properties and its caption. -->
  <xsl:template match="*[@css:display = ('table', 'inline-table')]">
    <xsl:variable name="rows" select="*[@css:display = 'table-row']
        | *[@css:display = ('table-row-group', 'table-header-group', 'table-footer-group')]/*[@css:display = 'table-row']"/>
    <fo:block>
      <xsl:call-template name="props">
        <xsl:with-param name="attrs" select="@css:*[not(f:is-box(.) or local-name() = ('border-collapse', 'border-spacing'))]"/>
        <xsl:with-param name="kind" select="'block'"/>
      </xsl:call-template>
      <xsl:apply-templates select="css:string-set" mode="marker"/>
      <xsl:apply-templates select="*[@css:display = 'table-caption']"/>
      <xsl:if test="$rows">
        <fo:table table-layout="fixed" width="100%" border-collapse="separate">
          <xsl:call-template name="props">
            <xsl:with-param name="attrs" select="@css:*[f:is-box(.) and not(starts-with(local-name(), 'padding'))
                or local-name() = ('width', 'border-collapse', 'border-spacing')]"/>
            <xsl:with-param name="kind" select="'table'"/>
            <xsl:with-param name="id" select="false()"/>
          </xsl:call-template>
          <xsl:for-each select="*[@css:display = 'table-header-group'][1]">
            <fo:table-header>
              <xsl:call-template name="props"/>
              <xsl:apply-templates select="*[@css:display = 'table-row']"/>
            </fo:table-header>
          </xsl:for-each>
          <xsl:for-each select="*[@css:display = 'table-footer-group'][1]">
            <fo:table-footer>
              <xsl:call-template name="props"/>
              <xsl:apply-templates select="*[@css:display = 'table-row']"/>
            </fo:table-footer>
          </xsl:for-each>
          <xsl:for-each-group select="*[@css:display = ('table-row', 'table-row-group')]"
              group-adjacent="string(@css:display)">
            <xsl:choose>
              <xsl:when test="current-grouping-key() = 'table-row'">
                <fo:table-body>
                  <xsl:apply-templates select="current-group()"/>
                </fo:table-body>
              </xsl:when>
              <xsl:otherwise>
                <xsl:for-each select="current-group()[*[@css:display = 'table-row']]">
                  <fo:table-body>
                    <xsl:call-template name="props"/>
                    <xsl:apply-templates select="*[@css:display = 'table-row']"/>
                  </fo:table-body>
                </xsl:for-each>
              </xsl:otherwise>
            </xsl:choose>
          </xsl:for-each-group>
        </fo:table>
      </xsl:if>
    </fo:block>
  </xsl:template>

  <xsl:template match="*[@css:display = 'table-row']">
    <fo:table-row>
      <xsl:call-template name="props">
        <xsl:with-param name="kind" select="'row'"/>
      </xsl:call-template>
      <xsl:apply-templates select="*[@css:display = 'table-cell']"/>
    </fo:table-row>
  </xsl:template>

  <xsl:template match="*[@css:display = 'table-cell']">
    <fo:table-cell>
      <xsl:call-template name="props">
        <xsl:with-param name="kind" select="'cell'"/>
      </xsl:call-template>
      <xsl:if test="@css:table-column castable as xs:integer">
        <xsl:attribute name="column-number" select="@css:table-column"/>
      </xsl:if>
      <xsl:if test="@colspan castable as xs:integer">
        <xsl:attribute name="number-columns-spanned" select="@colspan"/>
      </xsl:if>
      <xsl:if test="@rowspan castable as xs:integer">
        <xsl:attribute name="number-rows-spanned" select="@rowspan"/>
      </xsl:if>
      <fo:block>
        <xsl:call-template name="content"/>
      </fo:block>
    </fo:table-cell>
  </xsl:template>

  <!-- An element floated to the footnotes: its ::footnote-call stays in the text, and the element,
       starting with its ::footnote-marker, goes to the bottom of the page. -->
  <xsl:template match="*[@css:float = 'footnote'][css:footnote-call]" priority="2">
    <fo:footnote>
      <xsl:for-each select="css:footnote-call">
        <fo:inline>
          <xsl:call-template name="props"/>
          <xsl:apply-templates/>
        </fo:inline>
      </xsl:for-each>
      <fo:footnote-body>
        <fo:block>
          <xsl:call-template name="props">
            <xsl:with-param name="kind" select="'block'"/>
          </xsl:call-template>
          <xsl:apply-templates select="css:string-set" mode="marker"/>
          <xsl:for-each select="css:footnote-marker">
            <fo:inline>
              <xsl:call-template name="props"/>
              <xsl:apply-templates/>
            </fo:inline>
          </xsl:for-each>
          <xsl:call-template name="content">
            <xsl:with-param name="markers" select="false()"/>
          </xsl:call-template>
        </fo:block>
      </fo:footnote-body>
    </fo:footnote>
  </xsl:template>

  <!-- Blocks and table cells rotated with transform: rotate(). -->
  <xsl:template match="css:reference-orientation-container | css:reference-orientation-container-pmb">
    <fo:block-container reference-orientation="{@reference-orientation}">
      <fo:block>
        <xsl:apply-templates/>
      </fo:block>
    </fo:block-container>
  </xsl:template>

  <!-- Embedded SVG, without the CSS decoration of an HTML document. -->
  <xsl:template match="svg:svg">
    <fo:instream-foreign-object>
      <xsl:apply-templates select="." mode="svg"/>
    </fo:instream-foreign-object>
  </xsl:template>

  <xsl:template match="@* | node()" mode="svg">
    <xsl:copy>
      <xsl:apply-templates select="@*[not(namespace-uri() = 'http://www.w3.org/1998/CSS')] | node()" mode="svg"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="css:*" mode="svg"/>

  <!-- The content of an element: its running strings as markers, then its children, or only its
       generated content when the element has a 'content' of its own; in a link when the element starts
       one. -->
  <xsl:template name="content">
    <xsl:param name="markers" select="true()"/>
    <xsl:if test="$markers">
      <xsl:apply-templates select="css:string-set" mode="marker"/>
    </xsl:if>
    <xsl:variable name="nodes" select="if (css:content-on-element) then css:before | css:content-on-element | css:after else node()"/>
    <xsl:variable name="link" select="string(@css:link)"/>
    <xsl:choose>
      <xsl:when test="$link and not(../@css:link = $link)">
        <fo:basic-link>
          <xsl:choose>
            <xsl:when test="starts-with($link, '#')">
              <xsl:attribute name="internal-destination" select="substring($link, 2)"/>
            </xsl:when>
            <xsl:when test="contains($link, '#') and resolve-uri(substring-before($link, '#'), base-uri(.)) = base-uri(.)">
              <xsl:attribute name="internal-destination" select="substring-after($link, '#')"/>
            </xsl:when>
            <xsl:otherwise>
              <xsl:attribute name="external-destination" select="concat('url(''', resolve-uri(iri-to-uri($link), base-uri(.)), ''')')"/>
            </xsl:otherwise>
          </xsl:choose>
          <xsl:apply-templates select="$nodes"/>
        </fo:basic-link>
      </xsl:when>
      <xsl:otherwise>
        <xsl:apply-templates select="$nodes"/>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="css:string-set" mode="marker">
    <fo:marker marker-class-name="{@name}">
      <xsl:apply-templates/>
    </fo:marker>
  </xsl:template>

  <!-- ========================================================================================= -->
  <!-- Generated content.                                                                          -->
  <!-- ========================================================================================= -->

  <xsl:template match="css:content-on-element">
    <xsl:apply-templates/>
  </xsl:template>

  <xsl:template match="css:text">
    <xsl:choose>
      <xsl:when test="@css:*">
        <fo:inline>
          <xsl:call-template name="props"/>
          <xsl:value-of select="."/>
        </fo:inline>
      </xsl:when>
      <xsl:otherwise>
        <xsl:value-of select="."/>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- The circle and square list bullets, which the default fonts lack, are drawn in the marker's colour. -->
  <xsl:template match="css:marker/css:text[. = ('&#x25E6;', '&#x25AA;')]">
    <xsl:variable name="color" select="f:color(((ancestor::*/@css:color)[last()], 'black')[1])"/>
    <fo:instream-foreign-object content-width="0.35em" content-height="0.35em" baseline-shift="0.1em">
      <svg:svg width="10" height="10" viewBox="0 0 10 10">
        <xsl:choose>
          <xsl:when test=". = '&#x25E6;'">
            <svg:circle cx="5" cy="5" r="4.25" fill="none" stroke="{$color}" stroke-width="1.5"/>
          </xsl:when>
          <xsl:otherwise>
            <svg:rect width="10" height="10" fill="{$color}"/>
          </xsl:otherwise>
        </xsl:choose>
      </svg:svg>
    </fo:instream-foreign-object>
  </xsl:template>

  <xsl:template match="css:counter">
    <xsl:value-of select="@value"/>
  </xsl:template>

  <xsl:template match="css:counter[@name = 'page']">
    <fo:page-number/>
  </xsl:template>

  <xsl:template match="css:counter[@name = 'pages']">
    <fo:page-number-citation-last ref-id="css2fo-last"/>
  </xsl:template>

  <xsl:template match="css:target-counter">
    <fo:page-number-citation ref-id="{@url-fragment}"/>
  </xsl:template>

  <xsl:template match="css:content">
    <xsl:value-of select="f:text(f:content-source(.))"/>
  </xsl:template>

  <xsl:template match="css:leader">
    <fo:leader leader-pattern="{if (@pattern = '.') then 'dots' else if (@pattern = '_') then 'rule'
        else if (@pattern = ' ') then 'space' else 'use-content'}">
      <xsl:if test="not(@pattern = ('.', '_', ' '))">
        <xsl:value-of select="@pattern"/>
      </xsl:if>
    </fo:leader>
  </xsl:template>

  <!-- Running strings: string(name, first | start | last | first-except). -->
  <xsl:template match="css:string">
    <fo:retrieve-marker retrieve-class-name="{@name}" retrieve-boundary="document"
        retrieve-position="{if (@position = 'start') then 'first-including-carryover'
          else if (@position = 'last') then 'last-ending-within-page' else 'first-starting-within-page'}"/>
  </xsl:template>

  <!-- An image; the width and height of the element it replaces scale it, a percentage being one of
       the containing block. -->
  <xsl:template match="css:uri">
    <xsl:variable name="owner" select="ancestor::*[not(self::css:*)][1]"/>
    <fo:external-graphic src="url('{@uri}')">
      <xsl:for-each select="$owner/@css:width[. != 'auto'], $owner/@css:height[. != 'auto']">
        <xsl:attribute name="{if (ends-with(., '%')) then '' else 'content-'}{local-name()}" select="f:length(.)"/>
        <xsl:if test="ends-with(., '%')">
          <xsl:attribute name="content-{local-name()}" select="'scale-to-fit'"/>
        </xsl:if>
      </xsl:for-each>
      <xsl:if test="$owner/@css:width[. != 'auto'] or $owner/@css:height[. != 'auto']">
        <xsl:attribute name="scaling" select="'uniform'"/>
      </xsl:if>
    </fo:external-graphic>
  </xsl:template>

  <!-- ========================================================================================= -->
  <!-- Properties.                                                                                 -->
  <!-- ========================================================================================= -->

  <!-- Writes the FO properties of an element: its id and language, and its CSS properties. A block
       always gets start and end margins, so that its padding and border indent its content as in CSS. -->
  <xsl:template name="props">
    <xsl:param name="attrs" select="@css:*" as="attribute()*"/>
    <xsl:param name="kind" select="'inline'"/>
    <xsl:param name="id" select="true()"/>
    <xsl:if test=". instance of element()">
      <xsl:if test="$id and not(self::css:*) and (@id or @xml:id or @css:bookmark-level castable as xs:integer)">
        <xsl:attribute name="id" select="f:id(.)"/>
      </xsl:if>
      <xsl:for-each select="(@xml:lang, @lang)[1]">
        <xsl:attribute name="xml:lang" select="."/>
      </xsl:for-each>
    </xsl:if>
    <xsl:if test="$kind = 'block'">
      <xsl:attribute name="margin-left" select="'0pt'"/>
      <xsl:attribute name="margin-right" select="'0pt'"/>
    </xsl:if>
    <xsl:apply-templates select="$attrs" mode="prop">
      <xsl:with-param name="kind" select="$kind"/>
    </xsl:apply-templates>
  </xsl:template>

  <xsl:template match="@*" mode="prop"/>

  <xsl:template match="@css:*[local-name() = $same-name]" mode="prop">
    <xsl:attribute name="{local-name()}" select="if (. = '0') then '0pt' else f:color(.)"/>
  </xsl:template>

  <xsl:template match="@css:margin-top | @css:margin-bottom | @css:margin-left | @css:margin-right" mode="prop">
    <xsl:param name="kind"/>
    <xsl:if test="$kind = 'block'">
      <xsl:attribute name="{local-name()}" select="f:length(.)"/>
    </xsl:if>
  </xsl:template>

  <xsl:template match="@css:width" mode="prop">
    <xsl:param name="kind"/>
    <xsl:if test="$kind = 'table' and . != 'auto'">
      <xsl:attribute name="width" select="."/>
    </xsl:if>
  </xsl:template>

  <xsl:template match="@css:vertical-align" mode="prop">
    <xsl:param name="kind"/>
    <xsl:choose>
      <xsl:when test="$kind = 'cell'">
        <xsl:attribute name="display-align" select="if (. = 'middle') then 'center' else if (. = 'bottom') then 'after' else 'before'"/>
      </xsl:when>
      <xsl:when test=". = ('sub', 'super') or matches(., '^-?[0-9.]')">
        <xsl:attribute name="baseline-shift" select="."/>
      </xsl:when>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="@css:white-space" mode="prop">
    <xsl:variable name="pre" select=". = ('pre', 'pre-wrap')"/>
    <xsl:attribute name="linefeed-treatment" select="if ($pre or . = 'pre-line') then 'preserve' else 'treat-as-space'"/>
    <xsl:attribute name="white-space-collapse" select="if ($pre) then 'false' else 'true'"/>
    <xsl:attribute name="white-space-treatment" select="if ($pre) then 'preserve' else 'ignore-if-surrounding-linefeed'"/>
    <xsl:attribute name="wrap-option" select="if (. = ('pre', 'nowrap')) then 'no-wrap' else 'wrap'"/>
  </xsl:template>

  <xsl:template match="@css:page-break-before | @css:page-break-after" mode="prop">
    <xsl:variable name="side" select="substring-after(local-name(), 'page-break-')"/>
    <xsl:choose>
      <xsl:when test=". = 'avoid'">
        <xsl:attribute name="keep-with-{if ($side = 'before') then 'previous' else 'next'}.within-page" select="'always'"/>
      </xsl:when>
      <xsl:when test=". = ('always', 'left', 'right', 'page')">
        <xsl:attribute name="break-{$side}" select="if (. = 'left') then 'even-page' else if (. = 'right') then 'odd-page' else 'page'"/>
      </xsl:when>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="@css:page-break-inside[. = 'avoid']" mode="prop">
    <xsl:attribute name="keep-together.within-page" select="'always'"/>
  </xsl:template>

  <xsl:template match="@css:hyphens" mode="prop">
    <xsl:attribute name="hyphenate" select=". = 'auto'"/>
  </xsl:template>

  <xsl:template match="@css:border-collapse" mode="prop">
    <xsl:attribute name="border-collapse" select="."/>
  </xsl:template>

  <xsl:template match="@css:border-spacing" mode="prop">
    <xsl:attribute name="border-separation" select="f:length(tokenize(., ' ')[1])"/>
  </xsl:template>

  <!-- @return Whether a property belongs to the box of an element (border, padding, background). -->
  <xsl:function name="f:is-box" as="xs:boolean">
    <xsl:param name="a" as="attribute()"/>
    <xsl:sequence select="matches(local-name($a), '^(border-(top|right|bottom|left)|padding|background)')"/>
  </xsl:function>

  <!-- @return A CSS length as FO takes it: 'auto' and unitless zero as 0pt. -->
  <xsl:function name="f:length" as="xs:string">
    <xsl:param name="v" as="xs:string?"/>
    <xsl:sequence select="if (empty($v) or $v = ('auto', '0', '')) then '0pt' else $v"/>
  </xsl:function>

  <!-- @return A CSS colour as FO takes it: rgba() without its alpha, transparent when that is zero. -->
  <xsl:function name="f:color" as="xs:string">
    <xsl:param name="v" as="xs:string"/>
    <xsl:sequence select="if (not(starts-with($v, 'rgba('))) then $v
        else if (matches($v, ',\s*0(\.0*)?\s*\)$')) then 'transparent'
        else replace($v, '^rgba\(([^,]+),([^,]+),([^,]+),.*$', 'rgb($1,$2,$3)')"/>
  </xsl:function>
</xsl:stylesheet>
