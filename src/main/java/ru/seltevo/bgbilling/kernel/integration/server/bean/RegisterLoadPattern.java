/*
 * Turns a delimited text file into a saved payment or expense register. The constructor reads one
 * pattern's settings from a map, fills in defaults and rejects a pattern that lacks contract and
 * sum columns or an item type. loadRegister decodes the file, checks each data line against the
 * contracts, collects accepted lines as register items and counts rejected ones. It then writes
 * the register, followed by its items, on the given connection. Column numbers are 1-based and are
 * resolved by column().
 */
package ru.seltevo.bgbilling.kernel.integration.server.bean;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.integration.common.bean.Register;
import ru.seltevo.bgbilling.kernel.integration.common.bean.RegisterItem;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Шаблон загрузки реестра из текстового файла с колонками через разделитель: в каждой строке -
 * номер договора, сумма и, по настройке, дата, комментарий и дополнительные параметры платежа.
 * Настройки шаблона - параметры ядра {@link RegisterLoadPatternManager#PREFIX}&lt;key&gt;. (колонки
 * считаются с 1, 0 - колонки нет):
 * <pre>
 * title - название шаблона;
 * registerType - 0 (платежи, по умолчанию) или 1 (расходы);
 * itemType - код типа платежа или расхода строк;
 * handler - класс {@link RegisterHandler} (необязательно);
 * encoding - кодировка файла (UTF-8); delimiter - разделитель колонок (;); skip - строк заголовка (0);
 * contract - колонка номера договора; sum - колонка суммы;
 * date - колонка даты (0 - дата реестра); dateFormat - формат даты (dd.MM.yyyy);
 * comment - колонка комментария; info.&lt;ключ&gt; - колонка дополнительного параметра платежа.
 * </pre>
 */
public class RegisterLoadPattern
{
    private final String key;
    private final String title;
    private final int registerType;
    private final int itemType;
    private final String handlerClassName;
    private final String encoding;
    private final String delimiter;
    private final int skip;
    private final int contractColumn;
    private final int sumColumn;
    private final int dateColumn;
    private final String dateFormat;
    private final int commentColumn;
    /**
     * Setting values found under info.; for each line, a value is parsed as a column number, and
     * the text in that column is stored under its key in the item's extra parameters.
     */
    private final Map<String, String> infoColumns;

    public RegisterLoadPattern( String key, Map<String, String> setup )
        throws BGMessageException
    {
        this.key = key;
        this.title = setup.get( "title" );
        this.registerType = Utils.parseInt( setup.get( "registerType" ), 0 );
        this.itemType = Utils.parseInt( setup.get( "itemType" ), 0 );
        // A blank handler setting becomes null. The class name is only stored here and exposed
        // through its getter, and loadRegister reads data.file as given.
        this.handlerClassName = Utils.isBlankString( setup.get( "handler" ) ) ? null : setup.get( "handler" ).trim();
        this.encoding = Utils.maskBlank( setup.get( "encoding" ), "UTF-8" );
        this.delimiter = Utils.maskBlank( setup.get( "delimiter" ), ";" );
        this.skip = Utils.parseInt( setup.get( "skip" ), 0 );
        this.contractColumn = Utils.parseInt( setup.get( "contract" ), 0 );
        this.sumColumn = Utils.parseInt( setup.get( "sum" ), 0 );
        this.dateColumn = Utils.parseInt( setup.get( "date" ), 0 );
        this.dateFormat = Utils.maskBlank( setup.get( "dateFormat" ), "dd.MM.yyyy" );
        this.commentColumn = Utils.parseInt( setup.get( "comment" ), 0 );
        this.infoColumns = new Preferences( setup ).sub( "info." );

        // date and comment may stay 0 (absent), but contract, sum and itemType must be positive;
        // for example, sum=0 stops construction.
        if( contractColumn <= 0 || sumColumn <= 0 || itemType <= 0 )
        {
            throw new BGMessageException( "В шаблоне загрузки реестра " + key + " не заданы колонки договора и суммы (contract, sum) или тип строк (itemType)" );
        }
    }

    public String getKey()
    {
        return key;
    }

    public String getTitle()
    {
        return title;
    }

    public int getRegisterType()
    {
        return registerType;
    }

    public String getHandlerClassName()
    {
        return handlerClassName;
    }

    /**
     * Разбирает файл data.file и сохраняет новый реестр с его строками. Строка файла с ошибкой
     * (нет колонки, договор не найден, неверная сумма или дата) не загружается: она считается в
     * errorCount и описывается в журнале загрузки.
     */
    public Register loadRegister( Connection con, RegisterLoadData data )
        throws BGException
    {
        Register register = new Register();
        register.setDate( data.date );
        register.setTitle( data.title );
        register.setLoadTime( new GregorianCalendar() );
        register.setPatternTitle( title );
        register.setRegisterType( registerType );

        List<RegisterItem> items = new ArrayList<>();
        BigDecimal summ = BigDecimal.ZERO;
        StringBuilder log = new StringBuilder();
        // The regex \r?\n accepts both LF and CRLF line ends, and String.split drops trailing
        // empty strings. An unknown encoding name makes Charset.forName throw before any line is
        // read.
        String[] lines = new String( data.file, Charset.forName( encoding ) ).split( "\r?\n" );
        try( ContractDao contractDao = new ContractDao( con, 0 ) )
        {
            // The index starts at skip, so with skip=2 the first two file lines are treated as
            // header. A skip that is not below the line count leaves the register empty.
            for( int i = skip; i < lines.length; i++ )
            {
                // Blank lines become neither items nor errors.
                if( lines[i].isBlank() )
                {
                    continue;
                }
                // Pattern.quote makes the delimiter literal, so | or . work as plain characters.
                // The limit of -1 keeps trailing empty columns, so "1001;250;" yields three
                // columns, the last one empty.
                String[] columns = lines[i].split( Pattern.quote( delimiter ), -1 );
                try
                {
                    String contractTitle = column( columns, contractColumn );
                    Contract contract = contractDao.getByTitle( contractTitle );
                    if( contract == null )
                    {
                        throw new BGMessageException( "договор " + contractTitle + " не найден" );
                    }
                    // A decimal comma is accepted, so "250,50" becomes 250.50. A value that does
                    // not parse gives null and rejects the line.
                    BigDecimal sum = Utils.parseBigDecimal( column( columns, sumColumn ).replace( ',', '.' ), null );
                    if( sum == null )
                    {
                        throw new BGMessageException( "неверная сумма " + column( columns, sumColumn ) );
                    }
                    // Without a date column, each item takes the register date from data.date.
                    Date date = data.date;
                    if( dateColumn > 0 )
                    {
                        date = TimeUtils.parseDate( column( columns, dateColumn ), dateFormat );
                        if( date == null )
                        {
                            throw new BGMessageException( "неверная дата " + column( columns, dateColumn ) );
                        }
                    }
                    RegisterItem item = new RegisterItem().setContractId( contract.getId() ).setDate( date ).setSumma( sum )
                        .setBalanceItemTypeId( itemType ).setBalanceItemComment( commentColumn > 0 ? column( columns, commentColumn ) : null );
                    for( Map.Entry<String, String> info : infoColumns.entrySet() )
                    {
                        // An info value that is not a positive column number within the line makes
                        // column() throw, so the whole line is rejected.
                        item.getExtraParametersMap().put( info.getKey(), column( columns, Utils.parseInt( info.getValue(), 0 ) ) );
                    }
                    items.add( item );
                    // Only accepted lines add to the register sum.
                    summ = summ.add( sum );
                }
                catch( BGMessageException e )
                {
                    register.setErrorCount( register.getErrorCount() + 1 );
                    log.append( "Строка " ).append( i + 1 ).append( ": " ).append( e.getMessage() ).append( '\n' );
                }
            }
        }

        register.setStringsCount( items.size() );
        register.setSumm( summ );
        register.setLoadLog( log.toString() );
        // The register is written before its items, because each item's rid is taken from
        // register.getId().
        new RegisterManager( con ).updateRegister( register );
        RegisterItemManager registerItemManager = new RegisterItemManager( con );
        for( RegisterItem item : items )
        {
            registerItemManager.updateRegisterItem( register, item );
        }
        return register;
    }

    private static String column( String[] columns, int number )
        throws BGMessageException
    {
        // number is 1-based: for the columns ["a", "b"], 2 returns "b", while 0 or 3 throws the
        // message that loadRegister logs. Values are trimmed, so " 1001 " matches contract 1001.
        if( number <= 0 || number > columns.length )
        {
            throw new BGMessageException( "нет колонки " + number );
        }
        return columns[number - 1].trim();
    }
}
