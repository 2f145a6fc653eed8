<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ include file="../include/html.jspf" %>
<%-- Основная страница уведомлений договора (ActionNotification.execute). --%>
<h1><%= h( request.getAttribute( "pageTitle" ) ) %></h1>
<a href="?action=Notification&amp;operation=list">Уведомления</a>
