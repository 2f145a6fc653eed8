<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract" %>
<%@ include file="../include/html.jspf" %>
<%-- Субдоговоры (ActionContracts.subcontracts): текущий договор и его супердоговор, если он субдоговор. --%>
<% Contract current = (Contract)session.getAttribute( "contract_current" ); %>
<p>Договор: <span class="contract"><%= h( current != null ? current.getTitle() : null ) %></span></p>
<% if( current != null && current.getSuperContractId() > 0 ) { %>
<p>Субдоговор договора с кодом <span class="super"><%= current.getSuperContractId() %></span></p>
<% } %>
