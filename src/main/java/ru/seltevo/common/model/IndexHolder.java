package ru.seltevo.common.model;

/**
 * Счётчик индексов параметров запроса: {@link #getNext()} даёт 1, 2, 3...
 */
public class IndexHolder
{
	/**
	 * Starts at 1 to match 1-based query parameter indices.
	 */
	private int index = 1;

	/**
	 * Текущий индекс; следующий вызов даст индекс на 1 больше.
	 */
	public int getNext()
	{
		return index++;
	}
}
