package ru.seltevo.bgbilling.server.api.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Имя класса {@link CustomApi} в пути запроса REST API.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface CustomApiClass
{
	/**
	 * RUNTIME retention lets the handler read this name by reflection.
	 */
	String name();
}
