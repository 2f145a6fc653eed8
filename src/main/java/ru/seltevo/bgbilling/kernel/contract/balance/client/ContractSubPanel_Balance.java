/*
 * Swing sub-panel that shows a contract's monthly balance as five read-only rows. It keeps the
 * selected row in step with the balance-mode node chosen in the parameters panel tree. setPeriod
 * and setMode are expected before setData, which loads the month from BalanceService and reselects
 * the row whose mode code matches. When the user selects another row, its mode is reported back
 * through balanceModeChanged; the loading flag stops setData's own selection changes from doing
 * the same.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.client;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.util.Calendar;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractBalance;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.BalanceService;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractPanel_Parameters;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractSubPanel;

/**
 * Баланс договора за месяц: входящий остаток, приход, наработка, расход и резерв. Строка режима
 * (узла баланса в дереве) выбрана; выбор другой строки выбирает её узел в дереве.
 */
public class ContractSubPanel_Balance
	extends ContractSubPanel
{
	/**
	 * Режимы строк по порядку: входящий остаток, приход, наработка, расход, резерв.
	 */
	private static final String[] MODES = { "3", "0", "2", "1", "5" };

	private final DefaultTableModel rows = new DefaultTableModel( new String[] { "Статья", "Сумма" }, 0 )
	{
		@Override
		public boolean isCellEditable( int row, int column )
		{
			// No cell is ever editable, so the table is display-only.
			return false;
		}
	};
	private final JTable table = new JTable( rows );
	/**
	 * Only year and month are read; it defaults to the current month until setPeriod replaces it
	 * with a copy of from.
	 */
	private Calendar month = Calendar.getInstance();
	private String mode;
	private ContractPanel_Parameters parametersPanel;
	/**
	 * True while setData rebuilds the rows, so the selection events it causes do not call back
	 * into the parameters panel.
	 */
	private boolean loading = false;

	public ContractSubPanel_Balance()
	{
		table.setName( "balance" );
		add( new JScrollPane( table ), BorderLayout.CENTER );
		table.getSelectionModel().addListSelectionListener( e -> {
			int row = table.getSelectedRow();
			// Acts only on the final selection event, and only when a row is chosen, a panel is
			// set and the row's mode differs from the current one, so reselecting the current row
			// does nothing. The row index maps through MODES; for example, row 1 gives mode 0 and
			// row 3 gives mode 1.
			if( !loading && !e.getValueIsAdjusting() && row >= 0 && parametersPanel != null && !MODES[row].equals( mode ) )
			{
				mode = MODES[row];
				parametersPanel.balanceModeChanged( mode );
			}
		} );
	}

	/**
	 * Период баланса: месяц даты from (to - тот же месяц).
	 */
	public void setPeriod( Calendar from, Calendar to )
	{
		this.month = (Calendar)from.clone();
	}

	/**
	 * Режим (статья баланса) и панель параметров договора, в дереве которой выбирается узел режима.
	 */
	public void setMode( String mode, ContractPanel_Parameters parametersPanel )
	{
		this.mode = mode;
		this.parametersPanel = parametersPanel;
	}

	@Override
	public void setData()
		throws Exception
	{
		// Calendar months are zero-based, so one is added; for example, March (2) is sent as 3.
		ContractBalance balance = getContext().getPort( BalanceService.class ).contractBalanceGet( getContractId(), month.get( Calendar.YEAR ),
			month.get( Calendar.MONTH ) + 1 );
		loading = true;
		try
		{
			rows.setRowCount( 0 );
			// When there is no balance for the month, every row shows zero.
			rows.addRow( new Object[] { "Входящий остаток", balance != null ? balance.getIncomingSaldo() : BigDecimal.ZERO } );
			rows.addRow( new Object[] { "Приход", balance != null ? balance.getPayments() : BigDecimal.ZERO } );
			rows.addRow( new Object[] { "Наработка", balance != null ? balance.getAccounts() : BigDecimal.ZERO } );
			rows.addRow( new Object[] { "Расход", balance != null ? balance.getCharges() : BigDecimal.ZERO } );
			rows.addRow( new Object[] { "Резерв", balance != null ? balance.getReserve() : BigDecimal.ZERO } );
			// If mode matches no entry of MODES, for example when it is null, no row is selected.
			for( int row = 0; row < MODES.length; row++ )
			{
				if( MODES[row].equals( mode ) )
				{
					table.setRowSelectionInterval( row, row );
				}
			}
		}
		finally
		{
			loading = false;
		}
	}
}
