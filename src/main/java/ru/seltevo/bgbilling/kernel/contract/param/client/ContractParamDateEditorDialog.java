/*
 * Edits a contract parameter of type date. doDialogPanel fills a 10-character text field from the
 * current value, which ContractParamEditorData.getValue may first fetch from the server. doApply
 * parses the trimmed text as dd.MM.yyyy and sends it to contractParameterDateUpdate. A load error
 * is shown in a message dialog, and the field is still added, empty.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import java.util.Date;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;

/**
 * Редактор параметра договора типа "Дата": дата дд.мм.гггг (пустая - значение удаляется).
 */
public class ContractParamDateEditorDialog
	extends BGEditorDialog<ContractParamEditorData>
{
	private final BGTextField date = new BGTextField( 10 );

	public ContractParamDateEditorDialog( String title, ContractParamEditorData data )
	{
		super( title, data );
	}

	@Override
	public void doDialogPanel()
	{
		date.setName( "value" );
		try
		{
			// The pattern match also covers a null value or a value of another attribute type; in
			// either case the field stays empty.
			if( data.getValue() instanceof EntityAttrDate value && value.getValue() != null )
			{
				date.setText( TimeUtils.formatDate( value.getValue() ) );
			}
		}
		catch( Exception e )
		{
			ClientUtils.showErrorMessageDialog( e );
		}
		addFieldV( data.getParameterTitle() + " (дд.мм.гггг):", date );
	}

	@Override
	public boolean doApply()
		throws Exception
	{
		String text = date.getText().trim();
		// The text is trimmed first, so input of only spaces counts as blank and becomes a null
		// date, which clears the value.
		Date value = Utils.isBlankString( text ) ? null : TimeUtils.parseDate( text, "dd.MM.yyyy" );
		// Non-blank text that parses to null throws a BGMessageException, so nothing is sent to
		// the server.
		if( value == null && Utils.notBlankString( text ) )
		{
			throw new BGMessageException( "Неверная дата \"" + text + "\": нужна дата вида дд.мм.гггг" );
		}
		data.getContractService().contractParameterDateUpdate( data.getContractId(),
			new EntityAttrDate( data.getContractId(), data.getParameterId(), value ) );
		return true;
	}
}
