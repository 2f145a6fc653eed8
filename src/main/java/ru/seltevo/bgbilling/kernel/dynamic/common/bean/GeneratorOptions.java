/*
 * A parameter bean that the client fills and passes to DynamicCodeService.generateCode; the tab
 * panel also receives it as the event source for "new" and "edit", where only fullClassName is
 * read. Every field starts null, and each setter returns this so a full set of options can be
 * built in one chained expression.
 */
package ru.seltevo.bgbilling.kernel.dynamic.common.bean;

import java.util.Set;

/**
 * Параметры генерации нового динамического класса: полное имя, импорты, суперкласс и интерфейсы.
 */
public class GeneratorOptions {
    private String fullClassName;
    /**
     * A Set, so an import listed twice is kept once.
     */
    private Set<String> defaultImports;
    private String superclassName;
    private Set<String> interfaceNames;
    /**
     * Производные интерфейсы, которые задаёт DynamicClassChooser.setDerivingIfaces; заготовка класса их не использует.
     */
    private Set<String> derivingInterfaceNames;

    /**
     * Serves both as the name of the class to generate and as the key for opening an existing
     * class.
     */
    public String getFullClassName() {
        return fullClassName;
    }

    public GeneratorOptions setFullClassName(String fullClassName) {
        this.fullClassName = fullClassName;
        return this;
    }

    public Set<String> getDefaultImports() {
        return defaultImports;
    }

    public GeneratorOptions setDefaultImports(Set<String> defaultImports) {
        this.defaultImports = defaultImports;
        return this;
    }

    public String getSuperclassName() {
        return superclassName;
    }

    public GeneratorOptions setSuperclassName(String superclassName) {
        this.superclassName = superclassName;
        return this;
    }

    public Set<String> getInterfaceNames() {
        return interfaceNames;
    }

    public GeneratorOptions setInterfaceNames(Set<String> interfaceNames) {
        this.interfaceNames = interfaceNames;
        return this;
    }

    public Set<String> getDerivingInterfaceNames() {
        return derivingInterfaceNames;
    }

    public GeneratorOptions setDerivingInterfaceNames(Set<String> derivingInterfaceNames) {
        this.derivingInterfaceNames = derivingInterfaceNames;
        return this;
    }
}
