package seltevo.billing.server.util;

/**
 * Базовый класс конфигурации модуля, которую строит и кэширует
 * {@link ru.seltevo.bgbilling.server.util.Setup#getConfig(int, Class)}. Наследник объявляет
 * конструктор (int moduleId, ParameterMap moduleSetup, Setup serverSetup).
 */
public abstract class Config
{
}
