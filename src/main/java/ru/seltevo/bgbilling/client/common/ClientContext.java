package ru.seltevo.bgbilling.client.common;

import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.Service;
import jakarta.xml.ws.WebServiceException;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;

/**
 * Контекст экрана клиента: модуль (его экземпляр moduleId, 0 - ядро) и договор, с которыми он
 * работает. Через него экран получает клиентов веб-сервисов сервера, к которому вошёл
 * пользователь ({@link #connect(String, String, String)}).
 */
public class ClientContext
{
	/**
	 * Shared by every context: connect replaces the server and login for all screens at once.
	 */
	private static String serverUrl;
	private static String login;
	private static String password;
	/**
	 * Описания сервисов по адресам их WSDL.
	 */
	private static final Map<String, Service> services = new ConcurrentHashMap<>();

	private final String module;
	private final int moduleId;
	private final int contractId;
	private final String contractTitle;
	/**
	 * Контрагент договора: его данные, код и лицевой счёт (0 - не задан).
	 */
	private org.json.JSONObject customer;
	private int customerId;
	private long customerAccount;

	public ClientContext( String module, int moduleId, int contractId, String contractTitle )
	{
		this.module = module;
		this.moduleId = moduleId;
		this.contractId = contractId;
		this.contractTitle = contractTitle;
	}

	/**
	 * Вход на сервер serverUrl (например, http://127.0.0.1:8080/bgbilling) пользователем login:
	 * проверяется вызовом сервиса модулей; при ошибке прежний вход не сохраняется.
	 */
	public static synchronized void connect( String serverUrl, String login, String password )
		throws BGException
	{
		String oldUrl = ClientContext.serverUrl, oldLogin = ClientContext.login, oldPassword = ClientContext.password;
		// Trailing slashes are cut so paths join cleanly: "host/bgbilling//" becomes
		// "host/bgbilling".
		ClientContext.serverUrl = serverUrl.replaceAll( "/+$", "" );
		ClientContext.login = login;
		ClientContext.password = password;
		try
		{
			// The new values are stored first because getPort reads the static fields. This call
			// is the login check.
			new ClientContext( "kernel", 0, 0, "" ).getPort( ModuleService.class ).moduleList();
		}
		catch( BGException | RuntimeException e )
		{
			ClientContext.serverUrl = oldUrl;
			ClientContext.login = oldLogin;
			ClientContext.password = oldPassword;
			// A wrong login is recognised only by "401" in the WebServiceException message. Any
			// other error keeps its own text or is wrapped.
			if( e instanceof WebServiceException && String.valueOf( e.getMessage() ).contains( "401" ) )
			{
				throw new BGMessageException( "Неверный логин или пароль" );
			}
			throw e instanceof BGException ? (BGException)e : new BGException( "Нет связи с сервером " + serverUrl + ": " + e.getMessage(), e );
		}
	}

	/**
	 * Адрес сервера, на который выполнен вход.
	 */
	public static String getServerUrl()
	{
		return serverUrl;
	}

	/**
	 * Заголовок HTTP Basic вошедшего пользователя.
	 */
	public static String getAuthorization()
	{
		// Example: login "a" and password "b" give "Basic YTpi". Before connect both are null and
		// the string "null:null" is encoded.
		return "Basic " + Base64.getEncoder().encodeToString( (login + ":" + password).getBytes( StandardCharsets.UTF_8 ) );
	}

	public int getContractId()
	{
		return contractId;
	}

	public org.json.JSONObject getCustomer()
	{
		return customer;
	}

	public void setCustomer( org.json.JSONObject customer )
	{
		this.customer = customer;
	}

	public int getCustomerId()
	{
		return customerId;
	}

	public void setCustomerId( int customerId )
	{
		this.customerId = customerId;
	}

	public long getCustomerAccount()
	{
		return customerAccount;
	}

	public void setCustomerAccount( long customerAccount )
	{
		this.customerAccount = customerAccount;
	}

	/**
	 * Клиент сервиса serviceClass экземпляра модуля контекста.
	 */
	public <T> T getPort( Class<T> serviceClass )
	{
		return getPort( serviceClass, moduleId );
	}

	/**
	 * Клиент сервиса serviceClass (X.common.service.FooService) экземпляра модуля moduleId (0 - ядро)
	 * по адресу сервера /executer/X/[moduleId/]FooService с учётной записью вошедшего пользователя.
	 */
	public <T> T getPort( Class<T> serviceClass, int moduleId )
	{
		// Example: ModuleService in ru.seltevo.bgbilling.kernel.module.common.service gives module
		// ru.seltevo.bgbilling.kernel.module and, for moduleId 0, the path
		// /executer/ru.seltevo.bgbilling.kernel.module/ModuleService?wsdl.
		String module = serviceClass.getPackageName().replace( ".common.service", "" );
		String wsdl = serverUrl + "/executer/" + module + "/" + (moduleId > 0 ? moduleId + "/" : "") + serviceClass.getSimpleName() + "?wsdl";
		// Service objects are cached by WSDL URL and shared across logins. The credentials go on
		// each new port instead.
		Service service = services.computeIfAbsent( wsdl, key -> {
			List<String> namespace = new ArrayList<>( List.of( (module + ".server.service").split( "\\." ) ) );
			Collections.reverse( namespace );
			QName name = new QName( "http://" + String.join( ".", namespace ) + "/", serviceClass.getSimpleName() + "ImplService" );
			try
			{
				return Service.create( URI.create( key ).toURL(), name );
			}
			catch( java.net.MalformedURLException e )
			{
				throw new WebServiceException( e );
			}
		} );
		T port = service.getPort( serviceClass );
		((BindingProvider)port).getRequestContext().put( BindingProvider.USERNAME_PROPERTY, login );
		((BindingProvider)port).getRequestContext().put( BindingProvider.PASSWORD_PROPERTY, password );
		return port;
	}
}
