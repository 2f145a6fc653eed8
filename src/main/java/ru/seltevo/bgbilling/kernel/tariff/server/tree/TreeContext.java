package ru.seltevo.bgbilling.kernel.tariff.server.tree;

/**
 * Контекст одного прохода запроса по дереву тарифа. Узлы ядра из него пока ничего не читают,
 * поэтому данных в нём нет.
 */
public class TreeContext
{
}
