/*
 * Carries what a module's login lookup returns, and its setters chain by returning this. The login
 * has no getter and is read only by toString.
 */
package ru.seltevo.bgbilling.kernel.auth;

/**
 * Пользователь личного кабинета, найденный модулем по логину: договор и пароль входа.
 */
public class ModuleUser
{
	private String login;
	/** Пароль, как он хранится: открытым текстом или хешем. */
	private String password;
	/**
	 * Stays 0 when the lookup never sets it.
	 */
	private int contractId;
	private String contractTitle;

	public ModuleUser setLogin( String login )
	{
		this.login = login;
		return this;
	}

	public String getPassword()
	{
		return password;
	}

	public ModuleUser setPassword( String password )
	{
		this.password = password;
		return this;
	}

	public int getContractId()
	{
		return contractId;
	}

	public ModuleUser setContractId( int contractId )
	{
		this.contractId = contractId;
		return this;
	}

	public String getContractTitle()
	{
		return contractTitle;
	}

	public ModuleUser setContractTitle( String contractTitle )
	{
		this.contractTitle = contractTitle;
		return this;
	}

	@Override
	public String toString()
	{
		// Lists the login and contract but leaves the password out of the text.
		return "ModuleUser [login=" + login + ", contractId=" + contractId + ", contractTitle=" + contractTitle + "]";
	}
}
