package ru.seltevo.bgbilling.kernel.event;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Публикатор, который копит события и доставляет их слушателям пачкой: при накоплении poolSize
 * событий (0 - без предела) и при {@link #close()}. Создаётся
 * {@link EventProcessor#newPoolEventPublisher(Class, int)}.
 */
public class PoolEventPublisher<E extends Event>
	implements AutoCloseable
{
	private final EventProcessor processor;
	private final int poolSize;
	private final List<E> pool = new ArrayList<>();

	PoolEventPublisher( EventProcessor processor, int poolSize )
	{
		this.processor = processor;
		this.poolSize = poolSize;
	}

	public void publish( E event )
	{
		pool.add( event );
		// With poolSize 3, the third publish delivers all three. A poolSize of 0 or less delivers
		// only on close.
		if( poolSize > 0 && pool.size() >= poolSize )
		{
			flush();
		}
	}

	/**
	 * Доставляет накопленные события.
	 */
	@Override
	public void close()
	{
		flush();
	}

	private void flush()
	{
		// The pool is copied and cleared before delivery, so events published by a listener
		// meanwhile go into the next batch.
		List<E> events = new ArrayList<>( pool );
		pool.clear();
		for( E event : events )
		{
			processor.publish( event );
		}
	}
}
