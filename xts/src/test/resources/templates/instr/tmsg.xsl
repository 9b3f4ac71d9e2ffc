<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:xts="http://developer.norbevia.com/schemas/xts/">
  <!-- character references: the parser gives their characters without an entity event -->
  <xsl:template match="/"><out>1 &#60; 2 <xts:string id="t"><xts:param name="n">3 &#38; 4</xts:param></xts:string></out></xsl:template>
</xsl:stylesheet>
