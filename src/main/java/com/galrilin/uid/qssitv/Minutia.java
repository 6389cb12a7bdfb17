/*
 * Packs and unpacks one six-byte fingerprint minutia. The type comes from the top bits of byte 0,
 * x comes from the low six bits of byte 0 plus byte 1, and y comes from the low six bits of byte 2
 * plus byte 3. The angle and quality fields take one byte each. setBytes and getBytes read and
 * write this same layout.
 */
package com.galrilin.uid.qssitv;

import com.galrilin.uid.qssitv.util.Util;

class Minutia {
    int type = 0;
    int x = 0;
    int y = 0;
    int angle = 0;
    int quality = 0;

    public void setBytes(byte[] bData) {

        // The type is taken from byte 0 shifted right by six, so only the bits above the x field
        // reach it.
        type = Util.byte2int(new byte[]{bData[0]}) >> 6;
        x = Util.hex2int(Util.getHex(new byte[]{(byte) (bData[0] & 0x3F)})
                + Util.getHex(new byte[]{bData[1]}));
        y = Util.hex2int(Util.getHex(new byte[]{(byte) (bData[2] & 0x3F)})
                + Util.getHex(new byte[]{bData[3]}));
        angle = Util.byte2int(new byte[]{bData[4]});
        // The quality byte keeps its sign, so values of 0x80 and above become negative.
        quality = bData[5];
    }

    public byte[] getBytes() {
        byte[] bData = new byte[6];
        // The type goes back into the top bits of byte 0, above the high part of x.
        bData[0] = (byte) ((type << 6)
                + Util.int2byte(x, 2)[1]);
        bData[1] = Util.int2byte(x, 2)[0];
        bData[2] = Util.int2byte(y, 2)[1];
        bData[3] = Util.int2byte(y, 2)[0];
        bData[4] = Util.int2byte(angle, 1)[0];
        bData[5] = Util.int2byte(quality, 1)[0];

        return bData;
    }

    @Override
    public String toString() {
        return "Minutia{" +
                "type=" + type +
                ", x=" + x +
                ", y=" + y +
                ", resolution=" + angle +
                ", quality=" + quality +
                '}';
    }
}
