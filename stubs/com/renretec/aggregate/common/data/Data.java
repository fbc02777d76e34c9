// Stand-in for the server's data block: holds its bytes in memory.
package com.renretec.aggregate.common.data;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextManager;

public class Data {
    private final byte[] data;

    public Data(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * The bytes are always held here, so there is nothing to fetch.
     */
    public void fetchData(ContextManager cm, CallerController caller) {
    }

    @Override
    public String toString() {
        return new String(data);
    }
}
