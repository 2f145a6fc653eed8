package ru.seltevo.bgbilling.kernel.tariff.server.tree;

/**
 * Контекст тарификации, общий для запросов, которые проходят по деревьям тарифа. Узлы ядра из него
 * пока ничего не читают, поэтому данных в нём нет.
 */
public class TariffContext
{
}
