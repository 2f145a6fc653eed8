/*
 * Web service for contract statuses. contractStatusChange applies a change at once through
 * ContractStatusDao or, when asked to and the change starts after today, stores a waiting
 * CONTRACT_STATUS future task holding the status as JSON. getStatusList returns the status types,
 * optionally headed by a pseudo-entry. Both run inside tryCall/tryReturn from AbstractService,
 * using its connection. toJson must keep the keys and date form that ContractStatus.fromJson reads
 * back.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.service;

import jakarta.jws.WebService;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.emuns.BGEntityType;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractStatusDao;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.bgbilling.kernel.task.common.bean.BGFutureTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.enums.BGFutureTaskStatus;
import ru.seltevo.bgbilling.kernel.task.common.bean.enums.BGFutureTaskType;
import ru.seltevo.bgbilling.kernel.task.server.bean.BGFutureTaskDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;

/**
 * Статусы договоров: смена сейчас через {@link ContractStatusDao}, смена с начала в будущем -
 * отложенной задачей {@link BGFutureTaskType#CONTRACT_STATUS}, которую исполняет слушатель
 * {@link ru.seltevo.bgbilling.kernel.event.events.BGFutureTaskEvent} модуля ядра.
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService")
public class ContractStatusServiceImpl
	extends AbstractService
	implements ContractStatusService
{
	@Override
	public void contractStatusChange( int contractId, ContractStatus contractStatus, boolean futureTask, boolean processEvent )
		throws BGException
	{
		tryCall( () -> {
			// The period is checked before either branch runs.
			ServerUtils.checkPeriod( contractStatus.getDateFrom(), contractStatus.getDateTo() );
			// The contractId argument overrides any id already in the bean, and it is set before
			// toJson so that the task data carries it.
			contractStatus.setContractId( contractId );
			// отложенная задача исполняется пользователем 0 от имени создавшего её
			int statusUserId = userId > 0 ? userId : contractStatus.getUserId();
			// Only the calendar day of the start is kept, so the time of day plays no part in the
			// check below.
			LocalDate from = contractStatus.getDateFrom() != null ? TimeUtils.convertDateToLocalDate( contractStatus.getDateFrom() ) : null;
			// A start of tomorrow or later schedules a task. A start of today, a past start or no
			// start at all changes the status now, even when futureTask is true.
			if( futureTask && from != null && from.isAfter( LocalDate.now() ) )
			{
				// The task starts at the beginning of the start day, with module id 0. Its creator
				// is statusUserId, which is later used as the user the change is made for.
				new BGFutureTaskDao( getConnection() ).update( new BGFutureTask().setStartTime( from.atStartOfDay() ).setModuleId( 0 )
					.setType( BGFutureTaskType.CONTRACT_STATUS ).setStatus( BGFutureTaskStatus.WAITING )
					.setEntityType( BGEntityType.CONTRACT ).setEntityId( contractId ).setData( toJson( contractStatus ).toString() )
					.setCreateTime( LocalDateTime.now() ).setCreateUserId( statusUserId ) );
			}
			else
			{
				// processEvent is passed to the DAO unchanged.
				new ContractStatusDao( getConnection() ).changeStatus( contractStatus, statusUserId, processEvent );
			}
		} );
	}

	@Override
	public List<Status> getStatusList( boolean withContractStatus )
		throws BGException
	{
		return tryReturn( () -> {
			List<Status> result = new ArrayList<>();
			if( withContractStatus )
			{
				Status contractStatus = new Status();
				// Id -1 marks the entry that stands for the contract's own status, apart from the
				// real status type ids, and this entry always comes first.
				contractStatus.setId( -1 );
				contractStatus.setTitle( "Статус договора" );
				result.add( contractStatus );
			}
			result.addAll( new ContractStatusDao( getConnection() ).getStatusTypes() );
			return result;
		} );
	}

	/**
	 * Статус в JSON задачи, как его читает {@link ContractStatus#fromJson(JSONObject)}.
	 */
	private static JSONObject toJson( ContractStatus status )
	{
		// Null dates and a null comment become empty strings, so every key is always present in
		// the task data.
		return new JSONObject().put( "contractId", status.getContractId() ).put( "status", status.getStatus() )
			.put( "dateFrom", format( status.getDateFrom() ) ).put( "dateTo", format( status.getDateTo() ) )
			.put( "comment", status.getComment() != null ? status.getComment() : "" );
	}

	private static String format( Date date )
	{
		// LocalDate.toString gives the ISO yyyy-MM-dd form; a null date gives an empty string.
		return date != null ? TimeUtils.convertDateToLocalDate( date ).toString() : "";
	}
}
