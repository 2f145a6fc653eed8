package ru.seltevo.bgbilling.server;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;

/**
 * Базовый класс компонента с web-меню и журналом.
 */
public abstract class WebMenuBase
    extends BGLogger
    implements WebMenu
{
}
