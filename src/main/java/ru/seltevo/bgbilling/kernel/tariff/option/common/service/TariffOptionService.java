package ru.seltevo.bgbilling.kernel.tariff.option.common.service;

import jakarta.jws.WebService;

/**
 * Сервис тарифных опций договоров.
 */
@WebService
public interface TariffOptionService
{
}
