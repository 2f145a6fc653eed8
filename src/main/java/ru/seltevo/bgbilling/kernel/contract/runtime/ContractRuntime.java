package ru.seltevo.bgbilling.kernel.contract.runtime;

/**
 * Договор в блокировке и разблокировке услуг модулей по балансу (параметр методов lockService и
 * unlockService {@link seltevo.billing.server.ApplicationModule}). Модули из него пока ничего не
 * читают, поэтому данных в нём нет.
 */
public class ContractRuntime
{
}
