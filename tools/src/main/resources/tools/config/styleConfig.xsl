<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/">
    <html><body>
      <h1>Kernel configuration</h1>
      <form method="post">
        <xsl:for-each select="/config/item">
          <p><xsl:value-of select="name"/>: <input name="{name}" value="{value}"/>
          <xsl:if test="error"> <span class="error"><xsl:value-of select="error"/></span></xsl:if></p>
        </xsl:for-each>
        <input type="submit"/>
      </form>
    </body></html>
  </xsl:template>
</xsl:stylesheet>
