<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="status"/>
  <xsl:param name="param"/>
  <xsl:template match="/">
    <html><body>
      <h1>Representation cache</h1>
      <p>Status: <xsl:value-of select="document('arg:status')/*/status"/>. Hit rate <xsl:value-of select="document('arg:status')/*/hitPercent"/>%, <xsl:value-of select="document('arg:status')/*/size"/> items, <xsl:value-of select="document('arg:status')/*/count"/> matching.</p>
      <form><input name="match" value="{document('arg:param')/*/match}"/><input name="max" value="{document('arg:param')/*/max}"/><input name="sortby" value="{document('arg:param')/*/sortby}"/><input type="submit"/></form>
      <table>
        <tr><th>id</th><th>cost</th><th>hits</th><th>age</th><th>class</th></tr>
        <xsl:for-each select="/nodes/item">
          <tr><td><a href="?view={hash}"><xsl:value-of select="id"/></a></td><td><xsl:value-of select="cost"/></td><td><xsl:value-of select="hits"/></td><td><xsl:value-of select="age"/></td><td><xsl:value-of select="class"/></td></tr>
        </xsl:for-each>
      </table>
    </body></html>
  </xsl:template>
</xsl:stylesheet>
