// Stand-in for the maker's platform library: as EnDecryptAES256Impl, with a 128-bit key.
package com.zoho.framework.utils.crypto;

public class EnDecryptAES128Impl extends EnDecryptAES256Impl {

    @Override
    protected int keyBytes() {
        return 16;
    }
}
