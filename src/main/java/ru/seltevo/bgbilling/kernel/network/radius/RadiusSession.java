package ru.seltevo.bgbilling.kernel.network.radius;

import seltevo.billing.server.call.bean.Login;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;

/**
 * Сессия обработки одного запроса доступа от NAS типа N: имя пользователя из запроса и то, что
 * о нём узнала обработка (логин, договор, код ошибки). P - тип данных сессии модуля.
 */
public class RadiusSession<N extends Nas<?, ?, ?>, P>
{
	/**
	 * Имя пользователя (атрибут User-Name).
	 */
	public final String userName;

	public Login login;

	public Contract contract;

	/**
	 * Код ошибки обработки, 0 - ошибки нет.
	 */
	public int errorCode;

	public RadiusSession( String userName )
	{
		// userName is final: it is the name from the request and stays fixed for the session,
		// while login, contract and errorCode are filled in later as processing proceeds.
		this.userName = userName;
	}

	/**
	 * Подходит ли пароль password к паролю запроса (PAP или CHAP). Пароль PAP раскрыт при
	 * разборе запроса секретом NAS secret и аутентификатором запроса authenticator.
	 */
	public boolean checkPassword( N nas, RadiusPacket request, RadiusPacket response, String password, String secret, byte[] authenticator )
	{
		// Only the request itself decides the result here; nas, response, secret and authenticator
		// are not used.
		return request.verifyPassword( password );
	}
}
