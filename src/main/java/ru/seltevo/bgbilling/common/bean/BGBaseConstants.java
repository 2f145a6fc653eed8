package ru.seltevo.bgbilling.common.bean;

/**
 * Общие константы биллинга; серверные добавляет {@link ru.seltevo.bgbilling.server.bean.Constants}.
 */
public class BGBaseConstants
{
}
