package ru.seltevo.bgbilling.kernel.contract.label.server.service;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;
import ru.seltevo.bgbilling.kernel.contract.label.server.dao.ContractLabelDao;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService")
public class ContractLabelServiceImpl
	extends AbstractService
	implements ContractLabelService
{
	@Override
	public void syncLabelAndGroupContract( int contractId )
		throws BGException
	{
		tryCall( () -> new ContractLabelDao( getConnection() ).syncLabelAndGroupContract( contractId ) );
	}
}
