package ru.seltevo.bgbilling.kernel.event;

/**
 * Контекст, в котором слушатель получает событие.
 */
public class EventListenerContext
{
}
