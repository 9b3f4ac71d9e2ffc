<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:SOAP-ENV="http://schemas.xmlsoap.org/soap/envelope/">
  <xsl:template match="/">
    <SOAP-ENV:Envelope><SOAP-ENV:Body><query><xsl:value-of select="//ask"/></query></SOAP-ENV:Body></SOAP-ENV:Envelope>
  </xsl:template>
</xsl:stylesheet>
