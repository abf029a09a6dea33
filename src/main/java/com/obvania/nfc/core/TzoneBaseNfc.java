package com.obvania.nfc.core;

import java.io.IOException;

/*
 * Nfc 底层通讯接口
 */
public abstract class TzoneBaseNfc {

    /*
     * 发送数据
     *
     * @param buff 数据
     */
    public abstract byte[] transceive(byte[] buff) throws IOException;
}
