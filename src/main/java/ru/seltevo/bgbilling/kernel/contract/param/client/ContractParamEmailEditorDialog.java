/*
 * Edits a contract parameter of type e-mail. The current addresses are joined into one text field.
 * On apply, that text is turned back into a new EntityAttrEmail and sent through
 * contractParameterEmailUpdate.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;

/**
 * Редактор параметра договора типа "E-mail": адреса через запятую.
 */
public class ContractParamEmailEditorDialog
	extends BGEditorDialog<ContractParamEditorData>
{
	private final BGTextField addresses = new BGTextField( 30 );

	public ContractParamEmailEditorDialog( String title, ContractParamEditorData data )
	{
		super( title, data );
	}

	@Override
	public void doDialogPanel()
	{
		addresses.setName( "value" );
		try
		{
			if( data.getValue() instanceof EntityAttrEmail value )
			{
				// The addresses are joined with ", " to match the comma-separated form that
				// doApply reads back.
				addresses.setText( String.join( ", ", value.getAddressList() ) );
			}
		}
		catch( Exception e )
		{
			ClientUtils.showErrorMessageDialog( e );
		}
		addFieldV( data.getParameterTitle() + " (адреса через запятую):", addresses );
	}

	@Override
	public boolean doApply()
		throws Exception
	{
		// The value is rebuilt from scratch rather than edited, so any address removed from the
		// text is dropped from what is saved.
		EntityAttrEmail value = new EntityAttrEmail( data.getContractId(), data.getParameterId() );
		// Each address is added with an empty string as its second argument.
		Utils.toList( addresses.getText() ).forEach( address -> value.addContact( address, "" ) );
		data.getContractService().contractParameterEmailUpdate( data.getContractId(), value );
		return true;
	}
}
