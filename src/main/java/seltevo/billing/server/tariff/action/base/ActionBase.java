package seltevo.billing.server.tariff.action.base;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffPlanDao;

/**
 * Базовый класс XML-действий с тарифными планами.
 */
public abstract class ActionBase
	extends seltevo.billing.server.ActionBase
{
	/**
	 * Добавляет в ответ элемент "tariffPlan" с кодом, названием и актуальностью (1/0) тарифного
	 * плана id, если он есть.
	 */
	protected void getTariffPlan( int id )
		throws BGException
	{
		// The DAO runs on the action's connection and is closed before returning.
		try( TariffPlanDao tariffPlanDao = new TariffPlanDao( con ) )
		{
			TariffPlan tariffPlan = tariffPlanDao.get( id );
			// An id with no plan leaves the response unchanged instead of failing.
			if( tariffPlan != null )
			{
				Element element = createElement( rootNode, "tariffPlan" );
				element.setAttribute( "id", String.valueOf( tariffPlan.getId() ) );
				element.setAttribute( "title", tariffPlan.getTitle() );
				element.setAttribute( "used", tariffPlan.isUsed() ? "1" : "0" );
			}
		}
	}
}
