package seltevo.billing.module.admin;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.Request;

/**
 * Отправка XML-действий серверу.
 */
public class TransferManager
{
	/**
	 * Документ ответа сервера на запрос request; если запрос не дошёл до сервера, ошибка показывается
	 * сообщением, а результат - null.
	 */
	public static Document getDocument( Request request )
	{
		try
		{
			return request.getDocument();
		}
		catch( BGException e )
		{
			ClientUtils.showErrorMessageDialog( e );
			return null;
		}
	}
}
