package ru.seltevo.oss.kernel.directories.domain.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Домен договоров: код и название.
 */
public class Domain
	extends IdTitle
{
}
