/*
 * Shows and saves a contract's balance mode. setData picks the combo entry from the stored mode,
 * and the button sends the chosen ContractMode.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums.ContractMode;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;

/**
 * Режим баланса договора: кредит или дебет; выбранный режим сохраняется кнопкой.
 */
public class ContractSubPanel_Mode
	extends ContractSubPanel
{
	private final JComboBox<String> mode = new JComboBox<>( new String[] { "кредит", "дебет" } );

	public ContractSubPanel_Mode()
	{
		JButton save = new JButton( "Сохранить" );
		save.setName( "saveMode" );
		save.addActionListener( e -> tryCall( () -> {
			// The selected index is used as the ContractMode ordinal, so the entries must keep the
			// order of its constants. fireContractChanged runs only if the update returned without
			// an exception.
			getContext().getPort( ContractService.class ).contractModeUpdate( getContractId(), ContractMode.values()[mode.getSelectedIndex()] );
			fireContractChanged();
		} ) );
		mode.setName( "mode" );
		JPanel panel = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
		panel.add( new JLabel( "Режим:" ) );
		panel.add( mode );
		panel.add( save );
		add( panel, BorderLayout.NORTH );
	}

	@Override
	public void setData()
		throws Exception
	{
		// Mode 0 selects credit; any other value selects debit.
		mode.setSelectedIndex( getContext().getPort( ContractService.class ).contractGet( getContractId() ).getBalanceMode() == 0 ? 0 : 1 );
	}
}
