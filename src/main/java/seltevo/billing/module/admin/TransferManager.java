package seltevo.billing.module.admin;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.XMLUtils;

/**
 * Отправка XML-действий на сервер из экранов клиента.
 */
public class TransferManager
{
	/**
	 * Документ ответа сервера на запрос request. Если сервер недоступен или ответил не документом,
	 * возвращается документ с ошибкой (status="error" и текст ошибки), который
	 * {@link ClientUtils#checkStatus(Document)} показывает как ответ с ошибкой.
	 */
	public static Document getDocument( Request request )
	{
		try
		{
			return request.getDocument();
		}
		catch( BGException e )
		{
			try
			{
				Document doc = XMLUtils.newDocument();
				Element data = XMLUtils.createElement( doc, "data" );
				data.setAttribute( "status", "error" );
				// Some exceptions carry no message; toString keeps at least the class name, so the
				// error text is never null.
				data.setTextContent( e.getMessage() != null ? e.getMessage() : e.toString() );
				return doc;
			}
			catch( Exception ex )
			{
				// If even the error document cannot be built there is nothing to return, so the
				// failure surfaces unchecked.
				throw new IllegalStateException( ex );
			}
		}
	}
}
