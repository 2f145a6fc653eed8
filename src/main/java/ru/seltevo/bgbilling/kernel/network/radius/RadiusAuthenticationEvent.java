package ru.seltevo.bgbilling.kernel.network.radius;

import ru.seltevo.bgbilling.kernel.event.common.LocalEvent;

/**
 * Запрос доступа логина договора обработан: доступ разрешён (код ошибки 0) или нет.
 */
public class RadiusAuthenticationEvent
	extends LocalEvent
{
	private final String userName;
	private final int errorCode;
	private final int logRecordId;

	/**
	 * errorCode 0 means access was granted. logRecordId is the number shown as "Request #n" in the
	 * processor's log.
	 */
	public RadiusAuthenticationEvent( int moduleId, int contractId, String userName, int errorCode, int logRecordId )
	{
		super( moduleId, contractId, 0 );
		this.userName = userName;
		this.errorCode = errorCode;
		this.logRecordId = logRecordId;
	}

	/**
	 * Имя пользователя из запроса.
	 */
	public String getUserName()
	{
		return userName;
	}

	/**
	 * Код ошибки, 0 - доступ разрешён.
	 */
	public int getErrorCode()
	{
		return errorCode;
	}

	/**
	 * Номер запроса в журнале обработчика.
	 */
	public int getLogRecordId()
	{
		return logRecordId;
	}
}
