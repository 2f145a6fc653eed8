<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="ru.seltevo.bgbilling.kernel.container.web.action.ActionMessage" %>
<%@ include file="html.jspf" %>
<%-- Всплывающее сообщение (атрибут message): заголовок, текст, переход по кнопке и действие при закрытии. --%>
<% ActionMessage message = (ActionMessage)request.getAttribute( "message" ); %>
<div class="popup" data-onclose="<%= h( message.getOnClose() ) %>">
	<h2><%= h( message.getTitle() ) %></h2>
	<p class="text"><%= h( message.getText() ) %></p>
	<a href="<%= h( message.getUrl() ) %>">OK</a>
</div>
