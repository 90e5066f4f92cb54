/*
 * Lists the sort orders: by date, name, size or extension, each descending or ascending.
 */
package com.dalrenex.triofox;

public enum SortMode {
    DATE_DSC,
    DATE_ASC,
    NAME_DSC,
    NAME_ASC,
    SIZE_DSC,
    SIZE_ASC,
    EXT_ASC,
    EXT_DSC
}
