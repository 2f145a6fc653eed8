<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="html.jspf" %>
<%-- Страница оплаты модуля приёма платежей (AbstractPaymentAction.execute): ошибка прошлой попытки
     и форма платежа (сумма или номер и PIN-код карты оплаты, адрес для чека). --%>
<h1><%= h( request.getAttribute( "pageTitle" ) ) %></h1>
<% if( request.getAttribute( "errorMessage" ) != null ) { %>
<p class="error"><%= h( request.getAttribute( "errorMessage" ) ) %></p>
<% } %>
<form method="post">
	<input type="hidden" name="action" value="<%= h( request.getParameter( "action" ) ) %>"/>
	<input type="hidden" name="mid" value="<%= h( request.getParameter( "mid" ) ) %>"/>
	<input type="hidden" name="operation" value="pay"/>
	<label>Сумма <input name="sum" value="<%= h( request.getParameter( "sum" ) ) %>"/></label>
	<label>Номер карты <input name="card"/></label>
	<label>PIN-код <input name="pin" type="password"/></label>
	<label>E-mail или телефон для чека <input name="customerAddress"/></label>
	<button type="submit">Оплатить</button>
</form>
