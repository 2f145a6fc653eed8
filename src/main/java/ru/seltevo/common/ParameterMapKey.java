package ru.seltevo.common;

/**
 * Ключ настроечного параметра со значением по умолчанию, заголовком и описанием.
 */
public interface ParameterMapKey
{
	/**
	 * Name of the parameter; the other getters describe it.
	 */
	public String getKey();

	public String getDefaultValue();

	public String getTitle();

	public String getDescription();
}
