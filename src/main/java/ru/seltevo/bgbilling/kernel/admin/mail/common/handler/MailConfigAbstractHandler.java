package ru.seltevo.bgbilling.kernel.admin.mail.common.handler;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.mail.common.bean.MailConfig;
import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailData;

/**
 * Обработчик письма: перед отправкой применяет к данным письма настройку письма. Подключается
 * по имени класса (MailConfig.handlerDefault / handlerCustom).
 */
public abstract class MailConfigAbstractHandler
{
    /**
     * Изменяет данные письма (тему, получателей, содержимое) по настройке.
     */
    public abstract void applyMailConfig( MailData mailData, MailConfig mailConfig )
        throws BGException;
}
