<?xml version="1.0" encoding="UTF-8"?>
<!-- Детализация баланса договора по месяцам (BalanceServiceImpl.getData, прочие mode): HTML. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:template match="/data">
		<html>
			<head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"/><title>Детализация баланса</title></head>
			<body>
				<h3>Детализация баланса договора <xsl:value-of select="@contractTitle"/> (<xsl:value-of select="@comment"/>), <xsl:value-of select="@date1"/> - <xsl:value-of select="@date2"/></h3>
				<xsl:for-each select="month">
					<h4><xsl:value-of select="@title"/></h4>
					<table border="1">
						<tr><th>Договор</th><th>Дата</th><th>Тип</th><th>Комментарий</th><th>Сумма</th><th>Баланс</th></tr>
						<xsl:for-each select="row">
							<tr><td><xsl:value-of select="@contractTitle"/></td><td><xsl:value-of select="@date"/></td><td><xsl:value-of select="@type"/></td>
								<td><xsl:value-of select="@comment"/></td><td><xsl:value-of select="@summa"/></td><td><xsl:value-of select="@summAfterCharge"/></td></tr>
						</xsl:for-each>
					</table>
				</xsl:for-each>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
