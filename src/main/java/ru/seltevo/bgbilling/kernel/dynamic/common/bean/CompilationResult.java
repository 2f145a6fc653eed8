package ru.seltevo.bgbilling.kernel.dynamic.common.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Результат компиляции динамических классов: сообщения об ошибках (пустой список - без ошибок).
 */
public class CompilationResult {
    /**
     * Starts empty, so a new result means no errors. The compiler adds its errors to this list
     * directly.
     */
    private List<String> errors = new ArrayList<>();

    public List<String> getErrors() {
        return errors;
    }

    public CompilationResult setErrors(List<String> errors) {
        this.errors = errors;
        return this;
    }
}
