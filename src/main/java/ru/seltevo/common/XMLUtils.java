package ru.seltevo.common;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Утилиты DOM: создание и разбор документа, выбор элементов по XPath.
 */
public class XMLUtils
{
	/**
	 * Новый пустой документ.
	 */
	public static Document newDocument()
		throws ParserConfigurationException
	{
		// The default factory is not namespace-aware.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	/**
	 * Текст XML узла node (документа - с объявлением XML в UTF-8).
	 */
	public static String toString( Node node )
		throws TransformerException
	{
		StringWriter writer = new StringWriter();
		// Creates a new factory and transformer on every call, with default output settings and no
		// indentation.
		TransformerFactory.newInstance().newTransformer().transform( new DOMSource( node ), new StreamResult( writer ) );
		return writer.toString();
	}

	/**
	 * Добавляет узлу parent (документу или элементу) дочерний элемент name.
	 */
	public static Element createElement( Node parent, String name )
	{
		// getOwnerDocument returns null for a Document, so the document itself has to be used.
		Document document = parent instanceof Document doc ? doc : parent.getOwnerDocument();
		return (Element)parent.appendChild( document.createElement( name ) );
	}

	/**
	 * Разбирает документ XML.
	 */
	public static Document parseDocument( InputSource source )
		throws ParserConfigurationException, SAXException, IOException
	{
		// The default factory is neither namespace-aware nor validating.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( source );
	}

	/**
	 * Как разбор документа сообщает об ошибках.
	 */
	public enum ErrorShowType
	{
		/** Ошибка и предупреждение разбора выбрасываются исключением, без вывода в консоль. */
		EXCEPTION
	}

	/**
	 * Разбирает документ XML, сообщая об ошибках разбора способом errorShowType.
	 */
	public static Document parseDocument( InputSource source, ErrorShowType errorShowType )
		throws ParserConfigurationException, SAXException, IOException
	{
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		if( errorShowType == ErrorShowType.EXCEPTION )
		{
			// Every report, including warnings, is rethrown, so parsing stops at the first
			// problem.
			builder.setErrorHandler( new ErrorHandler()
			{
				@Override
				public void warning( SAXParseException e )
					throws SAXException
				{
					throw e;
				}

				@Override
				public void error( SAXParseException e )
					throws SAXException
				{
					throw e;
				}

				@Override
				public void fatalError( SAXParseException e )
					throws SAXException
				{
					throw e;
				}
			} );
		}
		return builder.parse( source );
	}

	/**
	 * Элементы, выбранные выражением XPath от узла node (абсолютное выражение - от корня его
	 * документа), в порядке документа; узлы другого вида пропускаются.
	 */
	public static List<Element> selectElements( Node node, String xpath )
	{
		// An expression starting with "/" ignores node and starts from the document root.
		NodeList nodes = (NodeList)evaluate( node, xpath, XPathConstants.NODESET );
		List<Element> result = new ArrayList<>();
		for( int i = 0; i < nodes.getLength(); i++ )
		{
			if( nodes.item( i ) instanceof Element element )
			{
				result.add( element );
			}
		}
		return result;
	}

	/**
	 * Первый элемент, выбранный выражением XPath от узла node, или null.
	 */
	public static Element selectElement( Node node, String xpath )
	{
		List<Element> elements = selectElements( node, xpath );
		return elements.isEmpty() ? null : elements.get( 0 );
	}

	/**
	 * Первый узел, выбранный выражением XPath от узла node, или null.
	 */
	public static Node selectNode( Node node, String xpath )
	{
		// Returns the first selected node in document order.
		return (Node)evaluate( node, xpath, XPathConstants.NODE );
	}

	/**
	 * Текст, выбранный выражением XPath от узла node (например, значение атрибута); пустая строка,
	 * если ничего не выбрано.
	 */
	public static String selectText( Node node, String xpath )
	{
		// A node-set converts to the string value of its first node.
		return (String)evaluate( node, xpath, XPathConstants.STRING );
	}

	/**
	 * Результат выражения XPath от узла node в виде returnType; неверное выражение -
	 * {@link IllegalArgumentException}.
	 */
	private static Object evaluate( Node node, String xpath, QName returnType )
	{
		try
		{
			// Creates a new XPath on every call, since XPath objects are not thread-safe.
			return XPathFactory.newInstance().newXPath().evaluate( xpath, node, returnType );
		}
		catch( XPathExpressionException e )
		{
			throw new IllegalArgumentException( "Bad XPath expression: " + xpath, e );
		}
	}

	/**
	 * Первый элемент name среди узла node и его потомков или null.
	 */
	public static Element getElement( Node node, String name )
	{
		// name is inserted into the expression as is, so it must be a valid XPath name test such
		// as "item" or "*".
		return selectElement( node, "descendant-or-self::" + name );
	}

	/**
	 * Значение атрибута name элемента или def, если атрибута нет.
	 */
	public static String getAttribute( Element element, String name, String def )
	{
		// getAttribute returns "" for a missing attribute, so hasAttribute is needed to tell
		// missing from empty.
		return element.hasAttribute( name ) ? element.getAttribute( name ) : def;
	}
}
