/*
 * Event carrying a contract's comment pattern. The pattern is the only mutable value, so a
 * listener can swap it before the caller reads it back.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Шаблон комментария договора перед подстановкой значений: обработчик может его заменить.
 */
public class ContractCommentPatternEvent
	extends Event
{
	private String commentPattern;

	public ContractCommentPatternEvent( int contractId, String commentPattern )
	{
		// Module 0 and user 0: no acting user is recorded.
		super( 0, contractId, 0 );
		this.commentPattern = commentPattern;
	}

	public String getCommentPattern()
	{
		return commentPattern;
	}

	/**
	 * The last listener to call this decides the pattern the caller sees.
	 */
	public void setCommentPattern( String commentPattern )
	{
		this.commentPattern = commentPattern;
	}
}
