package ru.seltevo.bgbilling.kernel.network.radius.nas;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import ru.seltevo.bgbilling.modules.card.server.bean.Card;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

/**
 * NAS модуля (строка таблицы radius_nas_модуль): адрес, с которого он шлёт запросы, общий секрет
 * RADIUS и конфигурация (строки "ключ=значение"). C - соединение сервера с NAS, T и D - типы,
 * которые модуль связывает с NAS.
 */
public class Nas<C extends NasConnection<?>, T, D>
{
	/**
	 * All four fields are read once from a single table row and never change afterwards.
	 */
	private final int id;
	private final InetAddress address;
	private final String secret;
	private final Preferences config;

	public Nas( ResultSet rs )
		throws SQLException, UnknownHostException
	{
		this.id = rs.getInt( "id" );
		// The host column may hold a name or an address; InetAddress.getByName resolves a name
		// here, when the row is read.
		this.address = InetAddress.getByName( rs.getString( "host" ) );
		this.secret = rs.getString( "secret" );
		// Configuration lines are split on "\n", one "key=value" pair per line.
		this.config = new Preferences( rs.getString( "config" ), "\n" );
	}

	public int getId()
	{
		return id;
	}

	public InetAddress getAddress()
	{
		return address;
	}

	public String getSecret()
	{
		return secret;
	}

	/**
	 * Можно ли активировать карту через этот NAS: ключ конфигурации card.series - коды серий карт,
	 * разрешённых на NAS, через запятую; без него разрешены все.
	 */
	public boolean canActivateCard( Card card )
	{
		// With "card.series" set to "1,3", only cards whose series code is 1 or 3 pass.
		Set<Integer> series = Utils.toIntegerSet( config.get( "card.series", "" ) );
		return series.isEmpty() || series.contains( card.getSeriesId() );
	}
}
