package com.prinenex.xpath;

import java.util.List;

/**
 * An XPath function; args holds the values of the arguments, already evaluated.
 */
public interface Function {
    Object evaluate(Context context, List args);
}
