/*
 * Edits a contract parameter of type list using a combo box. The parameter's list items are loaded
 * from ContractParameterService. The item whose id equals the current value is preselected. On
 * apply, the selected item's id and title are sent through contractParameterListUpdate.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;

/**
 * Редактор параметра договора типа "Список": значение выбирается из значений списка параметра.
 */
public class ContractParamListEditorDialog
	extends BGEditorDialog<ContractParamEditorData>
{
	private final BGUComboBox<IdTitle> items = new BGUComboBox<>();

	public ContractParamListEditorDialog( String title, ContractParamEditorData data )
	{
		super( title, data );
	}

	@Override
	public void doDialogPanel()
	{
		items.setName( "value" );
		try
		{
			// The items are loaded before the current value is matched, because the selection loop
			// below searches the combo's own items.
			items.setData( data.getClientContext().getPort( ContractParameterService.class, 0 ).contractParameterListItems( data.getParameterId() ) );
			if( data.getValue() instanceof EntityAttrList value )
			{
				for( int i = 0; i < items.getItemCount(); i++ )
				{
					// The loop does not stop at the first match, so if two items share an id, the
					// later one ends up selected.
					if( items.getItemAt( i ).getId() == value.getValue() )
					{
						items.setSelectedIndex( i );
					}
				}
			}
		}
		catch( Exception e )
		{
			ClientUtils.showErrorMessageDialog( e );
		}
		addFieldV( data.getParameterTitle() + ":", items );
	}

	@Override
	public boolean doApply()
		throws Exception
	{
		IdTitle item = (IdTitle)items.getSelectedItem();
		// If nothing is selected, for example because loading the items failed and the combo is
		// empty, an error is shown and false is returned without saving.
		if( item == null )
		{
			ClientUtils.showErrorMessageDialog( "Выберите значение" );
			return false;
		}
		data.getContractService().contractParameterListUpdate( data.getContractId(),
			new EntityAttrList( data.getContractId(), data.getParameterId(), item.getId(), item.getTitle() ) );
		return true;
	}
}
