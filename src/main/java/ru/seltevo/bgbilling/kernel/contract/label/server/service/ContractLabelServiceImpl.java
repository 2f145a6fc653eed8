/*
 * Web service for contract labels. Each method creates a new ContractLabelDao on the service's
 * connection and returns or runs a single DAO call. Value-returning calls go through tryReturn and
 * void calls through tryCall, both inherited from AbstractService.
 */
package ru.seltevo.bgbilling.kernel.contract.label.server.service;

import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelItem;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelType;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;
import ru.seltevo.bgbilling.kernel.contract.label.server.dao.ContractLabelDao;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService")
public class ContractLabelServiceImpl
	extends AbstractService
	implements ContractLabelService
{
	@Override
	public List<Integer> getContractLabelIds( int contractId )
		throws BGException
	{
		return tryReturn( () -> new ContractLabelDao( getConnection() ).getContractLabelIds( contractId ) );
	}

	@Override
	public ContractLabelItem getContractLabelTree()
		throws BGException
	{
		// The root item is built here and is not read from the DAO: it has an empty title and
		// LABEL type and only holds the DAO's item list as its children, so callers get a single
		// tree even when there are several top-level labels.
		return tryReturn( () -> new ContractLabelItem().setTitle( "" ).setContractLabelType( ContractLabelType.LABEL )
			.setChildren( new ContractLabelDao( getConnection() ).getContractLabelItemList( true ) ) );
	}

	@Override
	public void syncLabelAndGroupContract( int contractId )
		throws BGException
	{
		// Nothing is returned, so the only sign of failure is the declared BGException.
		tryCall( () -> new ContractLabelDao( getConnection() ).syncLabelAndGroupContract( contractId ) );
	}
}
