package ru.seltevo.bgbilling.kernel.contract.function.server.bean;

/**
 * Способ проведения оплаты модулем.
 */
public enum PaymentMode
{
	/** Переход на страницу платёжной системы. */
	REDIRECT
}
