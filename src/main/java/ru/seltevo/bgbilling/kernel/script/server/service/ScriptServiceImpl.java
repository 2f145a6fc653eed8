/*
 * Web service over two DAOs: library calls go to ScriptLibraryDao and backup calls to
 * ScriptBackupDao, each on a new DAO over getConnection() inside tryReturn or tryCall. A missing
 * library or backup becomes a BGMessageException with a message for the user. Deleting a library
 * also deletes its backups of type LIBRARY.
 */
package ru.seltevo.bgbilling.kernel.script.server.service;

import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptBackup;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary;
import ru.seltevo.bgbilling.kernel.script.common.enums.ScriptType;
import ru.seltevo.bgbilling.kernel.script.common.service.ScriptService;
import ru.seltevo.bgbilling.kernel.script.server.dao.ScriptBackupDao;
import ru.seltevo.bgbilling.kernel.script.server.dao.ScriptLibraryDao;
import ru.seltevo.common.Utils;

/**
 * Библиотеки скриптов ({@link ScriptLibraryDao}) и резервные копии скриптов ({@link ScriptBackupDao}).
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.script.common.service.ScriptService")
public class ScriptServiceImpl
	extends AbstractService
	implements ScriptService
{
	@Override
	public List<ScriptLibrary> pureList()
		throws BGException
	{
		return tryReturn( () -> {
			List<ScriptLibrary> result = new ScriptLibraryDao( getConnection() ).list( null, "name" );
			// Every library in the list has its script set to null, so callers get names and
			// titles without script bodies; getLibrary returns a library with its script.
			result.forEach( library -> library.setScript( null ) );
			return result;
		} );
	}

	@Override
	public ScriptLibrary getLibrary( int id )
		throws BGException
	{
		return tryReturn( () -> {
			ScriptLibrary library = new ScriptLibraryDao( getConnection() ).get( id );
			if( library == null )
			{
				throw new BGMessageException( "Библиотека не найдена" );
			}
			return library;
		} );
	}

	@Override
	public void deleteLibrary( int id )
		throws BGException
	{
		tryCall( () -> {
			new ScriptLibraryDao( getConnection() ).delete( id );
			// Runs after the library delete and removes the backups kept under the same id with
			// type LIBRARY.
			new ScriptBackupDao( getConnection() ).deleteBackups( id, ScriptType.LIBRARY );
		} );
	}

	@Override
	public List<ScriptBackup> listBackup( int scriptId, ScriptType type )
		throws BGException
	{
		return tryReturn( () -> {
			List<ScriptBackup> result = new ScriptBackupDao( getConnection() ).list( scriptId, type );
			for( ScriptBackup backup : result )
			{
				// A backup holds only a user id, so the name is looked up in the user directory
				// for each backup.
				UserInfo user = getUserInfoDirectory().getDirectoryItem( backup.getUserId() );
				// A user id absent from the directory gives an empty name rather than null.
				backup.setUserName( user != null ? Utils.maskBlank( user.getName(), user.getTitle() ) : "" );
			}
			return result;
		} );
	}

	@Override
	public ScriptBackup getBackup( int id )
		throws BGException
	{
		return tryReturn( () -> {
			ScriptBackup backup = new ScriptBackupDao( getConnection() ).get( id );
			if( backup == null )
			{
				throw new BGMessageException( "Резервная копия не найдена" );
			}
			return backup;
		} );
	}

	@Override
	public void deleteBackup( int id )
		throws BGException
	{
		tryCall( () -> new ScriptBackupDao( getConnection() ).delete( id ) );
	}
}
