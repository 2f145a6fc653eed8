package ru.seltevo.bgbilling.kernel.contract.pattern.common.dto;

/**
 * Шаблон договора в списке шаблонов для создания договора.
 */
public class ContractPatternInfo {
    private int id;
    private String title;
    /** Режим шаблона (колонка pattern_mode). */
    private String patternMode;
    /** Шаблон названия договора - шаблон генератора названия, пустая строка без генератора. */
    private String titlePattern;

    public int getId() {
        return id;
    }

    /**
     * Each setter returns this so that a row can be filled in one chained expression, as
     * ContractPatternDao does.
     */
    public ContractPatternInfo setId(int id) {
        this.id = id;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public ContractPatternInfo setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getPatternMode() {
        return patternMode;
    }

    public ContractPatternInfo setPatternMode(String patternMode) {
        this.patternMode = patternMode;
        return this;
    }

    public String getTitlePattern() {
        return titlePattern;
    }

    public ContractPatternInfo setTitlePattern(String titlePattern) {
        this.titlePattern = titlePattern;
        return this;
    }
}
