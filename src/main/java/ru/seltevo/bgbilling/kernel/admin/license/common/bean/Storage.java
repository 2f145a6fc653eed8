package ru.seltevo.bgbilling.kernel.admin.license.common.bean;

/**
 * Где хранится лицензия.
 */
public enum Storage
{
    /**
     * Файл лицензии сервера.
     */
    FILE,
    /**
     * Загружена с сервера лицензий и сохранена в БД биллинга.
     */
    DATABASE,
    /**
     * Есть только на сервере лицензий.
     */
    SERVER
}
