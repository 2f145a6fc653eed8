package ru.seltevo.bgbilling.kernel.dynamic.common.bean;

/**
 * Сообщение запуска динамического класса: текст и его источник.
 */
public class RunMessage {

    /**
     * Источник сообщения: вывод класса (OUT), его поток ошибок (ERR) или ход запуска (INFO).
     */
    public enum RunMessageType {
        /**
         * INFO messages come from the run itself rather than from the class's own output.
         */
        OUT, ERR, INFO
    }

    private String text;
    private RunMessageType type;

    /**
     * Needed for XML binding of the returned message list.
     */
    public RunMessage() {
    }

    public RunMessage(String text, RunMessageType type) {
        this.text = text;
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public RunMessage setText(String text) {
        this.text = text;
        return this;
    }

    public RunMessageType getType() {
        return type;
    }

    public RunMessage setType(RunMessageType type) {
        this.type = type;
        return this;
    }
}
