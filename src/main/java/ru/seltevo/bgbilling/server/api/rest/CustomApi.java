package ru.seltevo.bgbilling.server.api.rest;

/**
 * Динамический класс REST API ({@link CustomRestApiHandler}): помечается {@link CustomApiClass},
 * его методы - {@link CustomApiMethod}; объявляет конструктор (HttpServletRequest,
 * HttpServletResponse, ServerContext, Setup).
 */
public interface CustomApi
{
}
