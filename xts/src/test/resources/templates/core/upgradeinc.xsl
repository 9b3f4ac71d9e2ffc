<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="system"><system version="2"><upgraded/></system></xsl:template>
</xsl:stylesheet>
