package seltevo.billing.server.admin.bean;

import ru.seltevo.oss.kernel.directories.address.common.bean.CityItem;

/**
 * Район, квартал или улица дома в поиске домов {@link AddressManager}.
 */
public class AddressItem
    extends CityItem<AddressItem>
{
}
