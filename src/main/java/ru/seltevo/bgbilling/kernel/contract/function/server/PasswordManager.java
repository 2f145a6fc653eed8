package ru.seltevo.bgbilling.kernel.contract.function.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.server.util.PswdGen;

/**
 * Одноразовые пароли восстановления доступа к договору (contract_password_once): пароль выдаётся
 * для договора (его названия или логина) на заданное число минут.
 */
public class PasswordManager
{
	private final Connection con;

	public PasswordManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * Случайный пароль длины length из символов chars.
	 */
	public String getOncePassword( int length, String chars )
	{
		return PswdGen.generatePassword( length, chars );
	}

	/**
	 * Сохраняет одноразовый пароль договора contractTitle, действующий expireMinute минут.
	 */
	public void addPassword( String contractTitle, long expireMinute, String password )
		throws SQLException
	{
		String query = "INSERT INTO contract_password_once (contract_title, password, expire)"
					   + " VALUES (?, ?, NOW() + INTERVAL ? MINUTE)";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setString( 1, contractTitle );
			ps.setString( 2, password );
			ps.setLong( 3, expireMinute );
			ps.executeUpdate();
		}
	}

	/**
	 * Удаляет все одноразовые пароли договора contractTitle.
	 */
	public void deleteByContract( String contractTitle )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_password_once WHERE contract_title=?" ) )
		{
			ps.setString( 1, contractTitle );
			ps.executeUpdate();
		}
	}

	/**
	 * Договор (название или логин), для которого выдан действующий одноразовый пароль, или null,
	 * если такого пароля нет или его срок истёк.
	 */
	public String findContractTitle( String password )
		throws SQLException
	{
		// A password still works at the exact expire moment. If several rows share the password,
		// only the first row returned counts.
		String query = "SELECT contract_title FROM contract_password_once WHERE password=? AND expire>=NOW()";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setString( 1, password );
			try( ResultSet rs = ps.executeQuery() )
			{
				return rs.next() ? rs.getString( 1 ) : null;
			}
		}
	}

	/**
	 * Удаляет одноразовый пароль.
	 */
	public void deleteContractTitle( String password )
		throws SQLException
	{
		// Removes the password from every contract it was issued to, whether it has expired or
		// not.
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_password_once WHERE password=?" ) )
		{
			ps.setString( 1, password );
			ps.executeUpdate();
		}
	}
}
