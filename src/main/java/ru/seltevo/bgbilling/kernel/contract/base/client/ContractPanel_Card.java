/*
 * Tab listing, by title, the cards that ContractService returns for the editor's contract. setData
 * rebuilds the list each time it is called.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.BorderLayout;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCard;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;

/**
 * Вкладка "Карточки" редактора договора: карточки (печатные формы), доступные договору.
 */
public class ContractPanel_Card
	extends ContractPanel
{
	private final DefaultListModel<String> cards = new DefaultListModel<>();

	public ContractPanel_Card( ContractEditor editor )
	{
		// init must run first. It stores the editor and its context, which setData later uses for
		// the service port and the contract id.
		init( editor );
		setLayout( new BorderLayout() );
		JList<String> list = new JList<>( cards );
		list.setName( "cards" );
		JScrollPane scroll = new JScrollPane( list );
		scroll.setBorder( new BGTitleBorder( " Карточки договора " ) );
		add( scroll, BorderLayout.CENTER );
	}

	@Override
	public void setData()
		throws Exception
	{
		// Clearing first keeps repeated loads from stacking duplicate titles.
		cards.clear();
		for( ContractCard card : getContext().getPort( ContractService.class ).contractCardList( getContractId() ) )
		{
			cards.addElement( card.getTitle() );
		}
	}
}
