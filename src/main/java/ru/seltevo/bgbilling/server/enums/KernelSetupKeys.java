package ru.seltevo.bgbilling.server.enums;

import ru.seltevo.common.ParameterMapKey;

/**
 * Kernel setup keys, each with its key string, default value, title and description. Every title
 * and description is empty, so callers showing them get empty strings.
 */
public enum KernelSetupKeys
	implements ParameterMapKey
{
	/**
	 * Отключить отсылку сообщений об ошибках
	 */
	ALARM_DISABLED( "alarm.disabled", null, "", "" ),
	/** Список Email адресов, разделенный запятыми, для рассылки сообщений об ошибках */
	ALARM_MAIL( "alarm.mail", null, "", "" ),
	/**
	 * Отключить отсылку сообщений в лог
	 */
	ALARM_SEND_TO_LOG( "alarm.send.to.log", null, "", "" ),
	/**
	 * "false" - При значении "true" включается возможность использовать API
	 */
	API_ENABLE( "api.enable", "false", "", "" ),
	/**
	 * "false" - При значении "true" включается возможность использовать REST API
	 */
	API_REST_ENABLE( "rest.api.enable", "false", "", "" ),
	/**
	 * "false" - При значении "true" включается возможность использовать web API
	 */
	API_WEB_ENABLE( "web.api.enable", "false", "", "" ),
	/** Список Email адресов, разделенный запятыми, для рассылки сообщений о пересчете договоров */
	AUTO_RECALCULATE_EMAIL( "auto.recalculate.email", null, "", "" ),
	/**
	 * "365" - период хранения данных периодического учета
	 */
	CONTRACT_ACCOUNT_DETAIL_REMOVE_DAY( "contract.account.detail.remove.day", "365", "", "" ),
	/**
	 * "true" - параметр отскрывает возможность использовать шаблон, указанный по-умолчанию. По-умолчанию - включено.
	 */
	CONTRACT_TEMPLATE_DEFAULT_ENABLE( "contract.template.default.enable", "true", "", "" ),
	/**
	 * "" - Пароль для лицензии
	 */
	LICENSE_CONTRACT_PASSWORD( "license.contract.password", "", "", "" ),
	/**
	 * "" - Имя лицензии
	 */
	LICENSE_CONTRACT_TITLE( "license.contract.title", "", "", "" ),
	/**
	 * "" - Идентификатор лицензируемого продукта на License Server - числовой идентификатор биллинга
	 */
	LICENSE_PRODUCT_ID( "license.product.id", "", "", "" ),
	/**
	 * URL-адрес License Server
	 */
	LICENSE_SERVER_URL( "license.server.url", "https://license.vendor.example/license", "", "" ),
	/**
	 * "false" - Включение расширенного журналирования почтовых сообщений
	 */
	MAIL_DEBUG( "mail.debug", "false", "", "" ),
	/**
	 * "UTF-8" - Кодировка
	 */
	MAIL_ENCODING( "mail.encoding", "UTF-8", "", "" ),
	/** E-mail-адрес отправителя писем */
	MAIL_FROM_EMAIL( "mail.from.email", null, "", "" ),
	/**
	 * "BGBilling server" - Имя отправителя почтовых сообщений
	 */
	MAIL_FROM_NAME( "mail.from.name", "BGBilling server", "", "" ),
	/**
	 * "true" - Использовать авторизацию при отправке почтовых сообщений
	 */
	MAIL_SMTP_AUTH( "mail.smtp.auth", "true", "", "" ),
	/** IP-адрес почтового сервера */
	MAIL_SMTP_HOST( "mail.smtp.host", null, "", "" ),
	/**
	 * "" - Хостнейм отправителя писем
	 */
	MAIL_SMTP_LOCALHOST( "mail.smtp.localhost", "", "", "" ),
	/**
	 * "25" - Порт почтового сервера
	 */
	MAIL_SMTP_PORT( "mail.smtp.port", "25", "", "" ),
	/** Пароль для отправки писем */
	MAIL_SMTP_PSWD( "mail.smtp.pswd", null, "", "" ),
	/**
	 * "false" - Использовать шифрование при отправке писем
	 */
	MAIL_SMTP_STARTTLS_ENABLE( "mail.smtp.starttls.enable", "false", "", "" ),
	/** E-mail-адрес аккаунта отправителя писем */
	MAIL_SMTP_USER( "mail.smtp.user", null, "", "" ),
	/**
	 * "0" - Способ оплаты платежей в проводках
	 */
	TRANSFER_CHARGE_TYPE( "transfer.charge.type", "0", "", "" ),
	/**
	 * "0" - Вид платежей в проводках
	 */
	TRANSFER_PAYMENT_TYPE( "transfer.payment.type", "0", "", "" )
	;
	
	/**
	 * These fields are set only by the constructor and never reassigned.
	 */
	private String key;
	private String defaultValue;
	private String title;
	private String description;
	
	private KernelSetupKeys( String key, String defaultValue, String title, String description )
	{
		this.key = key;
		this.defaultValue = defaultValue;
		this.title = title;
		this.description = description;
	}
	
	@Override
	public String getDefaultValue()
	{
		// May return null. ALARM_*, MAIL_FROM_EMAIL, MAIL_SMTP_HOST, MAIL_SMTP_PSWD and
		// MAIL_SMTP_USER have no default and must be configured, while several others default to
		// an empty string instead, which differs from null.
		return defaultValue;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	@Override
	public String getKey()
	{
		// Returns the setup key string. For the API switches this differs from the constant name:
		// API_REST_ENABLE maps to rest.api.enable and API_WEB_ENABLE to web.api.enable.
		return key;
	}

	@Override
	public String getTitle()
	{
		return title;
	}

}
