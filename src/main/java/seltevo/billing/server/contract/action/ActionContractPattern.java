/*
 * Answers with one contract pattern picked by pid. Its fields become string attributes of a
 * pattern element, and every child node of its XML data is imported under that element. A copy of
 * the data, without the elements matched by plugins|contractLabels, goes into the modules
 * attribute. copy keeps those removals off the pattern's own document.
 */
package seltevo.billing.server.contract.action;

import java.io.StringReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.pattern.server.bean.ContractPatternDao;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import seltevo.billing.server.contract.action.base.ActionBase;

/**
 * Шаблон договора pid для редактора шаблонов: элемент pattern, атрибуты которого - код шаблона (id)
 * и его поля под именами параметров {@link ActionUpdateContractPattern} (modules - данные шаблона
 * без плагинов и меток), а потомки - элементы данных шаблона (plugins с настройками плагинов).
 */
public class ActionContractPattern
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		// A missing pid becomes 0 and is looked up like any other code.
		int id = getIntParameter( "pid", 0 );
		ContractPattern pattern = new ContractPatternDao( con ).getPattern( id );
		if( pattern == null )
		{
			throw new BGMessageException( "Шаблон " + id + " не найден" );
		}

		Element element = createElement( rootNode, "pattern" );
		set( element, "id", pattern.getId() );
		set( element, "title", pattern.getTitle() );
		set( element, "mode", pattern.getMode() );
		set( element, "tariff", Utils.toString( pattern.getTariffPlanList() ) );
		set( element, "parameter", pattern.getParamsGroupId() );
		set( element, "limit", pattern.getClosesumma() != null ? pattern.getClosesumma().toPlainString() : null );
		set( element, "limitMode", pattern.getLimitMode() );
		set( element, "face", pattern.getFc() );
		set( element, "dtl", pattern.getDaysToLive() );
		set( element, "name_pattern_id", pattern.getNamePatternId() );
		set( element, "hidden", pattern.isHidden() );
		set( element, "title_pattern_id", pattern.getPatternId() );
		set( element, "status", pattern.getStatus() );
		set( element, "objects", pattern.getObjectString() );
		set( element, "domainId", pattern.getDomainId() );
		set( element, "tgid", Utils.toString( pattern.getTariffGroupList() ) );
		set( element, "script", Utils.toString( pattern.getScriptList() ) );
		set( element, "patternMode", pattern.getPatternMode() );
		set( element, "masterHandlerClass", pattern.getMasterHandlerClass() );
		set( element, "masterTariffMode", pattern.getMasterTariffMode() );
		set( element, "masterRequiredParameterIds", Utils.toString( pattern.getMasterRequiredParameterIds() ) );
		set( element, "masterOptionalParameterIds", Utils.toString( pattern.getMasterOptionalParameterIds() ) );
		set( element, "web_menu_id", pattern.getWebMenuId() );
		set( element, "contractLabels", Utils.toString( pattern.getContractLabels() ) );

		// A pattern without data gets an empty data root, so both loops below run zero times.
		Document modules = pattern.getData() != null ? copy( pattern.getData() )
			: XMLUtils.parseDocument( new InputSource( new StringReader( "<data/>" ) ) );
		for( Node node = modules.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling() )
		{
			// Each node belongs to the data document, so it is imported into the response document
			// first, because DOM rejects appending a node from another document.
			element.appendChild( rootNode.getOwnerDocument().importNode( node, true ) );
		}
		// Removal follows the import loop, so any plugins element still reaches the pattern
		// element while modules lacks it.
		for( Element child : XMLUtils.selectElements( modules.getDocumentElement(), "plugins|contractLabels" ) )
		{
			modules.getDocumentElement().removeChild( child );
		}
		set( element, "modules", XMLUtils.toString( modules ) );
	}

	private static void set( Element element, String name, Object value )
	{
		// Null gives an empty attribute and anything else its String.valueOf text. For example,
		// hidden true gives true, and a limit of 1E+3 arrives here already as 1000.
		element.setAttribute( name, value != null ? String.valueOf( value ) : "" );
	}

	private static Document copy( Document document )
		throws Exception
	{
		Document result = XMLUtils.newDocument();
		// A deep import gives a separate document, so later removals don't touch the pattern's
		// data.
		result.appendChild( result.importNode( document.getDocumentElement(), true ) );
		return result;
	}
}
