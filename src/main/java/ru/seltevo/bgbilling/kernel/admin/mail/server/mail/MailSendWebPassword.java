/*
 * Bean for the mail that sends personal-account login details. Its setters return the object for
 * chaining, and MAIL_KEY with module 0 selects its mail settings.
 */
package ru.seltevo.bgbilling.kernel.admin.mail.server.mail;

import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;

/**
 * Письмо ядра с данными входа в личный кабинет договора: адрес сервера, логин и пароль.
 */
public class MailSendWebPassword
    extends MailData<MailSendWebPassword>
{
    public static final String MAIL_KEY = "sendWebPassword";

    /**
     * The whole contract object: a template reaches its properties through a dotted path that
     * starts with contract, and a null contract turns such a placeholder into an empty string.
     */
    private Contract contract;

    private String serverUrl;

    private String login;

    private String password;

    public MailSendWebPassword()
    {
        super( 0, MAIL_KEY );
    }

    public Contract getContract()
    {
        return contract;
    }

    public MailSendWebPassword setContract( Contract contract )
    {
        this.contract = contract;
        return this;
    }

    public String getServerUrl()
    {
        return serverUrl;
    }

    public MailSendWebPassword setServerUrl( String serverUrl )
    {
        this.serverUrl = serverUrl;
        return this;
    }

    public String getLogin()
    {
        return login;
    }

    public MailSendWebPassword setLogin( String login )
    {
        this.login = login;
        return this;
    }

    public String getPassword()
    {
        return password;
    }

    public MailSendWebPassword setPassword( String password )
    {
        this.password = password;
        return this;
    }
}
