<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract" %>
<%@ include file="../include/html.jspf" %>
<%-- Основная страница договоров клиента (ActionContracts.execute). --%>
<% Contract contract = (Contract)session.getAttribute( "contract_current" ); %>
<h1><%= h( request.getAttribute( "pageTitle" ) ) %></h1>
<p>Договор: <span class="contract"><%= h( contract != null ? contract.getTitle() : null ) %></span></p>
<ul>
	<li><a href="?action=Contracts&amp;operation=customer&amp;getBody=true">Данные клиента</a></li>
	<li><a href="?action=Contracts&amp;operation=contracts">Список договоров</a></li>
	<li><a href="?action=Contracts&amp;operation=subcontracts">Субдоговоры</a></li>
</ul>
