package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Данные мастера тарифа договора: запись для редактирования и списки тарифных планов и тарифных
 * групп, из которых её можно выбрать.
 */
public class ContractTariffMasterData
{
	/**
	 * Null until set.
	 */
	private ContractTariff contractTariff;
	/**
	 * The ids in these lists are the values that setTariffPlanId and setTariffGroupId of
	 * contractTariff take.
	 */
	private List<IdTitle> tariffs;
	private List<IdTitle> tariffGroups;

	public ContractTariff getContractTariff()
	{
		return contractTariff;
	}

	public ContractTariffMasterData setContractTariff( ContractTariff contractTariff )
	{
		this.contractTariff = contractTariff;
		return this;
	}

	public List<IdTitle> getTariffs()
	{
		return tariffs;
	}

	public ContractTariffMasterData setTariffs( List<IdTitle> tariffs )
	{
		this.tariffs = tariffs;
		return this;
	}

	public List<IdTitle> getTariffGroups()
	{
		return tariffGroups;
	}

	public ContractTariffMasterData setTariffGroups( List<IdTitle> tariffGroups )
	{
		this.tariffGroups = tariffGroups;
		return this;
	}
}
