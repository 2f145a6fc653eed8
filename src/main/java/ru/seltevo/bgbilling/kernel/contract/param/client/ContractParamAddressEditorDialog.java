/*
 * Editor dialog for an address parameter of a contract. doDialogPanel fills six text fields from
 * data's current value when that value is an EntityAttrAddress, then lays the fields out. doApply
 * parses the fields, requires a positive house code, and sends a new EntityAttrAddress for the
 * contract and parameter through the contract service taken from data.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;

/**
 * Редактор параметра договора типа "Адрес": код дома, подъезд, этаж, квартира, комната и
 * комментарий; название адреса по дому составляет сервер.
 */
public class ContractParamAddressEditorDialog
	extends BGEditorDialog<ContractParamEditorData>
{
	private final BGTextField house = new BGTextField( 10 );
	private final BGTextField pod = new BGTextField( 5 );
	private final BGTextField floor = new BGTextField( 5 );
	private final BGTextField flat = new BGTextField( 10 );
	private final BGTextField room = new BGTextField( 10 );
	private final BGTextField comment = new BGTextField( 30 );

	public ContractParamAddressEditorDialog( String title, ContractParamEditorData data )
	{
		super( title, data );
	}

	@Override
	public void doDialogPanel()
	{
		try
		{
			// With no value, or a value of another kind, all fields stay empty.
			if( data.getValue() instanceof EntityAttrAddress value )
			{
				// The numeric fields are shown as numbers, so a stored pod or floor of 0 appears
				// as "0" and parses back to 0.
				house.setText( String.valueOf( value.getHouseId() ) );
				pod.setText( String.valueOf( value.getPod() ) );
				floor.setText( String.valueOf( value.getFloor() ) );
				flat.setText( value.getFlat() );
				room.setText( value.getRoom() );
				comment.setText( value.getComment() );
			}
		}
		catch( Exception e )
		{
			// A failure while filling only shows an error; the fields are still added, so the
			// dialog still opens.
			ClientUtils.showErrorMessageDialog( e );
		}
		addFieldV( "Код дома:", house );
		addFieldV( "Подъезд:", pod );
		addFieldV( "Этаж:", floor );
		addFieldV( "Квартира:", flat );
		addFieldV( "Комната:", room );
		addFieldV( "Комментарий:", comment );
	}

	@Override
	public boolean doApply()
		throws Exception
	{
		// Empty or unparsable text gives the default 0; for example, "12a" gives 0 and is rejected
		// below.
		int houseId = Utils.parseInt( house.getText().trim(), 0 );
		if( houseId <= 0 )
		{
			// Thrown before any service call, so an invalid house code writes nothing.
			throw new BGMessageException( "Укажите код дома" );
		}
		// Pod and floor also fall back to 0, and the text fields are trimmed before the value is
		// sent.
		data.getContractService().contractParameterAddressUpdate( data.getContractId(),
			new EntityAttrAddress( data.getContractId(), data.getParameterId() ).setHouseId( houseId )
				.setPod( Utils.parseInt( pod.getText().trim(), 0 ) ).setFloor( Utils.parseInt( floor.getText().trim(), 0 ) )
				.setFlat( flat.getText().trim() ).setRoom( room.getText().trim() ).setComment( comment.getText().trim() ) );
		return true;
	}
}
