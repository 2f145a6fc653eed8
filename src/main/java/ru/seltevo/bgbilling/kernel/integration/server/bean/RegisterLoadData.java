package ru.seltevo.bgbilling.kernel.integration.server.bean;

import java.util.Date;

/**
 * Данные загрузки реестра: дата и название реестра, содержимое файла.
 */
public class RegisterLoadData
{
    public Date date;

    public String title;

    /**
     * The raw bytes; loadRegister decodes them with the pattern's encoding.
     */
    public byte[] file;
}
