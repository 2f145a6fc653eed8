/*
 * Drives the WrapContract action through the test server and checks the database rows it leaves
 * behind. The first test gives a contract a module, a text parameter, a service, a group, a script
 * and four tariff plans with set periods. It then wraps the contract at today and compares the old
 * and new rows, and expects a second wrap of the now closed contract, and a call without a date,
 * to fail. The second test wraps through a pattern whose name generator formats the date. It then
 * registers a ContractWrapEvent listener and checks that a refused wrap and a failed wrap both
 * leave their contracts open and create no new contract.
 */
package seltevo.billing.server.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static ru.seltevo.bgbilling.kernel.contract.status.ContractStatusServiceTest.date;
import static seltevo.billing.server.ActionServletTest.TODAY;
import static seltevo.billing.server.ActionServletTest.day;
import static seltevo.billing.server.ActionServletTest.error;
import static seltevo.billing.server.ActionServletTest.ok;
import static seltevo.billing.server.ActionServletTest.rows;
import static seltevo.billing.server.ActionServletTest.service;
import static seltevo.billing.server.ActionServletTest.values;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.ContractParameterServiceTest;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractTariffService;
import ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.service.ContractPatternService;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractWrapEvent;
import ru.seltevo.bgbilling.kernel.generator.common.bean.BGGenerator;
import ru.seltevo.bgbilling.kernel.generator.common.bean.enums.BGGeneratorType;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Period;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

/**
 * The action WrapContract: a contract is closed the day before the date and its data from that
 * date on is carried to a new contract.
 */
public class WrapContractActionTest
{
	/**
	 * Builds a period from day offsets against TODAY, and a null end gives an open period; for
	 * example, period(-60, -30) runs from sixty days ago to thirty days ago.
	 */
	static Period period( int from, Integer to )
	{
		return new Period( date( TODAY.plusDays( from ) ), to == null ? null : date( TODAY.plusDays( to ) ) );
	}

	@Test
	public void wrap()
		throws Exception
	{
		ContractService contracts = TestServer.admin( ContractService.class );
		int old = PaymentServiceTest.contract( "W-договор" );
		// Module 1 is attached so that the module row of the new contract can be checked after the
		// wrap.
		contracts.contractModuleAdd( old, List.of( 1 ) );
		int parameter = ContractParameterServiceTest.parameter( "W-параметр", EntitySpecAttrType.TEXT );
		EntityAttrText text = new EntityAttrText();
		text.setEntityId( old );
		text.setEntitySpecAttrId( parameter );
		text.setValue( "значение" );
		contracts.contractParameterTextUpdate( old, text );
		String service = service( "W-услуга" );
		// The service starts sixty days ago with no end, so the wrap must close it yesterday on
		// the old contract and open it today on the new one.
		ok( "contract", "UpdateContractService", "cid", String.valueOf( old ), "sid", service, "date1", day( -60 ) );
		ok( "contract", "ContractGroupOperation", "type", "addToGroup", "cids", String.valueOf( old ), "mids", "4" );
		// Unlike the service, the copied script row keeps this start date of sixty days ago on the
		// new contract.
		ok( "contract", "ContractGroupOperation", "type", "addScript", "cids", String.valueOf( old ), "script", "6702", "date1", day( -60 ),
			"addOnlyMissing", "0" );

		TariffService tariffs = TestServer.admin( TariffService.class );
		ContractTariffService contractTariffs = TestServer.admin( ContractTariffService.class );
		int[] plans = new int[4];
		// Each pair is from and to, and a 0 end means open. Plan 0 runs over today, plan 1 ended
		// thirty days ago, plan 2 starts in ten days, and plan 3 ends yesterday.
		int[][] periods = { { -60, 0 }, { -60, -30 }, { 10, 0 }, { -20, -1 } };
		for( int i = 0; i < 4; i++ )
		{
			plans[i] = tariffs.tariffPlanUpdate( new TariffPlan().setTitle( "W-план " + i ).setUsed( true ) );
			contractTariffs.contractTariffUpdate( new ContractTariff().setContractId( old ).setTariffPlanId( plans[i] )
				.setPeriod( period( periods[i][0], periods[i][1] == 0 ? null : periods[i][1] ) ) );
		}

		// The id of the new contract is read from the contract element of the reply, and with
		// pattern 0 the new title is the old title after a fixed word.
		String wrapped = values( ok( "contract", "WrapContract", "cid", String.valueOf( old ), "date", day( 0 ), "pattern_id", "0" ), "contract", "id" ).get( 0 );
		int id = Integer.parseInt( wrapped );
		LocalDate yesterday = TODAY.minusDays( 1 );
		// Rows are ordered by id, so the old contract, closed yesterday, comes before the new one,
		// which has no end date.
		assertEquals( List.of( old + " W-договор " + yesterday, id + " Переоформлен W-договор null" ),
					  rows( "SELECT id, title, date2 FROM contract WHERE id IN (?, ?) ORDER BY id", old, id ) );
		// The new contract starts on the wrap date itself.
		assertEquals( List.of( TODAY.toString() ), rows( "SELECT date1 FROM contract WHERE id=?", id ) );
		assertEquals( List.of( "1" ), rows( "SELECT mid FROM contract_module WHERE cid=?", id ) );
		// The text parameter value is copied to the new contract under the same parameter id.
		assertEquals( List.of( "значение" ), rows( "SELECT val FROM contract_parameter_type_1 WHERE cid=? AND pid=?", id, parameter ) );
		assertEquals( List.of( "6" ), rows( "SELECT label_id FROM contract_label_link WHERE contract_id=?", id ) );
		// The service is split at the wrap date: the old row now ends yesterday, and a new open
		// row starts today.
		assertEquals( List.of( old + " " + TODAY.minusDays( 60 ) + " " + yesterday, id + " " + TODAY + " null" ),
					  rows( "SELECT cid, date1, date2 FROM contract_service WHERE sid=? ORDER BY cid", Integer.parseInt( service ) ) );
		assertEquals( List.of( old + " " + TODAY.minusDays( 60 ) + " " + yesterday, id + " " + TODAY.minusDays( 60 ) + " null" ),
					  rows( "SELECT cid, date1, date2 FROM contract_script WHERE script_id=6702 ORDER BY cid" ) );
		// a tariff over the date is split, a later one moves, an earlier one or one ending the day before stays
		assertEquals( List.of( old + " " + plans[0] + " " + TODAY.minusDays( 60 ) + " " + yesterday,
							   old + " " + plans[1] + " " + TODAY.minusDays( 60 ) + " " + TODAY.minusDays( 30 ),
							   old + " " + plans[3] + " " + TODAY.minusDays( 20 ) + " " + yesterday,
							   id + " " + plans[0] + " " + TODAY + " null",
							   id + " " + plans[2] + " " + TODAY.plusDays( 10 ) + " null" ),
					  rows( "SELECT cid, tpid, date1, date2 FROM contract_tariff WHERE cid IN (?, ?) ORDER BY cid, tpid", old, id ) );

		// Wrapping the old contract again is refused, because it now has an end date.
		assertEquals( "Невозможно переоформить договор с закрытой датой", error( "contract", "WrapContract", "cid", String.valueOf( old ), "date", day( 0 ), "pattern_id", "0" ) );
		// Without the date argument the action rejects the request as an invalid argument.
		assertEquals( "Недопустимый аргумент", error( "contract", "WrapContract", "cid", wrapped, "pattern_id", "0" ) );
	}

	@Test
	public void titleFromPatternAndRefusal()
		throws Exception
	{
		// The generator pattern puts the date into the title, so a wrap through this pattern names
		// the new contract from its wrap date.
		int generator = TestServer.admin( ContractPatternService.class ).patternGeneratorUpdate( new BGGenerator().setTitle( "W-генератор" )
			.setPattern( "W-${date:yyyyMMdd}" ).setGeneratorType( BGGeneratorType.CONTRACT ) );
		ok( "contract", "UpdateContractPattern", "title", "W-шаблон", "mode", "0", "tariff", "", "parameter", "0", "modules", "<data/>",
			"plugins", "<plugins/>", "name_pattern_id", String.valueOf( generator ) );
		String pattern = rows( "SELECT id FROM contract_pattern WHERE title='W-шаблон'" ).get( 0 );

		int contract = PaymentServiceTest.contract( "W-по шаблону" );
		// Wrapping at tomorrow makes the generated title W- followed by tomorrow in yyyyMMdd form.
		String wrapped = values( ok( "contract", "WrapContract", "cid", String.valueOf( contract ), "date", day( 1 ), "pattern_id", pattern ),
								 "contract", "id" ).get( 0 );
		assertEquals( List.of( "W-" + TimeUtils.format( TODAY.plusDays( 1 ), "yyyyMMdd" ) ), rows( "SELECT title FROM contract WHERE id=?", Integer.parseInt( wrapped ) ) );
		// An unknown pattern id fails the wrap with a not-found message that carries that id.
		assertEquals( "Шаблон с кодом 999999 не найден!",
					  error( "contract", "WrapContract", "cid", wrapped, "date", day( 2 ), "pattern_id", "999999" ) );

		// a listener refuses one wrap in its check and fails another after the copy, which is rolled back
		int failed = PaymentServiceTest.contract( "W-откат" );
		// In the check pass the listener sets an error only for the contract wrapped above. In the
		// other pass it throws for any contract, so the wrap of the second contract passes its
		// check and fails afterwards.
		EventListener<ContractWrapEvent> listener = ( event, ctx ) -> {
			if( event.isCheck() && event.getContractId() == Integer.parseInt( wrapped ) )
			{
				event.setError( "Договор " + event.getContractId() + " не переоформляется" );
			}
			else if( !event.isCheck() )
			{
				throw new BGMessageException( "Данные договора " + event.getContractId() + " не перенесены" );
			}
		};
		EventProcessor.getInstance().addListener( listener, ContractWrapEvent.class );
		try
		{
			assertEquals( "Договор " + wrapped + " не переоформляется", error( "contract", "WrapContract", "cid", wrapped, "date", day( 2 ), "pattern_id", "0" ) );
			assertEquals( "Данные договора " + failed + " не перенесены",
						  error( "contract", "WrapContract", "cid", String.valueOf( failed ), "date", day( 2 ), "pattern_id", "0" ) );
		}
		finally
		{
			// Removing the listener in finally keeps it out of later wraps, even when an assertion
			// above fails.
			EventProcessor.getInstance().removeListener( listener );
		}
		// Neither contract got an end date, so both the refused wrap and the failed wrap left the
		// source contract open.
		assertEquals( List.of( "null", "null" ), rows( "SELECT date2 FROM contract WHERE id IN (?, ?)", Integer.parseInt( wrapped ), failed ) );
		// No contract carries the wrapped title, so the copy made before the listener threw was
		// rolled back.
		assertEquals( List.of(), rows( "SELECT id FROM contract WHERE title='Переоформлен W-откат'" ) );
	}
}
