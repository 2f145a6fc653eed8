package ru.seltevo.bgbilling.kernel.dynamic.server.event;

import java.util.List;

import ru.seltevo.bgbilling.kernel.dynamic.common.bean.CompilationResult;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicCodeCompiler;
import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Запрос к слушателям на компиляцию сохранённых динамических классов. Результат компиляции
 * записывает в событие слушатель-компилятор ({@link DynamicCodeCompiler}).
 */
public class ScriptSavingEvent
    extends Event
{
    /**
     * Held as passed, without a copy.
     */
    private final List<String> classNames;
    private final boolean all;
    /**
     * Null until the compiling listener sets it. The caller reads it after EventProcessor.request
     * returns.
     */
    private CompilationResult compilationResult;

    /**
     * @param classNames классы для компиляции
     * @param all        true - перекомпиляция всех классов
     */
    public ScriptSavingEvent(List<String> classNames, boolean all) {
        this.classNames = classNames;
        this.all = all;
    }

    public List<String> getClassNames() {
        return classNames;
    }

    public boolean isAll() {
        return all;
    }

    public CompilationResult getCompilationResult() {
        return compilationResult;
    }

    public void setCompilationResult(CompilationResult compilationResult) {
        this.compilationResult = compilationResult;
    }
}
