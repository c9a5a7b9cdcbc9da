package com.fentelor.digsig.elements;

import org.w3c.dom.Document;

/**
 * A part of a signature that builds itself as a new document.
 */
public interface Element
{
    Document toDOM();
}
