package ru.seltevo.bgbilling.kernel.contract.param.client;

import javax.swing.JLabel;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;

/**
 * Параметр договора типа "Обслуживание договора": показывается значение, которое вернул сервер;
 * веб-сервис договоров значений этого типа не принимает, поэтому диалог их не изменяет.
 */
public class ContractParamServiceEditorDialog
	extends BGEditorDialog<ContractParamEditorData>
{
	public ContractParamServiceEditorDialog( String title, ContractParamEditorData data )
	{
		super( title, data );
	}

	@Override
	public void doDialogPanel()
	{
		String text = "не задано";
		try
		{
			EntityAttr value = data.getValue();
			// The server value is shown as its toString text.
			text = value != null ? value.toString() : text;
		}
		catch( Exception e )
		{
			ClientUtils.showErrorMessageDialog( e );
		}
		addFieldV( data.getParameterTitle() + ":", new JLabel( text ) );
	}

	@Override
	public boolean doApply()
	{
		// Nothing is sent. Returning true just closes the dialog.
		return true;
	}
}
