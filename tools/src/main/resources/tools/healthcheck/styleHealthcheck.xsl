<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="config"/>
  <xsl:param name="uptime"/>
  <xsl:template match="/">
    <html><body>
      <h1>System information</h1>
      <p>Up for <xsl:value-of select="document('arg:uptime')/uptime"/> ms; <xsl:value-of select="/environment/processors"/> processors, <xsl:value-of select="/environment/maxMemory"/> bytes of memory.</p>
      <h2>Configuration</h2>
      <table><xsl:for-each select="document('arg:config')/config/item"><tr><td><xsl:value-of select="name"/></td><td><xsl:value-of select="value"/></td></tr></xsl:for-each></table>
      <h2>Environment</h2>
      <table><xsl:for-each select="/environment/item"><tr><td><xsl:value-of select="name"/></td><td><xsl:value-of select="value"/></td></tr></xsl:for-each></table>
    </body></html>
  </xsl:template>
</xsl:stylesheet>
