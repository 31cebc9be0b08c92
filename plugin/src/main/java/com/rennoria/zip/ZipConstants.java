package com.rennoria.zip;

interface ZipConstants {
    long CENTRAL_HEADER_SIGNATURE = 0x2014B50;
    long END_HEADER_SIGNATURE = 0x6054B50;
    /**
     * Fixed record lengths in bytes. They exclude the variable-length name, extra and comment
     * fields.
     */
    int CENTRAL_HEADER_LENGTH = 46;
    int END_HEADER_LENGTH = 22;
}
