package ru.seltevo.common.function;

/**
 * Функция, которая может выбросить любое исключение.
 */
@FunctionalInterface
public interface ThrowingFunction<T, R>
{
	/**
	 * This lets lambdas that throw checked exceptions be passed. Callers must handle Exception.
	 */
	R applyThrows( T t )
		throws Exception;
}
