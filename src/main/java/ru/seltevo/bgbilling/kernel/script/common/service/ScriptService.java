package ru.seltevo.bgbilling.kernel.script.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptBackup;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary;
import ru.seltevo.bgbilling.kernel.script.common.enums.ScriptType;

/**
 * Библиотеки скриптов и резервные копии скриптов.
 */
@WebService
public interface ScriptService
{
	/**
	 * Библиотеки без кода, по имени.
	 */
	@WebMethod
	List<ScriptLibrary> pureList()
		throws BGException;

	/**
	 * Библиотека с кодом.
	 */
	@WebMethod
	ScriptLibrary getLibrary( @WebParam(name = "id") int id )
		throws BGException;

	/**
	 * Удаление библиотеки с её резервными копиями.
	 */
	@WebMethod
	void deleteLibrary( @WebParam(name = "id") int id )
		throws BGException;

	/**
	 * Резервные копии скрипта scriptId вида type, старые первыми.
	 */
	@WebMethod
	List<ScriptBackup> listBackup( @WebParam(name = "scriptId") int scriptId, @WebParam(name = "type") ScriptType type )
		throws BGException;

	/**
	 * Резервная копия с текстом.
	 */
	@WebMethod
	ScriptBackup getBackup( @WebParam(name = "id") int id )
		throws BGException;

	/**
	 * Deletes one backup by its own code id, not by scriptId; these ids come from listBackup.
	 */
	@WebMethod
	void deleteBackup( @WebParam(name = "id") int id )
		throws BGException;
}
