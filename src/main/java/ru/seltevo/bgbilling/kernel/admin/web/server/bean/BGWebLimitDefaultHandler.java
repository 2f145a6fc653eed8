/*
 * Describes the kernel settings behind the built-in limit-lowering handler as editable parameters,
 * each with a setting key, a value type, a title and a current value. General parameters use fixed
 * keys, while group parameters are built from the key prefix of the requested group. Both lists
 * are filled through add, which reads each current value from the server setup.
 */
package ru.seltevo.bgbilling.kernel.admin.web.server.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.admin.web.common.bean.BGWebLimitHandler;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.model.BGHandlerParameter;
import ru.seltevo.common.model.BGHandlerParameter.Type;

/**
 * Встроенный обработчик понижения лимита: параметры - настройки ядра, которые читает LimitManager
 * (сообщения об отказе и блоки "contract.limit.N" групп договоров по меткам, группа N). Значение
 * параметра - значение настройки, null - настройка не задана и действует значение по умолчанию.
 */
public class BGWebLimitDefaultHandler
    implements BGWebLimitHandler
{
    @Override
    public List<BGHandlerParameter> getGeneralParameters()
    {
        List<BGHandlerParameter> result = new ArrayList<>();
        // These three keys don't depend on any group, so every call returns the same keys and only
        // their current values can differ.
        add( result, "limit.max.nopayed.msg", Type.STRING, "Сообщение: превышено число просроченных понижений" );
        add( result, "limit.max.current.msg", Type.STRING, "Сообщение: превышено число непогашенных понижений" );
        add( result, "limit.delay.msg", Type.STRING, "Сообщение: понижение ещё заблокировано" );
        return result;
    }

    @Override
    public List<BGHandlerParameter> getGroupParameters( String groupKey )
    {
        // groupKey "2" gives keys such as "contract.limit.2.mindays". The key is not checked, so a
        // null groupKey still yields eleven parameters, keyed "contract.limit.null...".
        String prefix = "contract.limit." + groupKey;
        List<BGHandlerParameter> result = new ArrayList<>();
        add( result, prefix + ".label.ids", Type.STRING, "Метки договоров группы" );
        add( result, prefix + ".maxnotpayoffed", Type.INT, "Максимум непогашенных понижений" );
        add( result, prefix + ".maxpartialpayoffed", Type.INT, "Максимум частично погашенных понижений" );
        add( result, prefix + ".maxexpiredforblock", Type.INT, "Просроченных понижений до блокировки" );
        add( result, prefix + ".mindays", Type.INT, "Минимум дней понижения" );
        add( result, prefix + ".maxdays", Type.INT, "Максимум дней понижения" );
        add( result, prefix + ".delaydays", Type.INT, "Дней между понижениями" );
        add( result, prefix + ".mode.default", Type.INT, "Режим по умолчанию" );
        add( result, prefix + ".minsumm", Type.DECIMAL, "Минимальная сумма понижения" );
        add( result, prefix + ".maxsumm", Type.DECIMAL, "Максимальная сумма понижения" );
        add( result, prefix + ".minlimit", Type.DECIMAL, "Минимальный лимит" );
        return result;
    }

    private static void add( List<BGHandlerParameter> list, String key, Type type, String title )
    {
        // With null as the default, a setting that is not set gets a null value here.
        list.add( new BGHandlerParameter( key, type, title, Setup.getSetup().get( key, null ) ) );
    }
}
