package ru.seltevo.bgbilling.server.api.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Имя метода класса {@link CustomApi} в пути запроса REST API и HTTP-метод, для которого он
 * выбирается среди методов с тем же именем.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.METHOD )
public @interface CustomApiMethod
{
	String name();

	/**
	 * Empty by default, meaning no HTTP method is given in the annotation.
	 */
	String method() default "";
}
