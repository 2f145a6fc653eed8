package ru.seltevo.bgbilling.kernel.event.events;

import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;

/**
 * Запрос дат, с которых клиент может перейти с плана fromTariffPlanId на toTariffPlanId в
 * тарифной группе на момент date. Список, заданный обработчиком (даже пустой), заменяет даты,
 * которые считает сервер; null - обработчика нет.
 */
public class GetChangeTariffDatesEvent
	extends Event
{
	private final TariffGroup tariffGroup;
	private final Date date;
	private final int fromTariffPlanId;
	private final int toTariffPlanId;
	/**
	 * The constructor leaves this unset, so null is the signal that no handler answered; a handler
	 * must not set null to mean that no dates are offered.
	 */
	private List<Date> dateList;

	public GetChangeTariffDatesEvent( int userId, int contractId, TariffGroup tariffGroup, Date date, int fromTariffPlanId, int toTariffPlanId )
	{
		super( 0, contractId, userId );
		this.tariffGroup = tariffGroup;
		// The Date reference is stored as given, so changing that object later changes what
		// handlers see.
		this.date = date;
		this.fromTariffPlanId = fromTariffPlanId;
		this.toTariffPlanId = toTariffPlanId;
	}

	public TariffGroup getTariffGroup()
	{
		return tariffGroup;
	}

	public Date getDate()
	{
		return date;
	}

	public int getFromTariffPlanId()
	{
		return fromTariffPlanId;
	}

	public int getToTariffPlanId()
	{
		return toTariffPlanId;
	}

	public List<Date> getDateList()
	{
		return dateList;
	}

	public void setDateList( List<Date> dateList )
	{
		this.dateList = dateList;
	}
}
