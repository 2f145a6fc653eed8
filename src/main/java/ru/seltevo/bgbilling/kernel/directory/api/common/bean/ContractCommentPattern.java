package ru.seltevo.bgbilling.kernel.directory.api.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Шаблон комментария договора (таблица contract_comment_patterns).
 * Подстановки: ${param_N} - значение параметра договора N, ${client:путь} - данные контрагента.
 */
public class ContractCommentPattern
	extends IdTitle
{
	private String pattern;

	/**
	 * The overrides narrow the return type so that setters chain on ContractCommentPattern.
	 */
	@Override
	public ContractCommentPattern setId( int id )
	{
		super.setId( id );
		return this;
	}

	@Override
	public ContractCommentPattern setTitle( String title )
	{
		super.setTitle( title );
		return this;
	}

	public String getPattern()
	{
		return pattern;
	}

	/**
	 * The text may contain ${param_N} and ${client:path} substitutions.
	 */
	public ContractCommentPattern setPattern( String pattern )
	{
		this.pattern = pattern;
		return this;
	}
}
