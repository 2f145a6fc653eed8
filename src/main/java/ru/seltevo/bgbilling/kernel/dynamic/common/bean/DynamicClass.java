/*
 * A transfer bean describing one dynamic class by its full name, its modifier bits and the type
 * names of its annotations; one setAnnotations overload fills that list from a loaded Class.
 * Identity is by name only: equals and hashCode ignore modifiers and annotations, so two entries
 * for the same class with different annotations count as one in sets and map keys.
 */
package ru.seltevo.bgbilling.kernel.dynamic.common.bean;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Динамический класс: имя и аннотации его загруженного класса.
 */
public class DynamicClass {
    private String className;
    /**
     * Starts empty, so getAnnotations returns null only after setAnnotations(List) has been called
     * with null.
     */
    private List<String> annotations = new ArrayList<>();
    /**
     * Модификаторы класса ({@link java.lang.reflect.Modifier}); 0 - не известны.
     */
    private int modifiers;

    public DynamicClass() {
    }

    /**
     * modifiers holds java.lang.reflect.Modifier bits as returned by Class.getModifiers.
     */
    public DynamicClass(String className, int modifiers) {
        this.className = className;
        this.modifiers = modifiers;
    }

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
        // A new list is built instead of clearing the old one, so a list previously passed in or
        // handed out by getAnnotations is left unchanged.
        annotations = new ArrayList<>();
        for (Annotation annotation : clazz.getAnnotations()) {
            // Class.getAnnotations returns only annotations retained at runtime, including
            // inherited ones. Each is stored by the binary name of its type, for example
            // java.lang.Deprecated.
            annotations.add(annotation.annotationType().getName());
        }
        return this;
    }

    /**
     * Название класса в интерфейсе: его полное имя.
     */
    public String getGuiTitle() {
        return className;
    }

    @Override
    public String toString() {
        return getGuiTitle();
    }

    /**
     * Классы равны по имени.
     */
    @Override
    public boolean equals(Object obj) {
        // Two instances whose className is null are equal to each other.
        return obj instanceof DynamicClass && Objects.equals(className, ((DynamicClass) obj).className);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(className);
    }
}
