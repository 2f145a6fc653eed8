/*
 * Scans an action class once by reflection and keeps what each request needs: operations by name,
 * Resource fields, and PostConstruct and PreDestroy methods. postConstruct fills a new action's
 * resources and runs its init hooks. getMethod picks an operation, which invoke runs and then
 * serialises the action's result map into the XML root node. preDestroy runs the cleanup hooks.
 * JAXB contexts are cached per value class in a static map shared by every instance.
 */
package ru.seltevo.bgbilling.kernel.container.web.action;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.annotation.Resource;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.common.XMLUtils;

/**
 * Описание класса web-действия: его операции (открытые методы без параметров, объявленные в
 * действии), поля {@link Resource} и методы {@link PostConstruct} и {@link PreDestroy}.
 */
public class ActionInfo
{
	private static final Logger logger = LogManager.getLogger();

	/**
	 * Building a JAXBContext is costly, so one per result class is kept for the whole process; the
	 * concurrent map lets several requests serialise at once.
	 */
	private static final Map<Class<?>, JAXBContext> jaxbContexts = new ConcurrentHashMap<>();

	private final Map<String, Method> operations = new HashMap<>();
	private final List<Field> resources = new ArrayList<>();
	private final List<Method> postConstructMethods = new ArrayList<>();
	private final List<Method> preDestroyMethods = new ArrayList<>();

	public ActionInfo( Class<? extends AbstractAction> clazz )
	{
		// getMethods also lists inherited public methods; the declaring-class check keeps only
		// those declared in AbstractAction or below it, so e.g. Object's toString is no operation
		// unless an action overrides it.
		for( Method method : clazz.getMethods() )
		{
			if( method.getParameterCount() == 0 && AbstractAction.class.isAssignableFrom( method.getDeclaringClass() ) )
			{
				operations.put( method.getName(), method );
			}
		}
		// getDeclaredFields and getDeclaredMethods see private members, but of one class only.
		// This loop therefore walks each superclass up to Object, so subclass members come first
		// in the lists.
		for( Class<?> c = clazz; c != Object.class; c = c.getSuperclass() )
		{
			for( Field field : c.getDeclaredFields() )
			{
				if( field.isAnnotationPresent( Resource.class ) )
				{
					// Allows private fields and methods to be set and invoked later without access
					// errors.
					field.setAccessible( true );
					resources.add( field );
				}
			}
			for( Method method : c.getDeclaredMethods() )
			{
				if( method.isAnnotationPresent( PostConstruct.class ) )
				{
					method.setAccessible( true );
					postConstructMethods.add( method );
				}
				// Not else-if: a method with both annotations lands in both lists.
				if( method.isAnnotationPresent( PreDestroy.class ) )
				{
					method.setAccessible( true );
					preDestroyMethods.add( method );
				}
			}
		}
	}

	/**
	 * Операция действия по имени.
	 */
	public Method getMethod( String operation )
		throws NoSuchMethodException
	{
		Method method = operations.get( operation );
		// An unknown operation name surfaces as NoSuchMethodException rather than a null method.
		if( method == null )
		{
			throw new NoSuchMethodException( operation );
		}
		return method;
	}

	/**
	 * Записывает в поля {@link Resource} действия сервисы контекста их типов и вызывает методы
	 * {@link PostConstruct}.
	 */
	public void postConstruct( ActionContext context, int moduleId, AbstractAction action )
		throws Exception
	{
		for( Field field : resources )
		{
			// Each field gets the context's service of its declared type for moduleId. This
			// happens before any PostConstruct method runs, so those methods can use the fields.
			field.set( action, context.getService( field.getType(), moduleId ) );
		}
		for( Method method : postConstructMethods )
		{
			// Runs subclass methods before superclass ones; an exception stops the rest and
			// propagates.
			method.invoke( action );
		}
	}

	/**
	 * Выполняет операцию и добавляет в rootNode результат действия: элемент на каждое значение
	 * результата, списки и массивы - элементами item, словари - элементами по ключам.
	 */
	public void invoke( Element rootNode, AbstractAction action, Method method )
		throws IllegalAccessException, InvocationTargetException, JAXBException
	{
		// The operation's return value is dropped; only entries the action put into its result map
		// are written.
		method.invoke( action );
		for( Map.Entry<String, Object> entry : action.getResult().entrySet() )
		{
			write( rootNode, entry.getKey(), entry.getValue() );
		}
	}

	/**
	 * Вызывает методы {@link PreDestroy} действия; ошибка записывается в лог.
	 */
	public void preDestroy( AbstractAction action )
	{
		for( Method method : preDestroyMethods )
		{
			try
			{
				// A failure is only logged, so every later method still runs.
				method.invoke( action );
			}
			catch( Exception e )
			{
				logger.error( "Error destroy " + action.getClass().getName(), e );
			}
		}
	}

	@SuppressWarnings( { "unchecked", "rawtypes" } )
	private static void write( Node parent, String name, Object value )
		throws JAXBException
	{
		if( value == null )
		{
			// Null values, null items and null map values give no element, so a list [a, null]
			// yields one item.
			return;
		}
		if( value instanceof Collection<?> collection )
		{
			// A collection or array becomes an element named name with one item child per element.
			// A map gets one child per entry, named by String.valueOf of the key, e.g. {"total":
			// 5} gives a child total.
			Element element = XMLUtils.createElement( parent, name );
			for( Object item : collection )
			{
				write( element, "item", item );
			}
		}
		else if( value.getClass().isArray() )
		{
			Element element = XMLUtils.createElement( parent, name );
			for( int i = 0; i < Array.getLength( value ); i++ )
			{
				// Array.get also reads primitive arrays, boxing each element, so int[]{3, 4} gives
				// two item children.
				write( element, "item", Array.get( value, i ) );
			}
		}
		else if( value instanceof Map<?, ?> map )
		{
			Element element = XMLUtils.createElement( parent, name );
			for( Map.Entry<?, ?> entry : map.entrySet() )
			{
				write( element, String.valueOf( entry.getKey() ), entry.getValue() );
			}
		}
		else
		{
			Class type = value.getClass();
			// get then put is not atomic: two threads may both build a context for a new class,
			// and the later put replaces the first.
			JAXBContext jaxbContext = jaxbContexts.get( type );
			if( jaxbContext == null )
			{
				jaxbContext = JAXBContext.newInstance( type );
				jaxbContexts.put( type, jaxbContext );
			}
			// Wrapping in a JAXBElement with QName name marshals the value under that element name
			// even if its class lacks XmlRootElement. A new marshaller is made on each call.
			jaxbContext.createMarshaller().marshal( new JAXBElement( new QName( name ), type, value ), parent );
		}
	}
}
