package ru.seltevo.common.model;

/**
 * Результат запроса: список элементов и дополнительные атрибуты, без условий выборки - тот же
 * {@link SearchResult}.
 */
public class Result<T>
	extends SearchResult<T>
{
}
