package ru.seltevo.bgbilling.kernel.contract.function.server.bean;

/**
 * Способ оплаты, который модуль предлагает договору.
 */
public enum PaymentMethod
{
	/** Система быстрых платежей. */
	SBP,
	/** Банковская карта. */
	CARD
}
