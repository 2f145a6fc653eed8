package ru.seltevo.bgbilling.kernel.dynamic.common.bean;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

/**
 * Динамический класс: имя и аннотации его загруженного класса.
 */
public class DynamicClass {
    private String className;
    private List<String> annotations = new ArrayList<>();

    public String getClassName() {
        return className;
    }

    public DynamicClass setClassName(String className) {
        this.className = className;
        return this;
    }

    /**
     * Имена типов аннотаций класса.
     */
    public List<String> getAnnotations() {
        return annotations;
    }

    public DynamicClass setAnnotations(List<String> annotations) {
        this.annotations = annotations;
        return this;
    }

    /**
     * Запоминает аннотации загруженного класса clazz.
     */
    public DynamicClass setAnnotations(Class<?> clazz) {
        annotations = new ArrayList<>();
        for (Annotation annotation : clazz.getAnnotations()) {
            annotations.add(annotation.annotationType().getName());
        }
        return this;
    }
}
