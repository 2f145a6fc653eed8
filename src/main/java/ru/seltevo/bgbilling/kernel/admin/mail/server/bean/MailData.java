package ru.seltevo.bgbilling.kernel.admin.mail.server.bean;

import jakarta.activation.DataHandler;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Данные письма компонента для {@link ru.seltevo.bgbilling.kernel.admin.mail.server.MailMsg}:
 * получатели, тема, текстовые части и вложения. Письмо определяют компонент (по пакету класса наследника),
 * модуль и ключ письма: по ним находится настройка письма (шаблон, обработчик). Наследник
 * добавляет данные, которые подставляются в шаблон; его сеттеры, как и сеттеры здесь,
 * возвращают сам объект (T).
 */
public abstract class MailData<T extends MailData<T>>
{
    private final int moduleId;

    private final String mailKey;

    private String recipients;

    private String subject;

    /**
     * Текстовые части письма по имени, в порядке добавления.
     */
    private final Map<String, String> textParts = new LinkedHashMap<>();

    /**
     * Вложения письма по имени, в порядке добавления.
     */
    private final Map<String, MimeBodyPart> parts = new LinkedHashMap<>();

    protected MailData( int moduleId, String mailKey )
    {
        this.moduleId = moduleId;
        this.mailKey = mailKey;
    }

    /**
     * Safe only while each subclass passes itself as T, as in MailBalanceSender extends
     * MailData<MailBalanceSender>.
     */
    @SuppressWarnings( "unchecked" )
    protected T self()
    {
        return (T)this;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public String getMailKey()
    {
        return mailKey;
    }

    /**
     * Адреса получателей через ";", "," или перевод строки.
     */
    public String getRecipients()
    {
        return recipients;
    }

    public T setRecipients( String recipients )
    {
        this.recipients = recipients;
        return self();
    }

    public String getSubject()
    {
        return subject;
    }

    public T setSubject( String subject )
    {
        this.subject = subject;
        return self();
    }

    /**
     * Добавляет текстовую часть письма; часть с тем же именем заменяется.
     */
    public T addTextPart( String name, String text )
    {
        // Because this is a LinkedHashMap, replacing a name keeps its original position. If "a"
        // and then "b" are added and "a" is replaced, the order stays a, b.
        textParts.put( name, text );
        return self();
    }

    /**
     * Добавляет часть письма с данными data, например вложение (disposition "attachment") с
     * именем файла fileName; часть с тем же именем заменяется.
     */
    public T addPart( String name, String disposition, String contentType, String fileName, byte[] data )
        throws BGException
    {
        try
        {
            // setFileName sets the file name the recipient sees, e.g. "report.pdf".
            MimeBodyPart part = new MimeBodyPart();
            // contentType is the MIME type of data, e.g. "application/pdf".
            part.setDataHandler( new DataHandler( new ByteArrayDataSource( data, contentType ) ) );
            part.setDisposition( disposition );
            part.setFileName( fileName );
            parts.put( name, part );
            return self();
        }
        catch( MessagingException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Содержимое письма из его текстовых частей (UTF-8) и затем остальных частей.
     */
    public Multipart getMultipart()
        throws BGException
    {
        // Each call builds a new multipart. With no parts added, it has no body parts.
        try
        {
            MimeMultipart multipart = new MimeMultipart();
            // Text parts always come before the other parts, whatever order the calls were made
            // in.
            for( Map.Entry<String, String> entry : textParts.entrySet() )
            {
                MimeBodyPart part = new MimeBodyPart();
                part.setText( entry.getValue(), "UTF-8" );
                multipart.addBodyPart( part );
            }
            for( MimeBodyPart part : parts.values() )
            {
                multipart.addBodyPart( part );
            }
            return multipart;
        }
        catch( MessagingException e )
        {
            throw new BGException( e );
        }
    }
}
