<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:SOAP-ENV="http://schemas.xmlsoap.org/soap/envelope/">
  <!-- Included by preinc.xsl and postinc.xsl as href="common.xsl", resolved against the resolverBase of cminc.xts. -->
  <xsl:template name="query">
    <SOAP-ENV:Envelope><SOAP-ENV:Body><query><xsl:value-of select="//ask"/></query></SOAP-ENV:Body></SOAP-ENV:Envelope>
  </xsl:template>
  <xsl:template name="answer">
    <answer><xsl:value-of select="//item"/></answer>
  </xsl:template>
</xsl:stylesheet>
