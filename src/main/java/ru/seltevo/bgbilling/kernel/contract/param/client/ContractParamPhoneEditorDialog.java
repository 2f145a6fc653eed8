/*
 * Edits a contract parameter of type phone as a comma-separated text field. A second row shows the
 * phone number formats passed in by the caller. On apply, the text is turned into a new
 * EntityAttrPhone and sent through contractParameterPhoneUpdate.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import javax.swing.JLabel;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;

/**
 * Редактор параметра договора типа "Телефон": номера через запятую; показываются форматы номеров
 * сервера.
 */
public class ContractParamPhoneEditorDialog
	extends BGEditorDialog<ContractParamEditorData>
{
	private final BGTextField phones = new BGTextField( 30 );
	/**
	 * This value is only displayed; doApply does not check numbers against it.
	 */
	private final String formats;

	/**
	 * @param formats форматы номеров телефонов
	 */
	public ContractParamPhoneEditorDialog( String title, ContractParamEditorData data, String formats )
	{
		super( title, data );
		this.formats = formats;
	}

	@Override
	public void doDialogPanel()
	{
		phones.setName( "value" );
		try
		{
			if( data.getValue() instanceof EntityAttrPhone value )
			{
				// Only the phone string of each contact is shown, joined with ", ", so other
				// contact fields are not edited here.
				phones.setText( String.join( ", ", value.getContactList().stream().map( EntityAttrPhone.PhoneItem::getPhone ).toList() ) );
			}
		}
		catch( Exception e )
		{
			ClientUtils.showErrorMessageDialog( e );
		}
		addFieldV( data.getParameterTitle() + " (номера через запятую):", phones );
		// A null or blank formats string is shown as "не заданы".
		addFieldV( "Форматы номеров:", new JLabel( Utils.notBlankString( formats ) ? formats : "не заданы" ) );
	}

	@Override
	public boolean doApply()
		throws Exception
	{
		// The value is rebuilt from the text alone. Each phone is added with an empty second
		// argument, and any number removed from the text is dropped.
		EntityAttrPhone value = new EntityAttrPhone( data.getContractId(), data.getParameterId() );
		Utils.toList( phones.getText() ).forEach( phone -> value.addContact( phone, "" ) );
		data.getContractService().contractParameterPhoneUpdate( data.getContractId(), value );
		return true;
	}
}
