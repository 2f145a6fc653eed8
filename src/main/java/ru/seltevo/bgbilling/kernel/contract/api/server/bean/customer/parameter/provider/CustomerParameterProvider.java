package ru.seltevo.bgbilling.kernel.contract.api.server.bean.customer.parameter.provider;

import org.json.JSONObject;

/**
 * Источник реквизитов организации по ИНН или ОГРН. Найденные данные возвращаются в виде JSON с
 * полями title, fullTitle, regDate (dd.MM.yyyy), ogrn, inn, kpp, address, postIndex, isActive и
 * объектом supervisor (name, position).
 */
public interface CustomerParameterProvider
{
	/**
	 * Поиск организации по ИНН.
	 */
	public JSONObject searchDataByINN( String inn )
		throws Exception;

	/**
	 * Поиск организации по ОГРН.
	 */
	public JSONObject searchDataByOGRN( String ogrn )
		throws Exception;

	/**
	 * Название источника для выбора в интерфейсе; по нему же источник выбирается при поиске.
	 */
	public String getGuiTitle();

	/**
	 * Готов ли источник к запросам (задана ли его конфигурация).
	 */
	public boolean checkSourceCondition()
		throws Exception;
}
