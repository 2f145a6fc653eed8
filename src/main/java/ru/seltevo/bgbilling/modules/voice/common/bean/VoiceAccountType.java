/*
 * Bean for a telephony account type as VoiceAccountTypeDao reads it: a raw config string plus
 * three flags naming which account fields the type requires. The id comes from Id, and the setters
 * return this for chaining.
 */
package ru.seltevo.bgbilling.modules.voice.common.bean;

import ru.seltevo.common.model.Id;

/**
 * Тип аккаунта телефонии: какие данные нужны аккаунту (номер, число линий, логин и пароль) и
 * конфигурация типа (строки "ключ=значение").
 */
public class VoiceAccountType
	extends Id
{
	/**
	 * Kept unparsed; nothing in this class splits the key=value lines.
	 */
	private String config;
	private boolean needPhone;
	private boolean needLines;
	private boolean needLogin;

	public String getConfig()
	{
		return config;
	}

	public VoiceAccountType setConfig( String config )
	{
		this.config = config;
		return this;
	}

	public boolean isNeedPhone()
	{
		return needPhone;
	}

	public VoiceAccountType setNeedPhone( boolean needPhone )
	{
		this.needPhone = needPhone;
		return this;
	}

	public boolean isNeedLines()
	{
		return needLines;
	}

	public VoiceAccountType setNeedLines( boolean needLines )
	{
		this.needLines = needLines;
		return this;
	}

	public boolean isNeedLogin()
	{
		return needLogin;
	}

	public VoiceAccountType setNeedLogin( boolean needLogin )
	{
		this.needLogin = needLogin;
		return this;
	}
}
