package ru.seltevo.bgbilling.modules.card.server.bean;

/**
 * Константы модуля карт оплаты.
 */
public class Constants
{
	/** Карты экземпляра модуля (с суффиксом "_код модуля"). */
	public static final String TABLE_CARD = "card";
}
