/*
 * Six named constants with no fields or behavior; callers give them meaning.
 */
package com.dalrenex.triofox;

public enum NEXT_STEP {
    failed,
    formupload,
    alternateurl,
    buildrequest,
    putformupload,
    sameetagcopydone,
}
