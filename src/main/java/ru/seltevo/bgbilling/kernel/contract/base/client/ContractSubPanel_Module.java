package ru.seltevo.bgbilling.kernel.contract.base.client;

import javax.swing.JLabel;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;

/**
 * Модуль договора (узел модуля в дереве): его название и пакет.
 */
public class ContractSubPanel_Module
	extends ContractSubPanel
{
	private final JLabel title = addLabel( "module" );
	private String packageName = "";

	/**
	 * Модуль module, его экземпляр mid и пакет packageName.
	 */
	public void init( String module, int mid, String packageName )
	{
		init( module, mid );
		this.packageName = packageName;
	}

	@Override
	public void setData()
		throws Exception
	{
		// Cleared first so the label stays empty when no module of the contract has id mid. If
		// several match, the last one wins.
		title.setText( "" );
		for( BGModule module : getContext().getPort( ModuleService.class ).contractModules( getContractId() ) )
		{
			if( module.getId() == mid )
			{
				title.setText( module.getTitle() + " (" + packageName + ")" );
			}
		}
	}
}
