<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="ru.seltevo.bgbilling.plugins.notification.common.bean.ContractNotification, ru.seltevo.common.TimeUtils" %>
<%@ include file="../include/html.jspf" %>
<%-- Уведомление договора (ActionNotification.notification); чужое или несуществующее не показывается. --%>
<% Object value = request.getAttribute( "contractNotification" ); %>
<% if( value instanceof ContractNotification ) { ContractNotification notification = (ContractNotification)value; %>
<div class="notification">
	<h2><%= h( notification.getTitle() ) %></h2>
	<p class="date"><%= TimeUtils.formatDate( notification.getDate() ) %></p>
	<p class="text"><%= h( notification.getText() ) %></p>
</div>
<% } else { %>
<p class="empty">Уведомление не найдено</p>
<% } %>
