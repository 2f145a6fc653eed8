package ru.seltevo.oss.kernel.directories.address.common.bean;

/**
 * Элемент адреса с приставкой и окончанием названия, например "ул." и "Садовая".
 */
public interface AddressPrefixSuffix {
    String getTitlePrefix();

    /**
     * Implementations narrow the return type to their own class so calls can be chained.
     */
    AddressPrefixSuffix setTitlePrefix(String titlePrefix);

    String getTitleSuffix();

    AddressPrefixSuffix setTitleSuffix(String titleSuffix);
}
