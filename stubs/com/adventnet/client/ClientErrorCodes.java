// Stand-in for the maker's view framework: the errors the framework raises.
package com.adventnet.client;

public enum ClientErrorCodes {
    /** The view's controller cannot count its rows. */
    COUNT_NOT_SUPPORTED
}
