/*
 * Serves contract scripts over a web service: it reads monthly function-process logs, manages a
 * contract's script bindings, and lists and runs additional contract actions. The log methods
 * build a month table name from the period start date, open a pooled trash-or-slave connection for
 * that table, and hand the query to ContractScriptLogDao. The connection is closed by
 * try-with-resources. Script bindings go through ContractScriptManager on the service connection.
 * Each action method first requests an action-list event, a web variant for customers or a
 * user-based one otherwise. Invoking also checks that the action is allowed before it fires
 * AdditionalActionEvent and returns its report.
 */
package ru.seltevo.bgbilling.kernel.contract.script.server.service;

import seltevo.billing.server.contract.bean.ContractScriptManager;
import seltevo.billing.server.script.bean.ScriptManager;

import jakarta.jws.WebService;
import jakarta.xml.ws.Holder;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.AdditionalContractAction;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.AdditionalContractActionResult;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScript;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScriptLog;
import ru.seltevo.bgbilling.kernel.contract.script.common.service.ContractScriptService;
import ru.seltevo.bgbilling.kernel.contract.script.server.bean.ContractScriptLogDao;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.AdditionalActionEvent;
import ru.seltevo.bgbilling.kernel.event.events.GetAdditionalActionListEvent;
import ru.seltevo.bgbilling.kernel.event.events.GetAdditionalWebActionListEvent;
import ru.seltevo.bgbilling.kernel.script.common.bean.Script;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.MapHolder;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

@WebService(endpointInterface="ru.seltevo.bgbilling.kernel.contract.script.common.service.ContractScriptService")
public class ContractScriptServiceImpl
	extends AbstractService
	implements ContractScriptService
{

	@Override
	public List<String> getScriptLogTitleList( int contractId,
			Period period )
			throws BGException
	{
		return tryReturn( () -> {
			// A period with no start date is rejected, because the month table is chosen from that
			// date.
			if( period == null || period.getDateFrom() == null ){
				throw new BGIllegalArgumentException();
			}
			// Only the start date picks the table, so a period that runs into the next month still
			// reads the start month's table.
			String tableName = ServerUtils.getMonthTableName( "log_function_process",period.getDateFrom() );
			try( Connection con = getSetup().getDBTrashOrSlaveConnectionFromPool( tableName ) ){
				return new ContractScriptLogDao(con,tableName).getScriptLogTitleList( contractId, period );
			}
		});
	}

	@Override
	public List<ContractScriptLog> getScriptLogList( int contractId,
			Period period,
			String title,
			Holder<Page> pageHolder )
			throws BGException
	{
		return tryReturn( () -> {
			if( period == null || period.getDateFrom() == null ){
				throw new BGIllegalArgumentException();
			}

			String tableName = ServerUtils.getMonthTableName( "log_function_process",period.getDateFrom() );

			try( Connection con = getSetup().getDBTrashOrSlaveConnectionFromPool( tableName ) ){

				// With no page holder, a null page is passed and the DAO gets no paging
				// information.
				return new ContractScriptLogDao(con,tableName).getScriptLogList( contractId, period, title,
						(pageHolder != null) ? pageHolder.value : null );
			}
		});
	}

	@Override
	public List<ContractScript> contractScriptList(int contractId) {
		ContractScriptManager contractScriptManager = new ContractScriptManager(getConnection());
		List<ContractScript> list = new ArrayList<>();

		ScriptManager scriptManager = new ScriptManager(getConnection());
		// All scripts are loaded once into a map keyed by id, so each binding gets its title
		// without a separate lookup.
		Map<Integer, Script> scriptMap = scriptManager.getScriptMap();

		contractScriptManager.getContractScriptList(contractId).forEach(e -> {
			ContractScript contractScript = new ContractScript()
					.setId(e.getId())
					.setContractId(contractId)
					.setScriptId(e.getScriptId())
					.setComment(e.getComment())
					.setPeriod(e.getPeriod());

			Script script = scriptMap.get(e.getScriptId());
			// A binding whose script id is not in the map keeps a null script title and is still
			// listed.
			if(script != null ){
				contractScript.setScript(script.getTitle());
			}

			list.add(contractScript);
		});

		return list;
	}

	@Override
	public ContractScript contractScriptGet(int id) throws BGException {
		return new ContractScriptManager(getConnection()).getContractScriptById(id);
	}

	@Override
	public void contractScriptUpdate(ContractScript contractScript) throws BGException {
		if(contractScript != null){
			Period period = contractScript.getPeriod();
			// The period is valid when either end is open or the start is not after the end. For
			// example, a start of the 10th and an end of the 5th gives false, which raises the
			// message exception.
			boolean result = period.getDateFrom() == null || period.getDateTo() == null || TimeUtils.dateBeforeOrEq(
					period.getDateFrom(), period.getDateTo());
			if(!result){
				throw new BGMessageException("Некорректно указан период!");
			}

			// The binding is saved only when its script id is non-negative and a start date is
			// set. Otherwise the call returns without error, and a null argument also does
			// nothing.
			if(contractScript.getScriptId() >= 0 && period.getDateFrom() != null){
				new ContractScriptManager(getConnection()).updateContractScript(contractScript);
			}
		}
	}

	@Override
	public void contractScriptDelete(int id) throws BGException {
		new ContractScriptManager(getConnection()).deleteContractScript(id);
	}

	@Override
	@Deprecated
	public List<AdditionalContractAction> additionalContractActionList(int contractId, boolean customer) throws BGException {
		// Passing null params means the customer branch builds an empty parameter map.
		return additionalContractActionList(contractId, customer, null);
	}

	@Override
	public List<AdditionalContractAction> additionalContractActionList(int contractId, boolean customer,
			MapHolder<String, String> params) throws BGException {
		if (customer) {
			// The customer list comes from the web-action event, built with the request parameters
			// and a null second argument. The other branch uses the service's userId instead.
			GetAdditionalWebActionListEvent event = new GetAdditionalWebActionListEvent(contractId, null);
			event.setParams( new ParameterMap.DefaultParameterMap(params != null && params.getMap()!=null ? params.getMap() : Collections.emptyMap()));
			EventProcessor.getInstance().request(event);
			// The actions are copied into a new ArrayList before they are returned.
			return new ArrayList<>( event.getActionList() );
		} else {
			GetAdditionalActionListEvent event = new GetAdditionalActionListEvent(userId, contractId);
			event = EventProcessor.getInstance().request(event);
			return new ArrayList<>( event.getActionList() );
		}
	}

	@Override
	public AdditionalContractActionResult additionalContractActionInvoke(int contractId, int actionId,
			boolean customer, MapHolder<String, String> params) throws BGException {
		// Zero or negative ids are rejected before any event is sent.
		if (contractId <= 0 || actionId <= 0) {
			throw new BGIllegalArgumentException();
		}

		if (customer) {
			// Разрешение действия проверяется по списку действий, полученному через событие
			GetAdditionalWebActionListEvent event = new GetAdditionalWebActionListEvent(contractId, null);
			event.setParams( new ParameterMap.DefaultParameterMap(params != null && params.getMap()!=null ? params.getMap() : Collections.emptyMap()));
			event = EventProcessor.getInstance().request(event);

			// The same event type and parameters as the list call are used, so only actions the
			// customer could see can be invoked.
			if (!event.actionAllowed(actionId)) {
				throw new BGMessageException("Действие не разрешено!", "additionalContractAction.notAllowed");
			}

			AdditionalActionEvent eventAction = new AdditionalActionEvent(contractId, actionId, userId);
			// Request parameters go to the action event only in this customer branch.
			eventAction.setParams( new ParameterMap.DefaultParameterMap(params != null && params.getMap()!=null ? params.getMap() : Collections.emptyMap()));
			eventAction = EventProcessor.getInstance().request(eventAction);

			AdditionalContractActionResult result = new AdditionalContractActionResult();
			// Only the event's report is carried into the result.
			result.setReport(eventAction.getReport());
			return result;
		} else {
			GetAdditionalActionListEvent event = new GetAdditionalActionListEvent(userId, contractId);
			event = EventProcessor.getInstance().request(event);

			if (!event.actionAllowed(actionId)) {
				throw new BGMessageException("Действие не разрешено!", "additionalContractAction.notAllowed");
			}

			// In the non-customer branch the action event is sent without request parameters.
			AdditionalActionEvent eventAction = new AdditionalActionEvent(contractId, actionId, userId);
			eventAction = EventProcessor.getInstance().request(eventAction);

			AdditionalContractActionResult result = new AdditionalContractActionResult();
			result.setReport(eventAction.getReport());
			return result;
		}
	}
}
