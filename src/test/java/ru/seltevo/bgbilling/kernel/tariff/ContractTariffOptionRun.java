package ru.seltevo.bgbilling.kernel.tariff;

import java.sql.Connection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionDao;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.TariffOptionDao;
import ru.seltevo.common.model.IdTitle;

/**
 * Run on the server by DynamicCodeService.run with the arguments: a contract, a tariff option group
 * and option ids. Prints the contract's options as the web API reads them (current and coming,
 * then the closed ones), then the option catalogue: by ids, by an empty id list, by group without
 * and with the unused ones, and those valid today.
 */
public class ContractTariffOptionRun
{
	/**
	 * args[0] is the contract, args[1] the option group, and args[2] onward the option ids. Fewer
	 * than two arguments throws.
	 */
	public static void main( String[] args )
		throws Exception
	{
		Connection con = ServerContext.get().getConnection();
		int contractId = Integer.parseInt( args[0] );
		ContractTariffOptionDao contractOptions = new ContractTariffOptionDao( con );
		print( contractOptions.list( contractId, new Date() ) );
		// TariffOptionTest expects only the closed TO-B from this second call.
		print( contractOptions.list( contractId, new Date(), true, true ) );

		TariffOptionDao options = new TariffOptionDao( con );
		// With exactly two arguments the id list is empty.
		List<Integer> ids = List.of( args ).subList( 2, args.length ).stream().map( Integer::valueOf ).toList();
		titles( options.list( ids ) );
		titles( options.list( List.of() ) );
		titles( options.list( args[1], false ) );
		titles( options.list( args[1], true ) );
		// Only the given ids are kept, so options from other tests don't reach the output.
		titles( options.list( new Date() ).stream().filter( o -> ids.contains( o.getId() ) ).toList() );
	}

	private static void print( List<ContractTariffOption> list )
	{
		// An option without a user title still gets its space, so a line can end in a space.
		System.out.println( list.stream().map( o -> o.getOptionTitle() + " " + o.getOptionId() + " " + o.getSum() + " " + o.getUserTitle() )
			.collect( Collectors.joining( "; " ) ) );
	}

	private static void titles( List<TariffOption> list )
	{
		System.out.println( list.stream().map( IdTitle::getTitle ).collect( Collectors.joining( ", " ) ) );
	}
}
