<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="../include/html.jspf" %>
<%-- Данные клиента договора (ActionContracts.customer): поля, которые действие задало. --%>
<%
	String[][] fields = {
		{ "customerFioLast", "Фамилия" }, { "customerFioFirst", "Имя" }, { "customerFioMiddle", "Отчество" },
		{ "customerName", "Наименование" }, { "customerOgrn", "ОГРН" }, { "customerInn", "ИНН / КПП" },
		{ "customerDirector", "Руководитель" }, { "customerAddress", "Адрес" }, { "customerPostAddress", "Почтовый адрес" },
		{ "customerPhone", "Телефон" }, { "customerMobile", "Мобильный телефон" }, { "customerEmail", "E-mail" } };
%>
<% if( request.getAttribute( "customer" ) == null ) { %>
<p class="empty">Нет данных клиента</p>
<% } else { %>
<table class="customer">
<% for( String[] field : fields ) { if( request.getAttribute( field[0] ) != null ) { %>
	<tr><th><%= field[1] %></th><td class="<%= field[0] %>"><%= h( request.getAttribute( field[0] ) ) %></td></tr>
<% } } %>
</table>
<% } %>
