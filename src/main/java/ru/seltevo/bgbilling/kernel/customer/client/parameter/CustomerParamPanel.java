package ru.seltevo.bgbilling.kernel.customer.client.parameter;

import java.awt.FlowLayout;

import javax.swing.JLabel;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.kernel.customer.common.service.CustomerService;

/**
 * Контрагент договора контекста панели: его наименование и ИНН. Действие "refresh" читает их с
 * сервера; панель видна, только если договор связан с контрагентом.
 */
public class CustomerParamPanel
	extends BGUPanel
{
	private final JLabel customer = new JLabel();

	public CustomerParamPanel()
	{
		super( new FlowLayout( FlowLayout.LEFT ) );
		// Hidden until a refresh finds customerId in the server answer.
		setVisible( false );
	}

	@Override
	protected void initActions()
	{
		new BGActionRefresh( this, e -> {
			JSONObject json = new JSONObject( getWebService( CustomerService.class, 0 ).customerParameterGet( getContext().getContractId() ) );
			JSONObject data = json.optJSONObject( "customer" );
			// Visibility depends only on customerId. If the link exists but there is no "customer"
			// object, the label is emptied and the panel stays visible.
			setVisible( json.has( "customerId" ) );
			customer.setText( data == null ? "" : "Контрагент: " + data.optString( "name" )
				+ (data.optString( "inn" ).isEmpty() ? "" : ", ИНН " + data.optString( "inn" )) );
		} );
	}

	@Override
	protected void jbInit()
	{
		add( customer );
	}
}
