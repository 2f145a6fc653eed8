/*
 * Edits a contract parameter of type multi-list as a list of items that can each be marked. The
 * items come from contractParameterMultiListItems. Each item is marked if its id is among the
 * current value's ids. On apply, the ids of the selected items are sent as a new
 * EntityAttrMultiList.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import java.awt.Dimension;
import java.util.List;

import ru.seltevo.bgbilling.client.common.BGControlPanelListSelect;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrMultiList;

/**
 * Редактор параметра договора типа "Мультисписок": отмечаются значения из значений списка параметра.
 */
public class ContractParamMultiListEditorDialog
	extends BGEditorDialog<ContractParamEditorData>
{
	private final BGControlPanelListSelect items = new BGControlPanelListSelect( false );

	public ContractParamMultiListEditorDialog( String title, ContractParamEditorData data )
	{
		super( title, data );
	}

	@Override
	public void doDialogPanel()
	{
		items.getList().setName( "value" );
		items.setPreferredSize( new Dimension( 300, 200 ) );
		try
		{
			// When there is no value, or the value is of another type, an empty list is used, so
			// no item starts marked.
			List<Integer> values = data.getValue() instanceof EntityAttrMultiList value ? value.getValues() : List.of();
			// Each item becomes a BGUListItem with its selected flag set by membership. For
			// example, values [2, 5] mark the items with ids 2 and 5.
			items.getList().setData( data.getClientContext().getPort( ContractParameterService.class, 0 )
				.contractParameterMultiListItems( data.getParameterId() ).stream()
				.map( item -> new BGUListItem( item.getId(), item.getTitle() ).setSelected( values.contains( item.getId() ) ) ).toList() );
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
		// The value is built from scratch with the contract id and parameter id. Any id not
		// currently selected is therefore left out.
		EntityAttrMultiList value = new EntityAttrMultiList();
		value.setEntityId( data.getContractId() );
		value.setEntitySpecAttrId( data.getParameterId() );
		// With no selection, an empty id list is sent.
		value.setValues( items.getList().getSelectedValuesList().stream().map( BGUListItem::getId ).toList() );
		data.getContractService().contractParameterMultiListUpdate( data.getContractId(), value );
		return true;
	}
}
