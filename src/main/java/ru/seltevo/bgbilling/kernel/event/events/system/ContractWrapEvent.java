package ru.seltevo.bgbilling.kernel.event.events.system;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.common.TimeUtils;

/**
 * Переоформление договора в договор toContractId: старый закрывается датой dateClose, новый
 * открывается датой dateOpen. С check=true - проверка перед переоформлением (toContractId = 0):
 * обработчик запрещает его, установив текст ошибки; с check=false - данные договора перенесены, а
 * {@link #getObjectMap()} - коды скопированных объектов договора и их копий.
 */
public class ContractWrapEvent
	extends Event
{
	private final int toContractId;
	private final Date dateClose;
	private final Date dateOpen;
	private final boolean check;
	/**
	 * Created empty; handlers fill it while copying, mapping each old object code to the code of
	 * its copy.
	 */
	private final Map<Integer, Integer> objectMap = new HashMap<>();
	private String error;

	public ContractWrapEvent( int userId, int contractId, int toContractId, Date dateClose, Date dateOpen, boolean check )
	{
		super( 0, contractId, userId );
		this.toContractId = toContractId;
		this.dateClose = dateClose;
		this.dateOpen = dateOpen;
		this.check = check;
	}

	public int getToContractId()
	{
		return toContractId;
	}

	public Date getDateClose()
	{
		return dateClose;
	}

	public Date getDateOpen()
	{
		return dateOpen;
	}

	public boolean isCheck()
	{
		return check;
	}

	public Map<Integer, Integer> getObjectMap()
	{
		return objectMap;
	}

	/**
	 * Переносится ли в новый договор запись, действующая по date2: да, если она открыта или
	 * заканчивается после даты закрытия старого договора.
	 */
	public boolean checkNeedWrap( Date date2 )
	{
		// A null date2 is an open-ended record and is always wrapped. For example, with dateClose
		// 31 March, a record ending 15 April is wrapped and one ending 10 March is not.
		return date2 == null || TimeUtils.dateBefore( dateClose, date2 );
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
