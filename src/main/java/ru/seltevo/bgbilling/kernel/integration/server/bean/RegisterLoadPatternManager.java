package ru.seltevo.bgbilling.kernel.integration.server.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Шаблоны загрузки реестров из параметров ядра register.load.pattern.&lt;key&gt;.* (ключ - без
 * точек); шаблон есть, если задано его название title. Параметры шаблона описаны в
 * {@link RegisterLoadPattern}.
 */
public class RegisterLoadPatternManager
{
    public static final String PREFIX = "register.load.pattern.";

    /**
     * Суффикс ключа шаблона в списке для клиента: файл передаётся в Base64.
     */
    private static final String ENC = ":enc";

    private final Setup setup;

    public RegisterLoadPatternManager( Setup setup )
    {
        this.setup = setup;
    }

    /**
     * Шаблоны реестров типа regtype в порядке ключей.
     */
    public List<RegisterLoadPattern> getLoadPatterns( int regtype )
        throws BGMessageException
    {
        Map<String, String> all = setup.sub( PREFIX );
        List<RegisterLoadPattern> result = new ArrayList<>();
        // TreeSet sorts keys as strings, so pattern "10" comes before "2".
        for( String key : new TreeSet<>( all.keySet() ) )
        {
            // Only a key with a single dot, such as "a.title", defines a pattern; "a.info.title"
            // is skipped.
            if( key.endsWith( ".title" ) && key.indexOf( '.' ) == key.length() - ".title".length() )
            {
                String patternKey = key.substring( 0, key.indexOf( '.' ) );
                // An incomplete pattern throws here and fails the whole list, not only its own
                // entry.
                RegisterLoadPattern pattern = new RegisterLoadPattern( patternKey, setup.sub( PREFIX + patternKey + "." ) );
                if( pattern.getRegisterType() == regtype )
                {
                    result.add( pattern );
                }
            }
        }
        return result;
    }

    /**
     * Шаблон реестров типа regtype с ключом key (ключ из списка, с суффиксом ":enc", или без него);
     * null, если такого нет.
     */
    public RegisterLoadPattern getLoadPatternByKey( String key, int regtype )
        throws BGMessageException
    {
        // Settings are reread on every call; a null key matches no pattern and gives null.
        String patternKey = key != null && key.endsWith( ENC ) ? key.substring( 0, key.length() - ENC.length() ) : key;
        for( RegisterLoadPattern pattern : getLoadPatterns( regtype ) )
        {
            if( pattern.getKey().equals( patternKey ) )
            {
                return pattern;
            }
        }
        return null;
    }
}
