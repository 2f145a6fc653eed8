package ru.seltevo.bgbilling.kernel.admin.mail.server.handler;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.mail.common.bean.MailConfig;
import ru.seltevo.bgbilling.kernel.admin.mail.common.handler.MailConfigAbstractHandler;
import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailData;

/**
 * Обработчик письма по умолчанию: если в настройке задан шаблон (свой, иначе общий), текст
 * письма (часть "text") заменяется шаблоном, в котором ${имя} - значение свойства данных письма
 * (getИмя(), isИмя()), а ${a.b} - свойство b свойства a. Неизвестное свойство остаётся как есть,
 * пустое значение даёт пустую строку.
 */
public class MailConfigDefaultHandler
    extends MailConfigAbstractHandler
{
    /**
     * Имя текстовой части, которую заменяет шаблон.
     */
    public static final String TEXT_PART = "text";

    /**
     * A name is letters, digits, "_" and ".", e.g. ${contractId} or ${contract.id}.
     */
    private static final Pattern VARIABLE = Pattern.compile( "\\$\\{([A-Za-z0-9_.]+)\\}" );

    @Override
    @SuppressWarnings( "rawtypes" )
    public void applyMailConfig( MailData mailData, MailConfig mailConfig )
        throws BGException
    {
        if( mailConfig == null )
        {
            return;
        }
        String pattern = mailConfig.getPatternCustom();
        // A blank custom pattern, such as "   ", falls back to the default pattern.
        if( pattern == null || pattern.isBlank() )
        {
            pattern = mailConfig.getPatternDefault();
        }
        if( pattern == null || pattern.isBlank() )
        {
            // Without a pattern, the mail keeps the text it already has.
            return;
        }

        Matcher matcher = VARIABLE.matcher( pattern );
        StringBuilder text = new StringBuilder();
        while( matcher.find() )
        {
            String value = getValue( mailData, matcher.group( 1 ) );
            // quoteReplacement keeps "$" and "\" in values literal. An unknown property puts back
            // its own ${...} text.
            matcher.appendReplacement( text, Matcher.quoteReplacement( value != null ? value : matcher.group() ) );
        }
        matcher.appendTail( text );
        // This replaces an existing "text" part in its place, or appends one after the other text
        // parts.
        mailData.addTextPart( TEXT_PART, text.toString() );
    }

    /**
     * Значение свойства по пути "a.b"; null - свойства нет, пустая строка - значение null.
     */
    private static String getValue( Object object, String path )
    {
        Object value = object;
        // ${a.b} calls getA() (or isA()) and then getB() on its result. With contractId 42,
        // ${contractId} gives "42".
        for( String name : path.split( "\\." ) )
        {
            if( value == null )
            {
                // A null partway along the path gives "", not the ${...} text.
                return "";
            }
            Method getter = getGetter( value.getClass(), name );
            if( getter == null )
            {
                return null;
            }
            try
            {
                value = getter.invoke( value );
            }
            catch( ReflectiveOperationException e )
            {
                // A getter that throws is treated like a missing property.
                return null;
            }
        }
        return value != null ? String.valueOf( value ) : "";
    }

    private static Method getGetter( Class<?> clazz, String name )
    {
        // "contractId" becomes "ContractId", so getContractId is tried before isContractId. Only
        // public methods, including inherited ones, are found.
        String suffix = Character.toUpperCase( name.charAt( 0 ) ) + name.substring( 1 );
        for( String prefix : new String[] { "get", "is" } )
        {
            try
            {
                return clazz.getMethod( prefix + suffix );
            }
            catch( NoSuchMethodException e )
            {
                // следующий префикс
            }
        }
        return null;
    }
}
