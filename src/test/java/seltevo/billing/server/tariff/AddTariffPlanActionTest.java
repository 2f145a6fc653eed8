/*
 * Calls AddTariffPlan with a positive and a negative used value, then checks each reply and the
 * stored plan.
 */
package seltevo.billing.server.tariff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static seltevo.billing.server.ActionServletTest.ok;
import static seltevo.billing.server.ActionServletTest.values;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.bgbilling.test.TestServer;

/**
 * The action AddTariffPlan: a new plan with the default title, used when "used" is above 0.
 */
public class AddTariffPlanActionTest
{
	@Test
	public void addPlans()
		throws Exception
	{
		Element used = ok( "tariff", "AddTariffPlan", "used", "1" );
		// A negative used value is not above zero, so this plan is created with used 0.
		Element unused = ok( "tariff", "AddTariffPlan", "used", "-1" );
		assertEquals( List.of( "New tariff plan" ), values( used, "tariffPlan", "title" ) );
		assertEquals( List.of( "1" ), values( used, "tariffPlan", "used" ) );
		assertEquals( List.of( "0" ), values( unused, "tariffPlan", "used" ) );

		String id = values( used, "tariffPlan", "id" ).get( 0 );
		// Each call creates its own plan, so the two ids differ.
		assertNotEquals( id, values( unused, "tariffPlan", "id" ).get( 0 ) );
		// Reading the plan back through TariffService shows that the stored title and used flag
		// match the reply.
		TariffPlan plan = TestServer.admin( TariffService.class ).tariffPlanGet( Integer.parseInt( id ) );
		assertEquals( List.of( "New tariff plan", "true" ), List.of( plan.getTitle(), String.valueOf( plan.isUsed() ) ) );
	}
}
