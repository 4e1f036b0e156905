<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="resourceSpaceHash"/>
  <xsl:param name="parentHash"/>
  <xsl:param name="hrd"/>
  <xsl:template match="/">
    <html><body>
      <h1><xsl:value-of select="/meta/name"/></h1>
      <p><xsl:value-of select="/meta/description"/></p>
      <p>Space <xsl:value-of select="$resourceSpaceHash"/>, in <a href="/tools/explore/{$parentHash}"><xsl:value-of select="$parentHash"/></a></p>
      <xsl:if test="$hrd"><div class="hrd"><xsl:copy-of select="document('arg:hrd')"/></div></xsl:if>
    </body></html>
  </xsl:template>
</xsl:stylesheet>
