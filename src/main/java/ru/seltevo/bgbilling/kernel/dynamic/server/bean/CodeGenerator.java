/*
 * Builds the starting Java source for a new dynamic class from the options as one string. The
 * source has an optional package line, sorted imports, and a class header with an empty body. A
 * blank class name is rejected before any text is built.
 */
package ru.seltevo.bgbilling.kernel.dynamic.server.bean;

import java.util.Collection;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.GeneratorOptions;
import ru.seltevo.common.Utils;

/**
 * Заготовка исходного текста нового динамического класса: пакет, импорты и объявление класса с
 * суперклассом и интерфейсами из {@link GeneratorOptions}.
 */
public class CodeGenerator {
    private final GeneratorOptions options;

    public CodeGenerator(GeneratorOptions options) {
        this.options = options;
    }

    public String generateCode() throws BGMessageException {
        String fullClassName = options.getFullClassName();
        if (Utils.isBlankString(fullClassName)) {
            throw new BGMessageException("Пустое имя класса!");
        }

        // For "a.b.Foo" dot is 3, which gives "package a.b;" and "public class Foo"; a name
        // without a dot gives -1, so no package line is written.
        int dot = fullClassName.lastIndexOf('.');
        StringBuilder code = new StringBuilder();
        // A dot at index 0 (".Foo") is not > 0, so no package line is written, and the class is
        // named "Foo".
        if (dot > 0) {
            code.append("package ").append(fullClassName, 0, dot).append(";\n\n");
        }
        if (options.getDefaultImports() != null && !options.getDefaultImports().isEmpty()) {
            // Sorting makes the import order the same whatever order the collection hands out,
            // followed by one blank line.
            options.getDefaultImports().stream().sorted().forEach(i -> code.append("import ").append(i).append(";\n"));
            code.append('\n');
        }
        // When dot is -1, substring(0) keeps the whole name as the simple class name.
        code.append("public class ").append(fullClassName.substring(dot + 1));
        if (Utils.notBlankString(options.getSuperclassName())) {
            code.append(" extends ").append(options.getSuperclassName());
        }
        Collection<String> interfaces = options.getInterfaceNames();
        if (interfaces != null && !interfaces.isEmpty()) {
            code.append(" implements ").append(String.join(", ", interfaces));
        }
        // The class body is left empty, on its own lines, for the user to fill in.
        return code.append("\n{\n}\n").toString();
    }
}
