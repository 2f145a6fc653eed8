package seltevo.billing.server.util;

/**
 * Месяцы, которые надо пересчитать после переноса данных между договорами; модуль получает его в
 * {@link seltevo.billing.server.call.bean.LoginManager#recalcAfterMove}.
 */
public class MonthForRecalc
{
}
