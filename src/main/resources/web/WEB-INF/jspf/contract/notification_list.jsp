<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.util.List, ru.seltevo.bgbilling.plugins.notification.common.bean.ContractNotification, ru.seltevo.common.TimeUtils" %>
<%@ include file="../include/html.jspf" %>
<%-- Уведомления договора (ActionNotification.list): непрочитанные отмечены. --%>
<ul class="notifications">
<% for( Object item : (List<?>)request.getAttribute( "notificationList" ) ) { ContractNotification notification = (ContractNotification)item; %>
	<li class="<%= notification.isRead() ? "read" : "unread" %>">
		<%= TimeUtils.formatDate( notification.getDate() ) %>
		<a href="?action=Notification&amp;operation=notification&amp;id=<%= notification.getId() %>"><%= h( notification.getTitle() ) %></a>
		<a href="?action=Notification&amp;operation=delete&amp;id=<%= notification.getId() %>">Удалить</a>
	</li>
<% } %>
</ul>
