package seltevo.billing.server.admin.action.base;

/**
 * Базовый класс XML-действий администрирования.
 */
public abstract class ActionBase
	extends seltevo.billing.server.ActionBase
{
}
