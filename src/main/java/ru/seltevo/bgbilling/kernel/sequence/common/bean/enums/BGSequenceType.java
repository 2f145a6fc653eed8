package ru.seltevo.bgbilling.kernel.sequence.common.bean.enums;

/**
 * Назначение последовательности; в таблице counter_sequence (поле sequence_type) - имя константы.
 */
public enum BGSequenceType
{
	/** Последовательность для названий договоров. */
	CONTRACT
}
