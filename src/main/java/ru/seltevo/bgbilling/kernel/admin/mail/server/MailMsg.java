/*
 * Builds one JavaMail MimeMessage from setup values and sends it to each address in a delimited
 * recipient list, returning one status line per recipient. The constructor sets up session
 * properties, optional SMTP credentials, the sender and the sent date. The send methods then reuse
 * that same message, overwriting subject, content and recipients before each Transport.send. The
 * MailData overload first derives a component id from the data class's package and looks up a mail
 * config. It lets the built-in handler, and optionally a dynamically loaded one, adjust the data,
 * then delegates to the multipart sender. The constructor and every public method push a "mail"
 * logging context and pop it in finally.
 */
package ru.seltevo.bgbilling.kernel.admin.mail.server;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.bgbilling.kernel.admin.mail.common.bean.MailConfig;
import ru.seltevo.bgbilling.kernel.admin.mail.common.handler.MailConfigAbstractHandler;
import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailConfigCache;
import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailData;
import ru.seltevo.bgbilling.kernel.admin.mail.server.handler.MailConfigDefaultHandler;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.server.enums.KernelSetupKeys;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.logging.BGNestedContext;

/**
 * getLogger and logError come from BGLogger. All calls on one instance share and overwrite the
 * single msg field.
 */
public class MailMsg extends BGLogger
{
    /**
     * Charset from setup, used for the sender's display name, the subject and the deprecated
     * method's text body.
     */
    private String encoding;
    /**
     * Created once in the constructor and reused for every send, so the sender and sent date set
     * there stay on it for all later messages.
     */
    private MimeMessage msg;

    public MailMsg(Preferences setup) throws BGException
    {
        try
        {
            // Popped in finally, so the context stack stays balanced even when the missing-address
            // BGException is thrown.
            BGNestedContext.push("mail");

        	String fromAddress = setup.get(KernelSetupKeys.MAIL_FROM_EMAIL);
            String fromName = setup.get(KernelSetupKeys.MAIL_FROM_NAME);
            encoding = setup.get(KernelSetupKeys.MAIL_ENCODING);

            String user = setup.get(KernelSetupKeys.MAIL_SMTP_USER);
            String pswd = setup.get(KernelSetupKeys.MAIL_SMTP_PSWD);

            // The sender address is checked before any session is built; of the setup values read
            // so far, only it is required here.
            if (fromAddress == null)
            {
                getLogger().error("Not set parameter: "+ KernelSetupKeys.MAIL_FROM_EMAIL.getKey());
                throw new BGException("Not set parameter: "+ KernelSetupKeys.MAIL_FROM_EMAIL.getKey());
            }

            // The named keys are set first, then every entry from setup.sub("mail.properties.") is
            // put on top, so any entry sharing a key replaces the value set here.
            Properties props = new Properties();
            props.setProperty(KernelSetupKeys.MAIL_DEBUG.getKey(), setup.get(KernelSetupKeys.MAIL_DEBUG));
            props.setProperty(KernelSetupKeys.MAIL_SMTP_HOST.getKey(), setup.get(KernelSetupKeys.MAIL_SMTP_HOST));
            props.setProperty(KernelSetupKeys.MAIL_SMTP_PORT.getKey(), setup.get(KernelSetupKeys.MAIL_SMTP_PORT));
            props.setProperty(KernelSetupKeys.MAIL_SMTP_LOCALHOST.getKey(), setup.get(KernelSetupKeys.MAIL_SMTP_LOCALHOST));
            props.setProperty(KernelSetupKeys.MAIL_SMTP_STARTTLS_ENABLE.getKey(), setup.get(KernelSetupKeys.MAIL_SMTP_STARTTLS_ENABLE));
            for( Map.Entry<String, String> entry : setup.sub("mail.properties.").entrySet())
            {
            	props.put(entry.getKey(), entry.getValue());
            }

            // Authentication is turned on only when both user and password are non-blank;
            // otherwise the session gets a null authenticator and no auth property. The auth flag
            // takes the key's default value, and mail.smtp.submitter is the JavaMail SMTP property
            // for the AUTH parameter of MAIL FROM.
            Authenticator authenticator = null;
            if (Utils.notBlankString(user) && Utils.notBlankString(pswd))
            {
                authenticator = new Authenticator(user, pswd);
                props.setProperty(KernelSetupKeys.MAIL_SMTP_AUTH.getKey(), KernelSetupKeys.MAIL_SMTP_AUTH.getDefaultValue());
                props.setProperty("mail.smtp.submitter", authenticator.getPasswordAuthentication().getUserName());
            }

            Session session = Session.getInstance(props, authenticator);
            msg = new MimeMessage(session);

            // A failure setting the sender or date is only logged, so the object is still
            // constructed with whatever was set before the failure.
            try
            {
                msg.setFrom(new InternetAddress(fromAddress, fromName, encoding));
	            msg.setSentDate(new Date());
            }
            catch( Exception ex )
            {
                logError("error init MimeMessage", ex);
            }
        }
        finally
        {
            BGNestedContext.pop();
        }
    }

    /**
     * Отправка email.
     *
     * @deprecated
     */
    @Deprecated
    public void sendMessage(String recipients, String subject, String text) throws BGException
    {
        // Wraps the plain text as a single body part in the configured charset. The context is
        // popped before delegating, because the multipart overload pushes its own, and the
        // returned status text is discarded.
        BGNestedContext.push("mail");

        Multipart multipart = new MimeMultipart();
        try
        {
            MimeBodyPart mimeBodyPart = new MimeBodyPart();
            mimeBodyPart.setText(text, encoding);
            multipart.addBodyPart(mimeBodyPart);
        }
        catch( MessagingException e )
        {
            throw new BGException("error send message", e);
        }
        finally
        {
            BGNestedContext.pop();
        }

        sendMessage(recipients, subject, multipart);
    }

    public String sendMessage(MailData mailData) throws BGException
    {
        try
        {
            BGNestedContext.push("mail");

            // Stays null when no package prefix below matches; the config lookup then receives a
            // null component id.
            String componentId = null;

            String mailDataClassName = mailData.getClass().getName();

            // The component id comes from the package of the MailData class: the module name, or
            // the plugin package, before ".server.mail". An unmatched package leaves the id null.
            if( mailDataClassName.startsWith("ru.seltevo.bgbilling.kernel.admin.mail.server.mail") )
            {
                componentId = "kernel";
            }
            else if( mailDataClassName.startsWith("ru.seltevo.bgbilling.modules.") )
            {
                // Example: "ru.seltevo.bgbilling.modules.inet.server.mail.X" gives "inet". A
                // module class outside a ".server.mail." package fails the regex, and replaceAll
                // then leaves the whole class name as the id.
                componentId = mailDataClassName.replaceAll("^ru\\.seltevo\\.bgbilling\\.modules\\.([^.]+)\\.server\\.mail\\..*$","$1");
            }
            else if( mailDataClassName.startsWith("ru.seltevo.bgbilling.plugins.") )
            {
                // Here the id keeps the full plugin package:
                // "ru.seltevo.bgbilling.plugins.foo.server.mail.X" gives
                // "ru.seltevo.bgbilling.plugins.foo".
                componentId = mailDataClassName.replaceAll("^(ru\\.seltevo\\.bgbilling\\.plugins\\.[^.]+)\\.server\\.mail\\..*$","$1");
            }
            else if( mailDataClassName.startsWith("ru.seltevo.bgbilling.kernel.admin.mail.server.bean") )
            {
                componentId = "none";
            }

            // The lookup is keyed by component id, module id and mail key. A null result skips
            // every handler, and the data is sent as built.
            MailConfig mailConfig = new MailConfigCache().getMailConfig(componentId,
                    mailData.getModuleId(), mailData.getMailKey());

            if( mailConfig != null )
            {
                // The "default" component and key hold the shared defaults. Their custom pattern
                // and handler become this config's defaults before any handler runs, so DEFAULT
                // mode below resolves to the default config's custom handler.
                MailConfig defaultMailConfig = new MailConfigCache().getMailConfig("default",
                        mailData.getModuleId(), "default");

                if( defaultMailConfig != null )
                {
                    mailConfig.setPatternDefault(defaultMailConfig.getPatternCustom());
                    mailConfig.setHandlerDefault(defaultMailConfig.getHandlerCustom());
                }

                // The built-in handler always runs first, so a dynamic handler sees the mailData
                // already changed by it.
                MailConfigDefaultHandler mailConfigDefaultHandler = new MailConfigDefaultHandler();
                mailConfigDefaultHandler.applyMailConfig(mailData, mailConfig);

                String handlerClassName = null;
                // DEFAULT mode uses handlerDefault and CUSTOM mode uses handlerCustom, each only
                // when non-blank. Any other mode, or a blank name, runs no dynamic handler.
                if( mailConfig.getHandlerMode() == MailConfig.HandlerMode.DEFAULT )
                {
                    if( Utils.notBlankString(mailConfig.getHandlerDefault()) )
                    {
                        handlerClassName = mailConfig.getHandlerDefault();
                    }
                }
                else if( mailConfig.getHandlerMode() == MailConfig.HandlerMode.CUSTOM
                        && Utils.notBlankString(mailConfig.getHandlerCustom()) )
                {
                    handlerClassName = mailConfig.getHandlerCustom();
                }

                // The dynamic handler receives the resolved mailConfig.
                if( handlerClassName != null )
                {
                    // A new handler instance is created by class name on every send.
                    DynamicClassManager.getInstance().newInstance(MailConfigAbstractHandler.class,
                            handlerClassName).applyMailConfig(mailData, mailConfig);
                }
            }

            // Sends the recipients, subject and multipart as left by the handlers.
            return sendMessage(mailData.getRecipients(), mailData.getSubject(), mailData.getMultipart());
        }
        finally
        {
            BGNestedContext.pop();
        }
    }

    public String sendMessage(String recipients, String subject, Multipart multipart) throws BGException
    {
        try
        {
            BGNestedContext.push("mail");

            if (msg == null)
            {
                getLogger().error("mail not configured! (set config parameters mail.from.email, ...)");

                throw new BGException("msg == null");
            }

            // Defaults to true and controls only the info line after a successful send; failures
            // are logged either way.
            boolean logSendEmail = Setup.getSetup().getBoolean("mail.send.log", true);

            List<String> sendResult = new ArrayList<String>();

            StringTokenizer st = new StringTokenizer(recipients, ";,\n\r");

            while (st.hasMoreTokens())
            {
                String mail = st.nextToken().trim();

                try
                {
                    getLogger().debug("Message send to {}...", mail);

                    InternetAddress[] addresses = null;

                    try
                    {
                        addresses = InternetAddress.parse(mail);
                    }
                    catch( Exception e )
                    {
                        // A parse failure records an error line for this token and moves on to the
                        // next token without sending.
                        getLogger().error("Error parse address - {} [{}]", mail, e.getLocalizedMessage());

                        sendResult.add("Отправка на \"" + mail + "\" => ОШИБКА [" + e.getLocalizedMessage() + "]");

                        continue;
                    }

                    if (addresses != null && addresses.length > 0)
                    {
                        // Subject, content and recipients are overwritten on the shared msg for
                        // every token; the same multipart object is set each time.
                        msg.setSubject(subject, encoding);
                        msg.setContent(multipart);

                        // Recipient display names are re-encoded as utf-8, independent of the
                        // configured encoding used for the subject.
                        encodingPersonal(addresses);
                        msg.setRecipients(Message.RecipientType.TO, addresses);

                        // Uses the session and authenticator bound to msg in the constructor. Any
                        // exception here, including one from encodingPersonal, is caught below and
                        // recorded for this recipient only.
                        Transport.send(msg);

                        sendResult.add("Отправка на \"" + mail + "\" => ОТПРАВЛЕНО");

                        if (logSendEmail)
                        {
                            getLogger().info("Recipient: {}; Subject: {}; BodyPartCount: {}", mail, subject, multipart.getCount());
                        }
                    }
                }
                catch( Exception ex )
                {
                    logError("Error send message to " + mail, ex);

                    sendResult.add("Отправка на \"" + mail + "\" => ОШИБКА [" + ex.getLocalizedMessage() + "]");
                }
            }

            return Utils.toString(sendResult, "\n");
        }
        finally
        {
            BGNestedContext.pop();
        }
    }

    /**
     * The nested name shadows jakarta.mail.Authenticator, hence the fully qualified superclass. It
     * returns the same fixed credentials on every request.
     */
    private static class Authenticator extends jakarta.mail.Authenticator
    {
        private PasswordAuthentication authentication;

        public Authenticator(String user, String password)
        {
            authentication = new PasswordAuthentication(user, password);
        }

        protected PasswordAuthentication getPasswordAuthentication()
        {
            return authentication;
        }
    }

    private void encodingPersonal(InternetAddress[] addresses)
    {
        if (addresses != null)
        {
            for (InternetAddress address : addresses)
            {
                try
                {
                    // BGRuntimeException must be unchecked, because this method declares no
                    // checked exceptions, so the catch(Exception) in sendMessage records it as a
                    // failure for that recipient.
                    address.setPersonal(address.getPersonal(), "utf-8");
                }
                catch (UnsupportedEncodingException uee)
                {
                    throw new BGRuntimeException("error encoding personal", uee);
                }
            }
        }
    }
}
