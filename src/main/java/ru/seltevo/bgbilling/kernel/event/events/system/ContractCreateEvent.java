package ru.seltevo.bgbilling.kernel.event.events.system;

import java.util.Date;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Создание договора по шаблону. С check=true - проверка перед созданием (договора ещё нет,
 * contractId равен 0): обработчик запрещает создание, установив текст ошибки; с check=false -
 * договор создан, модули подключают его по данным шаблона.
 */
public class ContractCreateEvent
	extends Event
{
	private final ContractPattern pattern;
	private final Map<String, Object> params;
	private final boolean check;
	/**
	 * dateFrom and dateTo are not set by the constructor; they stay null unless a caller or
	 * handler sets them.
	 */
	private Date dateFrom;
	private Date dateTo;
	private String error;

	public ContractCreateEvent( int userId, int contractId, ContractPattern pattern, Map<String, Object> params, boolean check )
	{
		// During the check the contract does not exist yet, so contractId is 0 and handlers must
		// not look the contract up by it.
		super( 0, contractId, userId );
		this.pattern = pattern;
		this.params = params;
		this.check = check;
	}

	public ContractPattern getPattern()
	{
		return pattern;
	}

	/**
	 * Дополнительные параметры создания или null.
	 */
	public Map<String, Object> getParams()
	{
		return params;
	}

	public boolean isCheck()
	{
		return check;
	}

	public Date getDateFrom()
	{
		return dateFrom;
	}

	public void setDateFrom( Date dateFrom )
	{
		this.dateFrom = dateFrom;
	}

	public Date getDateTo()
	{
		return dateTo;
	}

	public void setDateTo( Date dateTo )
	{
		this.dateTo = dateTo;
	}

	public String getError()
	{
		return error;
	}

	public void setError( String error )
	{
		this.error = error;
	}
}
