package ru.seltevo.bgbilling.common.bean;

/**
 * База транзакции оплаты, которую регистрирует модуль приёма платежей (например, заказ
 * автоплатежа у платёжной системы).
 */
public abstract class BGAbstractTransaction
{
}
