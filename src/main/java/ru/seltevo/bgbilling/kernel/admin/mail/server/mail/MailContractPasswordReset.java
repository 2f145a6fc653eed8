/*
 * Fluent bean for the password-reset mail. MAIL_KEY together with module 0 selects its settings in
 * the mail config cache, and each getter here is what a ${...} placeholder in the template
 * resolves to.
 */
package ru.seltevo.bgbilling.kernel.admin.mail.server.mail;

import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailData;

/**
 * Письмо ядра для восстановления пароля договора: одноразовый пароль, срок его действия в
 * минутах, ссылка для смены пароля и текст письма.
 */
public class MailContractPasswordReset
    extends MailData<MailContractPasswordReset>
{
    /**
     * Part of the settings lookup key, so changing it detaches the mail from any settings stored
     * under the old key.
     */
    public static final String MAIL_KEY = "contractPasswordReset";

    private int contractId;

    private String password;

    /**
     * A long count of minutes; a template shows it as bare digits, such as 30, with no unit added.
     */
    private long passwordExpireMinute;

    private String emailLink;

    private String emailText;

    public MailContractPasswordReset()
    {
        // Module id 0, like the other kernel mails in this package.
        super( 0, MAIL_KEY );
    }

    public int getContractId()
    {
        return contractId;
    }

    public MailContractPasswordReset setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public String getPassword()
    {
        return password;
    }

    public MailContractPasswordReset setPassword( String password )
    {
        this.password = password;
        return this;
    }

    public long getPasswordExpireMinute()
    {
        return passwordExpireMinute;
    }

    public MailContractPasswordReset setPasswordExpireMinute( long passwordExpireMinute )
    {
        this.passwordExpireMinute = passwordExpireMinute;
        return this;
    }

    public String getEmailLink()
    {
        return emailLink;
    }

    public MailContractPasswordReset setEmailLink( String emailLink )
    {
        this.emailLink = emailLink;
        return this;
    }

    public String getEmailText()
    {
        return emailText;
    }

    public MailContractPasswordReset setEmailText( String emailText )
    {
        this.emailText = emailText;
        return this;
    }
}
