<?xml version="1.0"?>
<!-- ExportAsExcel, element mode (-xsl): the root element MyReport holds one element per row, and
     each child element of a row is a cell. Before use ExportAsExcel replaces in attribute values:
     MyReport (the report or sheet element name), MySheetName, aggregate (the -aggregateTag
     attribute; rows with it set to 1 go into one total row below the data, one cell each, with
     excelFormula over the data rows above or their own text) and suppress_Excel_Headers (1 or 0). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
 xmlns="urn:schemas-microsoft-com:office:spreadsheet"
 xmlns:ss="urn:schemas-microsoft-com:office:spreadsheet">
 <xsl:template match="/">
  <xsl:variable name="rows" select="MyReport/*[not(@aggregate = '1')]"/>
  <xsl:variable name="totals" select="MyReport/*[@aggregate = '1']"/>
  <Worksheet ss:Name="MySheetName">
   <Table>
    <xsl:if test="suppress_Excel_Headers = 0 and $rows">
     <Row ss:StyleID="header">
      <xsl:for-each select="$rows[1]/*">
       <Cell><Data ss:Type="String">
        <xsl:choose>
         <xsl:when test="@excelName"><xsl:value-of select="@excelName"/></xsl:when>
         <xsl:otherwise><xsl:value-of select="local-name()"/></xsl:otherwise>
        </xsl:choose>
       </Data></Cell>
      </xsl:for-each>
     </Row>
    </xsl:if>
    <xsl:for-each select="$rows">
     <Row>
      <xsl:for-each select="*">
       <xsl:call-template name="cell">
        <xsl:with-param name="number" select="@isExcelNumber = '1' or @isExcelDate = '1' or @isExcelTime = '1' or @excelNumberFormat != ''"/>
       </xsl:call-template>
      </xsl:for-each>
     </Row>
    </xsl:for-each>
    <xsl:if test="$totals">
     <Row>
      <xsl:for-each select="$totals">
       <xsl:choose>
        <xsl:when test="@excelFormula != ''">
         <Cell ss:Formula="={@excelFormula}(R{2 - suppress_Excel_Headers}C:R[-1]C)"/>
        </xsl:when>
        <xsl:otherwise>
         <xsl:call-template name="cell">
          <xsl:with-param name="number" select="not(@placeholder = '1')"/>
         </xsl:call-template>
        </xsl:otherwise>
       </xsl:choose>
      </xsl:for-each>
     </Row>
    </xsl:if>
   </Table>
  </Worksheet>
 </xsl:template>

 <xsl:template name="cell">
  <xsl:param name="number"/>
  <Cell><Data ss:Type="String">
   <xsl:if test="$number"><xsl:attribute name="ss:Type">Number</xsl:attribute></xsl:if>
   <xsl:value-of select="."/>
  </Data></Cell>
 </xsl:template>
</xsl:stylesheet>
