<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="p" select="'none'"/>
  <xsl:template match="/"><out p="{$p}" root="{name(/*)}"><xsl:copy-of select="/*/*"/></out></xsl:template>
</xsl:stylesheet>
