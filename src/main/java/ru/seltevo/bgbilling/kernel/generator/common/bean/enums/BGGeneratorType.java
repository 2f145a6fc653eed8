package ru.seltevo.bgbilling.kernel.generator.common.bean.enums;

/**
 * Назначение генератора; в таблице counter_generator (поле generator_type) - имя константы.
 */
public enum BGGeneratorType
{
	/** Генератор названий договоров. */
	CONTRACT
}
