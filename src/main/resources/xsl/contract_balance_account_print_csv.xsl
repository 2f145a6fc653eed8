<?xml version="1.0" encoding="UTF-8"?>
<!-- Отчёт по платежам, расходам или наработке договора (BalanceServiceImpl.getData, mode 0, 1, 2): CSV через ";". -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:template match="/data">
		<xsl:text>Месяц;</xsl:text><xsl:value-of select="@serviceName"/><xsl:text>;Сумма&#10;</xsl:text>
		<xsl:for-each select="row">
			<xsl:value-of select="@date"/>;<xsl:value-of select="@serviceTitle"/>;<xsl:value-of select="@sum"/><xsl:text>&#10;</xsl:text>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
