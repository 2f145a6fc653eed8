package seltevo.billing.server.call.bean;

import ru.seltevo.common.model.Id;

/**
 * Логин договора в модуле (строка таблицы user_login_модуль): пароль и разрешён ли по нему доступ.
 */
public class Login
	extends Id
{
	private int contractId;
	private String pswd;
	private boolean status;

	public int getContractId()
	{
		return contractId;
	}

	public Login setContractId( int contractId )
	{
		this.contractId = contractId;
		return this;
	}

	public String getPswd()
	{
		return pswd;
	}

	public Login setPswd( String pswd )
	{
		this.pswd = pswd;
		return this;
	}

	/**
	 * true - доступ по логину разрешён.
	 */
	public boolean getStatus()
	{
		return status;
	}

	public Login setStatus( boolean status )
	{
		this.status = status;
		return this;
	}
}
