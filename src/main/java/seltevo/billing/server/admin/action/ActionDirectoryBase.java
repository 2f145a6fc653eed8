package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import ru.seltevo.bgbilling.kernel.directory.api.server.service.DirectoryServiceImpl;

/**
 * Базовый класс действий со справочниками, выбираемыми параметром "mode".
 */
public abstract class ActionDirectoryBase
	extends ActionBase
{
	/**
	 * Таблица справочника режима mode или null, см. {@link DirectoryServiceImpl#getTable(int)}.
	 */
	protected String getTable( int mode )
	{
		// The lookup is static; subclasses can override this method to map modes their own way.
		return DirectoryServiceImpl.getTable( mode );
	}
}
