package ru.seltevo.bgbilling.kernel.base.phone.server.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;

/**
 * Географические коды (префиксы номеров) модуля телефонии.
 */
public class GeographicCodeManager
{
    /**
     * Префиксы из записи вида "7495, 7812000-7812499": через запятую коды и диапазоны кодов
     * одной длины. Диапазон раскрывается в префиксы: при compact - в наименьший набор покрывающих
     * его префиксов (7812000-7812499 даёт 78120..78124), иначе - в каждый код диапазона.
     */
    public static List<String> parsePrefixes( String prefixes, boolean compact )
        throws BGException
    {
        List<String> result = new ArrayList<>();
        for( String item : prefixes.split( "," ) )
        {
            item = item.trim();
            int index = item.indexOf( '-' );
            if( index < 0 )
            {
                if( !item.isEmpty() )
                {
                    result.add( item );
                }
                continue;
            }

            String from = item.substring( 0, index ).trim();
            String to = item.substring( index + 1 ).trim();
            int length = from.length();
            // Both ends must be digit strings of the same length with from not after to. At equal
            // length, string order matches numeric order. The 18-digit limit keeps both ends and
            // the sums below within a long.
            if( length == 0 || length > 18 || length != to.length() || !from.matches( "\\d+" ) || !to.matches( "\\d+" )
                || from.compareTo( to ) > 0 )
            {
                throw new BGMessageException( "Неверный диапазон кодов: " + item );
            }

            long code = Long.parseLong( from );
            long last = Long.parseLong( to );
            while( code <= last )
            {
                // отбрасываем хвостовые цифры, пока префикс не выходит за диапазон
                int cut = 0;
                long size = 1;
                // Example: 7812000-7812499. The block of 100 (7812000-7812099) fits, but the block
                // of 1000 would reach 7812999, so the prefix is 78120 and the step is 100. cut
                // stays below length, so at least one digit is kept.
                while( compact && cut < length - 1 && code % (size * 10) == 0 && code + size * 10 - 1 <= last )
                {
                    cut++;
                    size *= 10;
                }
                // Zero padding restores leading zeros lost by parseLong, e.g. "0123".
                result.add( String.format( "%0" + length + "d", code ).substring( 0, length - cut ) );
                // Steps past the whole block just covered by this prefix.
                code += size;
            }
        }
        return result;
    }
}
