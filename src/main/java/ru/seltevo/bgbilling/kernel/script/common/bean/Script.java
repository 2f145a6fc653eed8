package ru.seltevo.bgbilling.kernel.script.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Скрипт (таблица script).
 */
public class Script
	extends IdTitle
{
}
