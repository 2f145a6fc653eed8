/*
 * Pairs a numeric code with a title for an extra contract action, keeping both in the inherited
 * IdTitle fields.
 */
package ru.seltevo.bgbilling.kernel.contract.script.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Дополнительное действие договора: код и название.
 */
public class AdditionalContractAction
	extends IdTitle
{
	public AdditionalContractAction()
	{
	}

	public AdditionalContractAction( int id, String title )
	{
		super( id, title );
	}
}
