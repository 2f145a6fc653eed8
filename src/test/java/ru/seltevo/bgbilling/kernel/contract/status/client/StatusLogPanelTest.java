/*
 * Opens the contract status log panel on the Swing event thread for a contract with two dated
 * status changes, waits for the table to fill, then checks its rows, column headers and record
 * count label. A second contract gets its own change, so rows showing only the first contract's
 * three statuses prove the log is filtered by contract. A further test checks the fault for an
 * unknown data source.
 */
package ru.seltevo.bgbilling.kernel.contract.status.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static ru.seltevo.bgbilling.client.TestClient.edt;
import static ru.seltevo.bgbilling.client.TestClient.find;
import static ru.seltevo.bgbilling.client.TestClient.findAll;
import static ru.seltevo.bgbilling.client.TestClient.rows;
import static ru.seltevo.bgbilling.client.TestClient.waitFor;
import static ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest.fault;
import static ru.seltevo.bgbilling.kernel.contract.status.ContractStatusServiceTest.status;

import java.time.LocalDate;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import ru.seltevo.bgbilling.client.BGClient;
import ru.seltevo.bgbilling.client.TestClient;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;
import ru.seltevo.bgbilling.kernel.table.common.service.DataSourceService;
import ru.seltevo.bgbilling.test.TestServer;

/**
 * The status log of a contract in the client: the panel, opened in a tab of the main window for a
 * contract, loads that contract's log from the server newest first (the status set at its creation
 * included) with its count.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class StatusLogPanelTest
{
	@Test
	public void statusLog()
		throws Exception
	{
		int contractId = ContractServiceTest.create( TestServer.admin( ContractService.class ), "status log" );
		int otherId = ContractServiceTest.create( TestServer.admin( ContractService.class ), "status log other" );
		ContractStatusService service = TestServer.admin( ContractStatusService.class );
		LocalDate today = LocalDate.now();
		service.contractStatusChange( contractId, status( 1, today.plusDays( 1 ), today.plusDays( 5 ) ), false, false );
		service.contractStatusChange( contractId, status( 2, today.plusDays( 10 ), null ), false, false );
		// This change belongs to the other contract and must not show up in the panel.
		service.contractStatusChange( otherId, status( 1, today, null ), false, false );

		BGClient client = TestClient.client();
		// The panel is created, given its context, added to a tab and refreshed inside edt, so
		// every Swing call happens on the event dispatch thread.
		StatusLogPanel panel = edt( () -> {
			StatusLogPanel result = new StatusLogPanel();
			// The third constructor argument is the contract id whose log the panel shows.
			result.setContext( new ClientContext( "kernel", 0, contractId, "status log" ) );
			client.getTabbedPane().addTab( "Статусы", result );
			result.performAction( "refresh" );
			return result;
		} );
		JTable table = find( panel, JTable.class, null );
		// Three rows are expected: the two changes plus the status set when the contract was
		// created.
		waitFor( () -> table.getRowCount() == 3 );

		// rows(table, 1) starts from column 1, leaving out the "Время" column, whose values depend
		// on when each change was saved. A period with no end is shown as the start date followed
		// by " - " and nothing after it.
		assertEquals( List.of( List.of( format( today.plusDays( 10 ) ) + " - ", "Закрыт", "Administrator", "c2" ),
							   List.of( format( today.plusDays( 1 ) ) + " - " + format( today.plusDays( 5 ) ), "Приостановлен", "Administrator", "c1" ),
							   List.of( format( today ) + " - ", "Активен", "Administrator", "Статус установлен сервером" ) ),
			rows( table, 1 ) );
		// Header names are read inside edt, since the table is a Swing component.
		assertEquals( List.of( "Время", "Период", "Статус", "Пользователь", "Комментарий" ),
			edt( () -> List.of( table.getColumnName( 0 ), table.getColumnName( 1 ), table.getColumnName( 2 ), table.getColumnName( 3 ), table.getColumnName( 4 ) ) ) );
		// The count label is found by its "Записей" prefix among all the panel's labels and waited
		// for, because the test cannot assume it is already set when the rows appear.
		assertEquals( "Записей: 3", waitFor( () -> findAll( panel, JLabel.class, null ).stream().map( JLabel::getText )
			.filter( text -> text != null && text.startsWith( "Записей" ) ).findFirst().orElse( null ) ) );
	}

	static String format( LocalDate date )
	{
		// Day and month are padded to two digits and the year is printed in full, so day 7 of
		// month 3 becomes "07.03." followed by the year, the form the period column uses.
		return String.format( "%02d.%02d.%d", date.getDayOfMonth(), date.getMonthValue(), date.getYear() );
	}

	@Test
	public void unknownDataSource()
		throws Exception
	{
		// An unknown data source name is rejected with a fault that quotes the name.
		assertEquals( "Источник данных \"Nothing\" не найден",
			fault( () -> TestServer.admin( DataSourceService.class ).getData( "Nothing", new BGUTableParams() ) ) );
	}
}
