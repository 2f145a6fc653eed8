package ru.seltevo.bgbilling.kernel.integration.server.bean;

import java.io.InputStream;

/**
 * Обработчик файла реестра, заданный в шаблоне загрузки (handler): готовит содержимое файла до
 * его разбора по шаблону, например перекодирует его или убирает лишние строки.
 */
public interface RegisterHandler
{
    /**
     * Содержимое файла для разбора по шаблону.
     */
    byte[] preload( InputStream file )
        throws Exception;
}
