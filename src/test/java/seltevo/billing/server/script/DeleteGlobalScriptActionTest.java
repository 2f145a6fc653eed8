/*
 * Seeds two global scripts and their backups with direct SQL, then checks that DeleteGlobalScript
 * removes one script together with its global-type backups only.
 */
package seltevo.billing.server.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static seltevo.billing.server.ActionServletTest.error;
import static seltevo.billing.server.ActionServletTest.ok;
import static seltevo.billing.server.ActionServletTest.rows;

import java.util.List;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.script.common.enums.ScriptType;
import ru.seltevo.bgbilling.test.TestServer;

/**
 * The action DeleteGlobalScript: a global script is deleted with its backups.
 */
public class DeleteGlobalScriptActionTest
{
	@Test
	public void deleteWithBackups()
		throws Exception
	{
		// no service of the build writes global scripts or their backups
		TestServer.sql( "INSERT INTO global_script (id) VALUES (6801), (6802)" );
		// Script 6801 gets two global-type backups and one function-type backup, and script 6802
		// gets one global-type backup. The function-type row shares the script id but must survive
		// the delete.
		TestServer.sql( "INSERT INTO script_backup (script_id, type, title) VALUES (6801, ?, 'копия 1'), (6801, ?, 'копия 2'), (6802, ?, 'копия'),"
						+ " (6801, ?, 'функция')", ScriptType.GLOBAL.getCode(), ScriptType.GLOBAL.getCode(), ScriptType.GLOBAL.getCode(),
						ScriptType.FUNCTION.getCode() );

		ok( "script.global", "DeleteGlobalScript", "id", "6801" );
		assertEquals( List.of( "6802" ), rows( "SELECT id FROM global_script WHERE id IN (6801, 6802)" ) );
		// Only the function-type backup of 6801 and the backup of the other script remain.
		assertEquals( List.of( "6801 функция", "6802 копия" ), rows( "SELECT script_id, title FROM script_backup WHERE script_id IN (6801, 6802) ORDER BY script_id" ) );

		// Without an id the action fails as an invalid argument.
		assertEquals( "Недопустимый аргумент", error( "script.global", "DeleteGlobalScript" ) );
	}
}
