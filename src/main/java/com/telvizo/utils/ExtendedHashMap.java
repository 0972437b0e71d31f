/*
 * A serializable HashMap subtype that adds no members of its own.
 */
package com.telvizo.utils;

import java.util.HashMap;

public class ExtendedHashMap<K, V> extends HashMap<K, V>
{
    private static final long serialVersionUID = 1L;
}
