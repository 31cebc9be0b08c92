package com.rennoria.model;

/**
 * Carried through the visitor chain as it is; the visitors read nothing from it.
 */
public class Attribute {
}
