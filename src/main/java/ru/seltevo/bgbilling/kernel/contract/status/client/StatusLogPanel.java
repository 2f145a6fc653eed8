/*
 * A Swing panel that shows the paged status log of one object within the current client contract.
 * jbInit puts a top bar with a count label and a page control above a scrollable table backed by
 * the "StatusLog" data-source model. Call setObjectId before loadStatusLogData, which clears the
 * view and loads asynchronously. A page change or the refresh action triggers that load again.
 */
package ru.seltevo.bgbilling.kernel.contract.status.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Optional;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.table.client.BGDataSourceTableModel;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.function.Async;

public class StatusLogPanel
		extends BGUPanel
{
	private int objectId = 0;
	private JLabel logCount = new JLabel();
	private BGControlPanelPages pages = new BGControlPanelPages();
	private BGDataSourceTableModel statusLogTableModel = new BGDataSourceTableModel("StatusLog");

	private ContractStatusService contractStatusService = null;

	@Override
	protected void jbInit() throws Exception
	{
		setLayout( new GridBagLayout() );

		// A gridy of -1 is RELATIVE, so components stack in the order they are added. The top bar
		// has weighty 0 and the table has weighty 1, so the table takes the spare height.
		add( getTopPanle(), new GridBagConstraints( 0, -1, 1, 1, 1, 0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets( 5, 0, 0, 5 ), 0, 0 ) );
		add( new JScrollPane( new BGUTable( statusLogTableModel ) ), new GridBagConstraints( 0, -1, 1, 1, 1, 1,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 0, 0, 0 ), 0, 0 ) );

		// Any page-control action reloads the data for the page now selected.
		pages.addToHandler( action -> loadStatusLogData() );
	}

	private JPanel getTopPanle()
	{
		JPanel panel = new JPanel( new GridBagLayout() );
		panel.add( logCount, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		panel.add( pages, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets( 0, 10, 0, 0 ), 0, 0 ) );
		return panel;
	}

	public void setObjectId( int objectId )
	{
		this.objectId = objectId;
	}

	public void loadStatusLogData()
	{
		// The rows and page count are reset before the async load, so the view stays empty until
		// the new data arrives.
		statusLogTableModel.deleteRows();
		pages.getPage().setPageCount( 0 );

		// The default id of 0 passes this check. Any negative id skips loading and leaves the
		// table empty.
		if( objectId > -1 ) {
			Async.ofWithTry( () -> {
				BGUTableParams tableParams = new BGUTableParams()
						.setContractId( ((ClientContext) getContext()).getContractId() )
						.addParam( "objectId", objectId )
						.setPage( pages.getPage() );

				// The page control and count label are passed in with the params, and the contract
				// id comes from the client context.
				statusLogTableModel.loadData( (ClientContext) getContext(), tableParams, pages, logCount );
			} );
		}
	}

	private ContractStatusService getContractStatusService()
	{
		return Optional.ofNullable( contractStatusService )
				.orElse( contractStatusService = getWebService( ContractStatusService.class, 0 ) );
	}

	@Override
	protected void initActions()
	{
		new AbstractBGUPanel.BGActionRefresh( this, e -> {
			// Refresh goes back to page 1 before reloading, so the result does not start on a
			// stale page index.
			pages.setPageIndex( 1 );
			loadStatusLogData();
		} );
	}
}
