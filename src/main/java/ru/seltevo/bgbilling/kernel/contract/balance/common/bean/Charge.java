package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

/**
 * Расход по договору (строка таблицы contract_charge); расход с типом-возвратом - возврат.
 */
public class Charge
    extends AbstractBalanceBean<Charge>
{
}
