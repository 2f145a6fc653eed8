package ru.seltevo.bgbilling.kernel.contract.loader.server.bean;

/**
 * Утилита загрузки данных; создаётся конструктором без параметров на каждый вызов.
 */
public interface LoaderUtil
{
	/**
	 * Загружает данные data с настройками config.
	 *
	 * @return отчёт о загрузке
	 */
	String execute( String data, String config )
		throws Exception;
}
