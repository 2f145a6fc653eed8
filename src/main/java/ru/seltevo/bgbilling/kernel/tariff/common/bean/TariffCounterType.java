package ru.seltevo.bgbilling.kernel.tariff.common.bean;

/**
 * Чей счётчик ведёт узел дерева тарифа: договора или сущности модуля (аккаунта).
 */
public enum TariffCounterType
{
    CONTRACT,
    ACCOUNT
}
