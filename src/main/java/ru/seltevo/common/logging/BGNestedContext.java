package ru.seltevo.common.logging;

import org.apache.logging.log4j.ThreadContext;

/**
 * Вложенный контекст журнала потока (NDC log4j): метка, добавленная {@link #push(String)}, видна в
 * записях журнала до парного {@link #pop()}.
 */
public class BGNestedContext
{
	public static void push( String message )
	{
		// The stack belongs to the current thread. Each push needs a pop on the same thread, or
		// the label stays on that thread's later records.
		ThreadContext.push( message );
	}

	public static void pop()
	{
		ThreadContext.pop();
	}
}
