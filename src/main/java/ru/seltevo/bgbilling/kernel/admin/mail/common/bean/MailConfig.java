package ru.seltevo.bgbilling.kernel.admin.mail.common.bean;

/**
 * Настройка письма компонента: шаблон и обработчик письма, заданные пользователем (custom), и
 * значения по умолчанию (default), которые берутся из общей настройки.
 */
public class MailConfig
{
    /**
     * Какой обработчик применяется к письму.
     */
    public enum HandlerMode
    {
        /**
         * Обработчик по умолчанию (handlerDefault).
         */
        DEFAULT,
        /**
         * Обработчик, заданный в настройке (handlerCustom).
         */
        CUSTOM
    }

    /**
     * Not read from mail_config by MailConfigCache; it is filled separately from the common
     * setting.
     */
    private String patternDefault;

    /**
     * Pattern from the mail_config row; MailConfigDefaultHandler uses it when it is not blank.
     */
    private String patternCustom;

    /**
     * null when the stored mode names no constant (see MailConfigCache.getHandlerMode).
     */
    private HandlerMode handlerMode;

    /**
     * Имя класса обработчика по умолчанию.
     */
    private String handlerDefault;

    /**
     * Имя класса обработчика, заданного в настройке.
     */
    private String handlerCustom;

    public String getPatternDefault()
    {
        return patternDefault;
    }

    public void setPatternDefault( String patternDefault )
    {
        this.patternDefault = patternDefault;
    }

    public String getPatternCustom()
    {
        return patternCustom;
    }

    public void setPatternCustom( String patternCustom )
    {
        this.patternCustom = patternCustom;
    }

    public HandlerMode getHandlerMode()
    {
        return handlerMode;
    }

    public void setHandlerMode( HandlerMode handlerMode )
    {
        this.handlerMode = handlerMode;
    }

    public String getHandlerDefault()
    {
        return handlerDefault;
    }

    public void setHandlerDefault( String handlerDefault )
    {
        this.handlerDefault = handlerDefault;
    }

    public String getHandlerCustom()
    {
        return handlerCustom;
    }

    public void setHandlerCustom( String handlerCustom )
    {
        this.handlerCustom = handlerCustom;
    }
}
