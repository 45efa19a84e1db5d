/*
 * Template for a device handshake: verify builds the request and sends it, then reads and checks
 * the reply only when the send did not return a negative length; a null reply goes straight to
 * checkData.
 */
package cn.com.quadarix.printer.verify;

public abstract class SVerify<T> {
    public boolean verify(T t) {
        boolean bRet = true;

        byte[] srcData = getSrcData();
        int sLength = sendData(t, srcData);
        if (sLength < 0) {
            bRet = false;
        } else {
            byte[] recvData = readData(t);
            bRet = checkData(recvData);
        }
        return bRet;
    }

    protected abstract int sendData(T t, byte[] srcData);

    protected abstract byte[] readData(T t);

    protected abstract boolean checkData(byte[] recvData);

    protected abstract byte[] getSrcData();
}
