<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <answer><xsl:value-of select="//item"/></answer>
  </xsl:template>
</xsl:stylesheet>
