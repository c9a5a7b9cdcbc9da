package com.prinenex.xpath;

/**
 * The XPath 1.0 core function library.
 */
final class CoreFunctionLibrary {

    private CoreFunctionLibrary() {
    }

    static Function getFunction(String name) {
        return null;
    }
}
