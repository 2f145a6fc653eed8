package ru.seltevo.bgbilling.kernel.customer.common.bean;

/**
 * Вид контакта контрагента. Контакты вида лежат в данных контрагента массивом
 * /customer/contact/&lt;вид в нижнем регистре&gt;; key - ключ вида в журнале customer_log.
 */
public enum CustomerContactType
{
	PHONE( "/customer/contact/phone" ),
	MOBILE( "/customer/contact/mobile" ),
	EMAIL( "/customer/contact/email" );

	/**
	 * A public field, where Customer.Keys uses a key() accessor. The path is also the log key.
	 */
	public final String key;

	private CustomerContactType( String key )
	{
		this.key = key;
	}
}
