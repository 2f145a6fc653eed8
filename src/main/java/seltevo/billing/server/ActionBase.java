package seltevo.billing.server;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Date;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.Page;

/**
 * XML-действие клиента: {@link #doAction()} читает параметры запроса и дописывает ответ в корневой
 * элемент документа {@link #rootNode}. Действие выполняется в {@link ServerContext} вызова на его
 * соединении {@link #con} ({@link ActionServlet}).
 */
public abstract class ActionBase
	extends BGLogger
{
	protected Setup setup;
	protected ServerContext context;
	protected Connection con;
	protected int userId;
	/**
	 * Код модуля (параметр "mid", по умолчанию 0 - ядро).
	 */
	protected int mid;
	/**
	 * Код договора (параметр "cid", по умолчанию -1).
	 */
	protected int cid;
	protected Element rootNode;

	private Map<String, String[]> parameters;

	/**
	 * Готовит действие к выполнению в контексте context с параметрами запроса parameters.
	 */
	void init( ServerContext context, Map<String, String[]> parameters, Element rootNode )
	{
		this.context = context;
		this.setup = context.getSetup();
		this.con = context.getConnection();
		this.userId = context.getUserId();
		this.mid = context.getModuleId();
		this.parameters = parameters;
		this.rootNode = rootNode;
		// cid is read after parameters is assigned, since getIntParameter reads that map.
		this.cid = getIntParameter( "cid", -1 );
	}

	public abstract void doAction()
		throws Exception;

	/**
	 * Значение параметра запроса или null.
	 */
	protected String getParameter( String name )
	{
		String[] values = parameters.get( name );
		// Only the first of repeated values is used; an empty array counts as absent.
		return values == null || values.length == 0 ? null : values[0];
	}

	/**
	 * Значение параметра запроса или def, если параметра нет.
	 */
	protected String getParameter( String name, String def )
	{
		String value = getParameter( name );
		return value == null ? def : value;
	}

	/**
	 * Целое значение параметра; не заданный или не числовой параметр даёт def.
	 */
	protected int getIntParameter( String name, int def )
	{
		return Utils.parseInt( getParameter( name ), def );
	}

	protected BigDecimal getBigDecimalParameter( String name, BigDecimal def )
	{
		return Utils.parseBigDecimal( getParameter( name ), def );
	}

	/**
	 * Логическое значение параметра: "1" или "true" - true; не заданный параметр даёт null.
	 */
	protected Boolean getBooleanParameter( String name )
	{
		String value = getParameter( name );
		// A blank value counts as unset and gives null, not false.
		return Utils.isBlankString( value ) ? null : Utils.parseBoolean( value );
	}

	protected boolean getBooleanParameter( String name, boolean def )
	{
		Boolean value = getBooleanParameter( name );
		return value == null ? def : value;
	}

	/**
	 * Дата из параметра в формате dd.MM.yyyy или null.
	 */
	protected Date getDateParameter( String name )
	{
		return getDateParameter( name, null );
	}

	protected Date getDateParameter( String name, Date def )
	{
		Date value = TimeUtils.parseDate( getParameter( name ), "dd.MM.yyyy" );
		return value == null ? def : value;
	}

	/**
	 * Страница выборки из параметров "pageIndex" (с 1) и "pageSize" (0 - вся выборка).
	 */
	protected Page getPage()
	{
		// Without parameters this is page 1 of the whole selection.
		return new Page( getIntParameter( "pageIndex", 1 ), getIntParameter( "pageSize", 0 ) );
	}

	protected Element createElement( Element parent, String name )
	{
		return XMLUtils.createElement( parent, name );
	}

	/**
	 * Добавляет в список parent элемент "item" с кодом и названием.
	 */
	protected Element addListItem( Element parent, int id, String title )
	{
		Element item = createElement( parent, "item" );
		item.setAttribute( "id", String.valueOf( id ) );
		item.setAttribute( "title", title );
		return item;
	}
}
