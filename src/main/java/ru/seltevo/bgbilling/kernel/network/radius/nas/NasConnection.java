package ru.seltevo.bgbilling.kernel.network.radius.nas;

/**
 * Соединение сервера с NAS типа N, которое модуль связывает со своими NAS.
 */
public interface NasConnection<N extends Nas<?, ?, ?>>
{
}
