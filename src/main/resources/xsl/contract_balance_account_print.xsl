<?xml version="1.0" encoding="UTF-8"?>
<!-- Отчёт по платежам, расходам или наработке договора (BalanceServiceImpl.getData, mode 0, 1, 2): HTML. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:template match="/data">
		<html>
			<head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"/><title><xsl:value-of select="@reportTitle"/></title></head>
			<body>
				<h3><xsl:value-of select="@reportTitle"/>, договор <xsl:value-of select="@contractTitle"/> (<xsl:value-of select="@comment"/>), <xsl:value-of select="@date1"/> - <xsl:value-of select="@date2"/></h3>
				<table border="1">
					<tr><th>Месяц</th><th><xsl:value-of select="@serviceName"/></th><th>Сумма</th></tr>
					<xsl:for-each select="row">
						<tr><td><xsl:value-of select="@date"/></td><td><xsl:value-of select="@serviceTitle"/></td><td><xsl:value-of select="@sum"/></td></tr>
					</xsl:for-each>
				</table>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
