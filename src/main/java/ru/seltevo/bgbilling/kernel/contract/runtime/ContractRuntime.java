package ru.seltevo.bgbilling.kernel.contract.runtime;

/**
 * Данные договора, которые держит в памяти сервер для модулей (блокировка и разблокировка услуг
 * по балансу).
 */
public class ContractRuntime
{
}
