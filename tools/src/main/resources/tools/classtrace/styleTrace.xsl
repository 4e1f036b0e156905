<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="resolve"/>
  <xsl:template match="/">
    <html><body>
      <h1>Class trace</h1>
      <form><select name="space"><xsl:for-each select="/spaces/space"><option><xsl:value-of select="id"/></option></xsl:for-each></select><input name="class"/><input type="submit"/></form>
      <xsl:for-each select="document('arg:resolve')/resolve">
        <p>Class loader: <xsl:value-of select="classloader"/></p>
        <p>Class file: <xsl:value-of select="url"/></p>
        <p>Space class loader: <xsl:value-of select="spaceClassLoader/space"/></p>
      </xsl:for-each>
    </body></html>
  </xsl:template>
</xsl:stylesheet>
