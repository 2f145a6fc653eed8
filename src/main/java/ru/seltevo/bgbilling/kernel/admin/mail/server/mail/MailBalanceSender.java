/*
 * Adds the contract id and title to the text parts and attachments of MailData; the default
 * handler can put them into a template as ${contractId} and ${contractTitle}.
 */
package ru.seltevo.bgbilling.kernel.admin.mail.server.mail;

import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailData;

/**
 * Письмо ядра с отчётом о балансе договора во вложении.
 */
public class MailBalanceSender
    extends MailData<MailBalanceSender>
{
    public static final String MAIL_KEY = "balanceSender";

    private int contractId;

    private String contractTitle;

    public MailBalanceSender()
    {
        // Module id 0, the same as the other kernel mails in this package.
        super( 0, MAIL_KEY );
    }

    public int getContractId()
    {
        return contractId;
    }

    public MailBalanceSender setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public String getContractTitle()
    {
        return contractTitle;
    }

    public MailBalanceSender setContractTitle( String contractTitle )
    {
        this.contractTitle = contractTitle;
        return this;
    }
}
