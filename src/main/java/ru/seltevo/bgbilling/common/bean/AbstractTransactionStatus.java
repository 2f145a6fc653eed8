package ru.seltevo.bgbilling.common.bean;

/**
 * Статус транзакции оплаты модуля приёма платежей; статусы модуля - перечисление с этим
 * интерфейсом.
 */
public interface AbstractTransactionStatus
{
	/**
	 * Код статуса, например в параметре запроса status.
	 */
	String getCode();
}
