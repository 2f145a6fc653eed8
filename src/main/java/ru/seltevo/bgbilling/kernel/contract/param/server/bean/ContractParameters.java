/*
 * Static helpers that are chained to show a contract's parameters. They turn a parameter group
 * into ordered parameter ids, the ids into parameter descriptions, and the descriptions into the
 * contract's values keyed by parameter id. Each helper opens its own DAO on the caller's
 * connection.
 */
package ru.seltevo.bgbilling.kernel.contract.param.server.bean;

import java.sql.Connection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.parameter.ContractParameterGroupAttrDao;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;
import ru.seltevo.common.model.Id;

/**
 * Параметры договора: параметры группы, их описания и значения договора.
 */
public class ContractParameters
{
	/**
	 * Коды параметров группы paramGroupId (0 - все параметры) по порядку.
	 */
	public static Set<Integer> getContractParameterIdsInGroup( int paramGroupId, Connection con )
		throws Exception
	{
		// A LinkedHashSet keeps the order in which the DAO lists the group's attributes and drops
		// repeated ids.
		return new ContractParameterGroupAttrDao( con ).list( paramGroupId ).stream().map( Id::getId )
			.collect( Collectors.toCollection( LinkedHashSet::new ) );
	}

	/**
	 * Описания параметров с кодами parameterIds по порядку.
	 */
	public static List<ContractParameterPref> getContractParameterPrefList( Set<Integer> parameterIds, Connection con )
		throws Exception
	{
		// All parameters are read in sort, id order and then filtered. The result therefore
		// follows the global parameter order, not the order of parameterIds. Ids with no
		// description drop out, and an empty set gives an empty list.
		return new ContractParameterPrefDao( con ).getContractParameterPrefList( ContractParameterPrefType.TYPE_UNKNOWN ).stream()
			.filter( pref -> parameterIds.contains( pref.getId() ) ).collect( Collectors.toList() );
	}

	/**
	 * Значения параметров договора contractId строками по кодам параметров; параметров без значения
	 * нет.
	 */
	public static Map<Integer, String> getContractParameterValue( List<ContractParameterPref> parameters, int contractId, Connection con )
		throws Exception
	{
		// try-with-resources closes the ContractDao once the values have been read.
		try( ContractDao contractDao = new ContractDao( con, 0 ) )
		{
			// The ids are collected into a Set, so repeated parameters are queried once.
			return contractDao.getContractParameterValuesForParameterIds( contractId,
				parameters.stream().map( ContractParameterPref::getId ).collect( Collectors.toSet() ) );
		}
	}
}
