package seltevo.billing.server.call.bean;

import java.util.Date;

import ru.seltevo.common.model.IdContractId;

/**
 * Логин модуля (таблица user_login_&lt;moduleId&gt;): номер, договор, период действия, пароль и
 * разрешён ли по нему доступ.
 */
public class Login
	extends IdContractId
{
	private int login;
	/**
	 * Start of validity; in the login lookup a null date1 sets no lower bound.
	 */
	private Date date1;
	private Date date2;
	private String pswd;
	private boolean status;

	/**
	 * Overridden only to return Login, so the setters chain in one expression.
	 */
	@Override
	public Login setId( int id )
	{
		super.setId( id );
		return this;
	}

	@Override
	public Login setContractId( int contractId )
	{
		super.setContractId( contractId );
		return this;
	}

	public int getLogin()
	{
		return login;
	}

	/**
	 * The lookups in CallRadiusProcessor never set this, so it stays 0 there.
	 */
	public Login setLogin( int login )
	{
		this.login = login;
		return this;
	}

	public Date getDate1()
	{
		return date1;
	}

	public Login setDate1( Date date1 )
	{
		this.date1 = date1;
		return this;
	}

	/**
	 * Дата окончания действия; null - бессрочно.
	 */
	public Date getDate2()
	{
		return date2;
	}

	public Login setDate2( Date date2 )
	{
		this.date2 = date2;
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
