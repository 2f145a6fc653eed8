<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract" %>
<%@ include file="../include/html.jspf" %>
<%-- Договоры клиента в этой сессии (ActionContracts.contracts): основной и текущий. --%>
<%
	Contract general = (Contract)session.getAttribute( "contract_general" );
	Contract current = (Contract)session.getAttribute( "contract_current" );
%>
<ul class="contracts">
<% if( general != null && ( current == null || general.getId() != current.getId() ) ) { %>
	<li class="general"><%= h( general.getTitle() ) %></li>
<% } %>
<% if( current != null ) { %>
	<li class="current"><%= h( current.getTitle() ) %></li>
<% } %>
</ul>
