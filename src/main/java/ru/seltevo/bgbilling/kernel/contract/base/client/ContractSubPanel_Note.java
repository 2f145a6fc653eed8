/*
 * Shows the contract's comments text, read-only, in a scrolled text area, taking it from the
 * contract object inside the service's contract info reply.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.json.JSONObject;

import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;

/**
 * Примечания договора.
 */
public class ContractSubPanel_Note
	extends ContractSubPanel
{
	private final JTextArea notes = new JTextArea();

	public ContractSubPanel_Note()
	{
		notes.setName( "notes" );
		notes.setEditable( false );
		add( new JScrollPane( notes ), BorderLayout.CENTER );
	}

	@Override
	public void setData()
		throws Exception
	{
		JSONObject contract = getContext().getPort( ContractService.class ).contractInfoGet( getContractId() ).optJSONObject( "contract" );
		// A reply without a contract object blanks the area rather than keeping the text that was
		// shown before.
		notes.setText( contract != null ? contract.optString( "comments" ) : "" );
	}
}
