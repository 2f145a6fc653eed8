/*
 * A transfer bean pairing a class name with its compiled bytecode encoded as base64 text, a string
 * form that can be carried in a web-service message; each setter returns this so calls can be
 * chained.
 */
package ru.seltevo.bgbilling.kernel.dynamic.common.bean;

/**
 * Скомпилированный динамический класс: имя и байт-код в base64.
 */
public class DynamicSourceData {
    private String className;
    private String base64Bytes;

    public String getClassName() {
        return className;
    }

    public DynamicSourceData setClassName(String className) {
        this.className = className;
        return this;
    }

    public String getBase64Bytes() {
        return base64Bytes;
    }

    public DynamicSourceData setBase64Bytes(String base64Bytes) {
        this.base64Bytes = base64Bytes;
        return this;
    }
}
