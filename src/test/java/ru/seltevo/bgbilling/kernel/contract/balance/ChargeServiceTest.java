/*
 * Tests charge types and charges. chargeType and charge are helpers shared with other tests; each
 * creates a new record by passing id -1 to its update call and returns the new id. typeTrees
 * builds a group with a child and a payback type, then checks the type trees, the payment tree and
 * the deletion rules. chargesAndPaybacks creates, edits, lists and deletes charges and paybacks,
 * and checks the refusals on update.
 */
package ru.seltevo.bgbilling.kernel.contract.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest.fault;
import static ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest.LAST_MONTH;
import static ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest.TODAY;
import static ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest.child;
import static ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest.contract;
import static ru.seltevo.bgbilling.kernel.contract.status.ContractStatusServiceTest.date;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentTypeItem;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ChargeService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentAndChargeService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentService;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Period;

public class ChargeServiceTest
{
	public static int chargeType( ChargeService service, String title, int type, boolean payback )
		throws Exception
	{
		ChargeType chargeType = new ChargeType();
		// Id -1 makes chargeTypeUpdate create a type and return its id; type 1 gives a group that
		// other types can be moved under, 0 a plain type.
		chargeType.setId( -1 );
		chargeType.setTitle( title );
		chargeType.setType( type );
		chargeType.setEditable( true );
		chargeType.setPayback( payback );
		return service.chargeTypeUpdate( chargeType );
	}

	static int charge( ChargeService service, int contractId, int typeId, LocalDate date, String sum )
		throws Exception
	{
		// Same -1 convention for charges; the LocalDate goes through the shared date helper.
		return service.chargeUpdate( new Charge().setId( -1 ).setContractId( contractId ).setTypeId( typeId ).setDate( date( date ) )
			.setSum( new BigDecimal( sum ) ) );
	}

	@Test
	public void typeTrees()
		throws Exception
	{
		ChargeService service = TestServer.admin( ChargeService.class );
		int group = chargeType( service, "CT-group", 1, false );
		int fee = chargeType( service, "CT-fee", 0, false );
		int refund = chargeType( service, "CT-refund", 0, true );
		// Moves fee under group, so the tree below shows it as the group's only child.
		service.chargeTypeMove( group, List.of( fee ) );

		assertEquals( List.of( fee ), child( service.chargeTypeTree( -1, false, false ), group ).getChildren().stream().map( IdTitle::getId ).toList() );
		// With the second flag true the tree includes the payback type and leaves out the group.
		assertTrue( child( service.chargeTypeTree( -1, true, false ), refund ) != null );
		assertNull( child( service.chargeTypeTree( -1, true, false ), group ) );
		// Listing with the payback flag true returns only payback types.
		assertTrue( service.chargeTypeList( null, 0, true ).stream().allMatch( ChargeType::isPayback ) );
		assertTrue( service.chargeTypeGet( refund ).isPayback() );

		PaymentAndChargeService trees = TestServer.admin( PaymentAndChargeService.class );
		assertTrue( child( trees.getChargeTree( -1 ), group ) != null );
		// Payment types follow the same pattern: the group is made with last argument 0, and the
		// child passes the group's id, which places it under the group.
		int paymentGroup = PaymentServiceTest.paymentType( TestServer.admin( PaymentService.class ), "CT-payments", 1, 0 );
		PaymentServiceTest.paymentType( TestServer.admin( PaymentService.class ), "CT-payment", 0, paymentGroup );
		PaymentTypeItem paymentTree = trees.getPaymentTree( -1 );
		assertEquals( "CT-payment", child( paymentTree, paymentGroup ).getChildren().get( 0 ).getTitle() );

		charge( service, contract( "CT-used" ), fee, TODAY, "1" );
		// A type that a charge uses cannot be deleted; an unused one can, and the call returns 1.
		assertEquals( "Удаление запрещенно! Данный тип используется.", fault( () -> service.chargeTypeDelete( fee ) ) );
		assertEquals( 1, service.chargeTypeDelete( refund ) );
	}

	@Test
	public void chargesAndPaybacks()
		throws Exception
	{
		ChargeService service = TestServer.admin( ChargeService.class );
		int fee = chargeType( service, "C-fee", 0, false );
		int refund = chargeType( service, "C-refund", 0, true );
		int contractId = contract( "C-charges" );
		int first = charge( service, contractId, fee, LAST_MONTH, "40" );
		int second = charge( service, contractId, fee, TODAY, "25" );
		int payback = charge( service, contractId, refund, TODAY, "5" );

		// Editing keeps the id, so second now counts 35 instead of 25.
		service.chargeUpdate( service.chargeGet( second ).setSum( new BigDecimal( "35" ) ).setComment( "edited" ) );
		Period all = new Period();
		// Paybacks stay out of chargeList: 40 + 35 = 75, without the payback of 5.
		assertEquals( List.of( first, second ), service.chargeList( contractId, 0, all, 1 ).getList().stream().map( Charge::getId ).toList() );
		assertEquals( 0, new BigDecimal( "75" ).compareTo( service.chargeList( contractId, 0, all, 1 ).getSum() ) );
		// A one-day period together with a type filter keeps only today's fee charge.
		assertEquals( List.of( second ), service.chargeList( contractId, fee, new Period( date( TODAY ), date( TODAY ) ), 1 ).getList().stream().map( Charge::getId ).toList() );
		assertEquals( List.of( payback ), service.paybackList( contractId, 0, all, 1 ).getList().stream().map( Charge::getId ).toList() );
		assertEquals( "edited", service.chargeGet( second ).getComment() );

		// Deletion returns the number of rows removed: 1, then 0 once the charge is gone; the
		// two-argument form also takes the contract id.
		assertEquals( 1, service.chargeDelete( first ) );
		assertEquals( 1, service.chargeDelete( contractId, payback ) );
		assertEquals( 0, service.chargeDelete( first ) );
		assertEquals( List.of( second ), service.chargeList( contractId, 0, all, 1 ).getList().stream().map( Charge::getId ).toList() );

		int other = contract( "C-other" );
		// Moving a charge to another contract is refused, as are future dates and dates when the
		// contract was not active, such as a year ago.
		assertEquals( "Изменение договора запрещенно", fault( () -> service.chargeUpdate( service.chargeGet( second ).setContractId( other ) ) ) );
		assertEquals( "Запрещены расходы/возвраты с датой позднее текущей", fault( () -> charge( service, contractId, fee, TODAY.plusDays( 1 ), "1" ) ) );
		assertEquals( "Договор не активен в текущий момент", fault( () -> charge( service, contractId, fee, TODAY.minusYears( 1 ), "1" ) ) );
	}
}
