/*
 * Reads single telephony account types by id. The base class supplies con and tableName, built
 * from the prefix voice_account_type and the module id. AutoCloseable lets callers open the DAO in
 * try-with-resources. Any SQLException passes to the caller.
 */
package ru.seltevo.bgbilling.modules.voice.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.dao.AbstractDaoConstant;
import ru.seltevo.bgbilling.modules.voice.common.bean.VoiceAccountType;

/**
 * Типы аккаунтов телефонии модуля (таблица voice_account_type_модуль).
 */
public class VoiceAccountTypeDao
	extends AbstractDaoConstant
	implements AutoCloseable
{
	public VoiceAccountTypeDao( Connection con, int moduleId )
	{
		super( con, "voice_account_type", moduleId );
	}

	/**
	 * Тип с кодом id или null.
	 */
	public VoiceAccountType get( int id )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT id, config, need_phone, need_lines, need_login FROM " + tableName + " WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			try( ResultSet rs = ps.executeQuery() )
			{
				if( !rs.next() )
				{
					return null;
				}
				// JDBC getBoolean returns false for SQL NULL, so a flag column left empty reads as
				// not required.
				VoiceAccountType result = new VoiceAccountType()
					.setConfig( rs.getString( "config" ) )
					.setNeedPhone( rs.getBoolean( "need_phone" ) )
					.setNeedLines( rs.getBoolean( "need_lines" ) )
					.setNeedLogin( rs.getBoolean( "need_login" ) );
				// VoiceAccountType does not override setId, so the id is set after the chain.
				result.setId( rs.getInt( "id" ) );
				return result;
			}
		}
	}

	/**
	 * Соединение принадлежит вызывающему и здесь не закрывается.
	 */
	@Override
	public void close()
	{
	}
}
