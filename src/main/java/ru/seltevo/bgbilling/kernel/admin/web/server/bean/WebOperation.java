package ru.seltevo.bgbilling.kernel.admin.web.server.bean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Операция web-действия личного кабинета (его открытый метод) и её название.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface WebOperation
{
    /**
     * Name of the operation; WebUtils reports it as "title" next to the method name. RUNTIME
     * retention is what lets that reflective lookup see it.
     */
    String title();
}
