/*
 * Builds and parses the framed, AES-encrypted packets exchanged with the lock over Bluetooth, and
 * also holds shared UI helpers. packetWithPayLoad puts a four-byte timestamp before the payload
 * and encrypts both with a key derived from a password. It then frames them as header, command,
 * length, ciphertext, zero padding up to twenty bytes and a two-byte checksum. unPacketForType
 * checks the response header, size, command and checksum before it decrypts. Both methods share
 * the static key and lastEncryptionType, so the key is rebuilt only when the caller's password
 * type changes. The dialog, toast and log helpers post their work to the main-thread handler and
 * keep one shared instance each in static fields.
 */
package com.pelvivel.ywtsmartlock.until;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;

import com.pelvivel.ywtsmartlock.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.TimeZone;

public class HYBlueToothPacket {
    /**
     * Request frames start with these two bytes; responses start with the same pair swapped, which
     * unPacketForType checks through hasPrefixWithData.
     */
    private static final byte[] requestHeaderData = new byte[] {(byte) 0x55, (byte) 0xAA};
    private static final byte[] responseHeaderData = new byte[] {(byte) 0xAA, (byte) 0x55};

    /**
     * One key serves both directions; generateSecret overwrites its 16 bytes in place, and the
     * array itself is never replaced because the field is final.
     */
    private static final byte[] AES128_ECB_KEY = new byte[16];
    /**
     * Password type the key was last derived for; both packet methods compare it with the caller's
     * type so that generateSecret runs only on a change.
     */
    private static int lastEncryptionType = 0;

    /**
     * Single shared loading dialog: a later show call reuses it or replaces it, and closing sets
     * it back to null.
     */
    private static ProgressDialog hyProgressDialog = null;
    /**
     * Holds the message last given to the loading dialog; it is cleared when the dialog closes.
     */
    private static String hyProgressDialogMessage = null;
    private static AlertDialog alertDialog = null;
    private static Toast toast = null;

    // 解包
    public static byte [] unPacketForType(byte [] packetBytes, byte cmd, int aesPasswordType) {
        // Response layout: bytes 0–1 are the header, byte 2 the command, byte 3 the plain length,
        // then the ciphertext, and the last two bytes are the checksum, low byte first.
        if (hasPrefixWithData(packetBytes, responseHeaderData)) {
            // 获取数据长度
            int contentLength = packetBytes[3] & 0xFF;
            // The ciphertext is whole 16-byte AES blocks, so the stated length is rounded up: 20
            // becomes 32, while 16 stays 16.
            if (contentLength % 16 != 0) {
                contentLength = (contentLength / 16 + 1) * 16;
            }

            // The total must be 4 leading bytes plus the ciphertext plus 2 checksum bytes; a wrong
            // size or a different command falls through to null.
            if (packetBytes.length == contentLength + 6 && packetBytes[2] == cmd) {
                // 获取校验和
                int [] temporaryData = new int[2];
                temporaryData[0] = packetBytes[packetBytes.length - 2] & 0xFF;
                temporaryData[1] = packetBytes[packetBytes.length - 1] & 0xFF;
                // The stored checksum is little-endian: the bytes 0x34, 0x12 give 0x1234.
                int testCheckSum = temporaryData[0] | temporaryData[1]<<8;
                // 计算校验和
                int checkSum = checkSum(packetBytes, packetBytes.length - 2);
                if (checkSum == testCheckSum) {
                    byte [] encryptedContent = subByteWithRange(packetBytes, 4, contentLength);
                    // The key is rebuilt only when the type differs from the one it was last
                    // derived for; type 1 selects the user's password.
                    if (lastEncryptionType != aesPasswordType) {
                        lastEncryptionType = aesPasswordType;
                        generateSecret(aesPasswordType == 1);
                    }
                    return AES.aesDecrypt(encryptedContent, AES128_ECB_KEY);
                } else { // 校验错误
                    HYBlueToothPacket.println("校验错误");
                    // A checksum mismatch returns the one-byte marker 0x05 rather than null, so
                    // callers can tell it apart from a frame that does not match this command.
                    return new byte[]{0x05};
                }
            }
        }
        return null;
    }

    // 计算校验和
    public static int checkSum(byte [] bytes, int len) {
        // Adds the first len bytes as unsigned values (0xFF counts as 255), so the sum never goes
        // negative.
        int checksum = 0;
        for (int i = 0; i < len; ++i) {
            checksum += bytes[i] & 0xFF;
        }
        return checksum;
    }

    // 数据有效组成部分
    public static byte [] packetWithPayLoad(byte cmd, byte [] loadData, int aesPasswordType) {
        // 组成部分的数据0~3为时间戳
        long t = System.currentTimeMillis() / 1000;
        // Seconds since the epoch, truncated to the low 32 bits and written low byte first.
        byte [] dataTime = {(byte) t, (byte) (t >> 8), (byte) (t >> 16), (byte) (t >> 24)};
        // 数据
        byte [] content = new byte[] {};
        // The plaintext is the timestamp followed by the payload, so its length is the payload
        // length plus 4.
        content = appendByteArray(content, dataTime);
        content = appendByteArray(content, loadData);
        // 密码
        if (lastEncryptionType == 0) {
            lastEncryptionType = aesPasswordType;
            generateSecret(aesPasswordType == 1);
        } else if (aesPasswordType != lastEncryptionType) {
            lastEncryptionType = aesPasswordType;
            generateSecret(aesPasswordType == 1);
        }
        // 数据内容（加密后）
        content = AES.aesEncrypt(content, AES128_ECB_KEY);
        // When encryption yields null, the method returns null and no frame is built.
        if (content != null && content.length > 1) {
            // The length byte carries the plaintext size, not the padded ciphertext size;
            // unPacketForType rounds this kind of length up to a 16-byte multiple.
            int contentLen = loadData.length +4;
            // 整包数据
            byte [] result = new byte[] {};
            result = appendByteArray(result, requestHeaderData);   // （0，1） 包头
            result = appendByte(result, cmd);                      // （2）   标类型
            // The cast keeps only the low 8 bits of the length.
            result = appendByte(result, (byte) contentLen);        // （3）   数据包长度
            result = appendByteArray(result, content);             // （4~） 加密数据
            // 不足20字节补0
            for (int i = result.length; i < 20; ++i) {
                result = appendByte(result, (byte) 0);
            }
            // 校验和
            int checkSum = checkSum(result, 20);
            result = appendByte(result, (byte) checkSum);
            result = appendByte(result, (byte) (checkSum>>8));
            return result;
        }
        return null;
    }

    // 密码key
    private static void generateSecret(Boolean isLogPWD) {
        String password;

        // Turns a decimal password into four bytes, then fills the 16-byte key in four rows, one
        // per value of i.
        if (isLogPWD) {
            password = HYUserInformation.getInstance().getUserPassword(null);
        } else {
            // Any type other than 1 uses this fixed password.
            password = "123456";
        }
        try {
            // The password must be all digits within int range; otherwise parsing throws, the
            // error is only logged, and the key keeps its previous bytes.
            int keyInt = Integer.parseInt(password);

            byte[] userPwdBytes = new byte[4];
            // Password type 6 keeps the three low bytes and zeroes the fourth: 123456 = 0x01E240
            // gives 40 E2 01 00.
            if (HYUserInformation.getInstance().getPasswordType() == 6) {
                userPwdBytes[0] = (byte)keyInt;
                userPwdBytes[1] = (byte)(keyInt>>8);
                userPwdBytes[2] = (byte)(keyInt>>16);
                userPwdBytes[3] = (byte)0;
            } else {
                // Other types store the password length in the top four bits: 1234 (length 4)
                // becomes 0x400004D2, giving the bytes D2 04 00 40.
                keyInt |= ((password.length() & 0x0F)<<28);
                userPwdBytes[0] = (byte)keyInt;
                userPwdBytes[1] = (byte)(keyInt>>8);
                userPwdBytes[2] = (byte)(keyInt>>16);
                userPwdBytes[3] = (byte)(keyInt>>24);
            }

            for (int i = 0; i<4; ++i) {
                // Row i adds i to each byte, and XOR with 0xFF then with 0xAA equals XOR with
                // 0x55: byte 0x40 in row 0 gives 0x15, and in row 1 gives 0x41 ^ 0x55 = 0x14.
                AES128_ECB_KEY[i*4]   = (byte) (((byte) (userPwdBytes[0]+i) ^ 0xFF) ^ 0xAA);
                AES128_ECB_KEY[i*4+1] = (byte) (((byte) (userPwdBytes[1]+i) ^ 0xFF) ^ 0xAA);
                AES128_ECB_KEY[i*4+2] = (byte) (((byte) (userPwdBytes[2]+i) ^ 0xFF) ^ 0xAA);
                AES128_ECB_KEY[i*4+3] = (byte) (((byte) (userPwdBytes[3]+i) ^ 0xFF) ^ 0xAA);
            }
        } catch (Exception e) {
            println("报错");
        }
    }

    // 对比头部数据
    public static boolean hasPrefixWithData(byte [] data, byte [] prefix) {
        // Compares only the first two bytes, so data must hold at least two elements.
        if (data[0] == prefix[0] && data[1] == prefix[1]) {
            return true;
        } else {
            return false;
        }
    }

    // 截取byte数组
    public static byte [] subByteWithRange(byte [] data, Integer fromLocation, Integer len) {
        // Returns null instead of throwing when data is null or the range runs past its end.
        if (data != null && data.length >= (fromLocation + len)) {
            byte[] retdata = new byte[len];
            System.arraycopy(data, fromLocation, retdata, 0, len);
            return retdata;
        }
        return null;
    }

    // 合并byte数组
    public static byte [] appendByteArray(byte [] d1, byte [] d2) {
        // Allocates a new array for the result and leaves both inputs as they are.
        byte [] d3 = new byte[d1.length + d2.length];
        if (d1.length > 0) {
            System.arraycopy(d1, 0, d3, 0, d1.length);
        }
        if (d2.length > 0) {
            System.arraycopy(d2, 0, d3, d1.length, d2.length);
        }
        return d3;
    }

    // 追加一个byte
    public static byte [] appendByte(byte [] d1, byte b) {
        // Returns a new array one byte longer, with b as its last element.
        byte[] d3 = new byte[d1.length+1];
        if (d1.length > 0) {
            System.arraycopy(d1, 0, d3, 0, d1.length);
        }
        d3[d1.length] = b;
        return d3;
    }

    // 追加一个node
    public static byte [] appendNode(byte [] d1, byte [] d2, int len) {
        // The result is d1 followed by len bytes; d2 fills the start of that area and the rest
        // stays zero because new Java arrays start zeroed, so d2 must not be longer than len.
        byte [] d3 = new byte[d1.length + len];
        if (d1.length > 0) {
            System.arraycopy(d1, 0, d3, 0, d1.length);
        }
        if (d2.length > 0) {
            System.arraycopy(d2, 0, d3, d1.length, d2.length);
        }
        for (int i = d1.length + d2.length; i < (len - d2.length); ++i) {
            d3[i] = 0x00;
        }
        return d3;
    }

    // 对比byte[]数据是否相同
    public static boolean dataEqualToData(byte [] d1, byte [] d2) {
        // The lengths must match first, so the minimum is simply that shared length.
        if (d1.length == d2.length) {
            Integer len = Math.min(d1.length, d2.length);
            for (Integer i = 0; i < len; ++i) {
                if (d1[i] != d2[i]) {return false;}
            }
            return true;
        }
        return false;
    }

    // 加载提示框
    public static void showLoadingDialog(final Context mySelf, final String messageStr) {
        showLoadingDialog(mySelf, messageStr, true);
    }
    /**
     * Runs on the main thread through the shared handler, and reuses the one dialog only when it
     * belongs to the same Context.
     */
    public static void showLoadingDialog(final Context mySelf, final String messageStr, final boolean isCancel) {
        HYMainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (hyProgressDialog == null) {
                    hyProgressDialog = new ProgressDialog(mySelf, R.style.dialog);
                } else if (hyProgressDialog.getContext() != mySelf) {
                    try {
                        hyProgressDialog.cancel();
                        hyProgressDialog = null;
                    } catch (Exception e) {
                        // 取消失败时仍重新创建
                    } finally {
                        // The finally block still creates a fresh dialog for the new Context if
                        // cancelling the old one throws.
                        hyProgressDialog = new ProgressDialog(mySelf, R.style.dialog);
                    }
                }
                hyProgressDialog.setCanceledOnTouchOutside(false);
                hyProgressDialog.setCancelable(isCancel);
                hyProgressDialog.setIndeterminate(true);
                hyProgressDialog.setMessage(messageStr);
                hyProgressDialogMessage = messageStr;
                // show is skipped when the dialog is already visible, so a repeat call only
                // updates its message.
                if (hyProgressDialog != null && !hyProgressDialog.isShowing()){
                    hyProgressDialog.show();
                }
            }
        });
    }
    // 关闭提示框
    public static void closeLoadingDialog() {
        try {
            HYMainHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    // Setting the field to null makes the next showLoadingDialog build a new
                    // dialog.
                    if (hyProgressDialog != null && hyProgressDialog.isShowing()){
                        hyProgressDialog.cancel();
                        hyProgressDialog = null;
                        hyProgressDialogMessage = null;
                    }
                }
            });
        } catch (Exception e) { }
        // The message is also cleared at once on the calling thread, before the posted close runs.
        hyProgressDialogMessage = null;
    }

    // 警告提示框
    public static void showAlertDialog(final Context mySelf, final String alertTitle) {
        // Any previous alert is closed first; the close and the build are posted to the same
        // main-looper handler, so the close runs before the new alert is created.
        if (alertDialog != null) {
            HYBlueToothPacket.closeAlertDialog();
        }
        HYMainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                Resources resource = mySelf.getResources();
                alertDialog = new AlertDialog.Builder(mySelf).setTitle(alertTitle).
                        setNegativeButton(resource.getString(R.string.app_confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {}
                        }).create();
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();
            }
        });
    }
    // 关闭AlertDialog
    public static void closeAlertDialog() {
        HYMainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (alertDialog != null) {
                    alertDialog.cancel();
                    alertDialog = null;
                }
            }
        });
    }

    // 提示
    public static void showToast(Context mySelf, String message) {
        showToast(mySelf, message, Toast.LENGTH_LONG);
    }
    public static void showToast(final Context mySelf, final String message, final int time) {
        HYMainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // Any toast still showing is cancelled first, so a new message replaces it instead
                // of waiting behind it.
                if (toast == null) {
                    toast = Toast.makeText(mySelf, message, time);
                    toast.show();
                } else {
                    toast.cancel();
                    toast = Toast.makeText(mySelf, message, time);
                    toast.show();
                }
            }
        });
    }
    // 关闭提示
    public static void closeToast() {
        HYMainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (toast != null) {
                    toast.cancel();
                    toast = null;
                }
            }
        });
    }

    // 打印日志
    public static void println(final String message) {
        // Prints directly on the main thread; on any other thread the print is posted, so it runs
        // later on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            System.out.println("print:" + message);
        } else {
            HYMainHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    System.out.println("print:" + message);
                }
            });
        }
    }

    // 获得当前时间
    public static byte [] getCurrentTimeByte() {
        // Packs UTC+8 local time into 32 bits: year minus 2000 from bit 26, month in bits 22–25,
        // day in 17–21, hour in 12–16, minute in 6–11 and second in 0–5, written low byte first.
        Calendar calendar = Calendar.getInstance();
        TimeZone timeZone = TimeZone.getTimeZone("GMT+8:00");
        calendar.setTimeZone(timeZone);
        int year = calendar.get(Calendar.YEAR) - 2000;
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = 0;
        int am_pm = calendar.get(Calendar.AM_PM);
        // HOUR runs from 0 to 11, so PM adds 12 to give 0–23; 3 PM becomes 15.
        if (am_pm == 0) {
            hour = calendar.get(Calendar.HOUR);
        } else {
            hour = 12 + calendar.get(Calendar.HOUR);
        }
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int currTime = (year<<26) | (month<<22) | (day<<17) | (hour<<12) | (minute<<6) | second;
        byte [] timeByte = {(byte) currTime, (byte) (currTime>>8), (byte) (currTime>>16), (byte) (currTime>>24)};

        return timeByte;
    }

    // 获取版本号
    public static int getVersionCode(Context mContext) {
        int versionCode = 0;
        try {
            // Returns 0 when the package lookup fails.
            versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }
    // 获取版本名
    public static String getVerName(Context context) {
        String verName = "";
        try {
            // Returns an empty string when the package lookup fails.
            verName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verName;
    }

    // 设置图片；背景在tag不同时才重新加载
    public static void setImageResource(Integer viewTag, Context context, int resid, AppCompatImageView imageView) {
        // Sets the resource on every call, unlike setBackgroundResource, which checks the view's
        // tag.
        imageView.setImageResource(resid);
    }
    public static void setBackgroundResource(Integer viewTag, Context context, int resid, View imageView) {
        // Reloads only when the view's tag differs from viewTag, which is stored once the new
        // background is set.
        if (imageView.getTag() != viewTag) {
            BitmapDrawable bmpDraw=(BitmapDrawable) imageView.getBackground();
            Bitmap oldBitmap = null;
            if (bmpDraw != null) {
                oldBitmap=bmpDraw.getBitmap();
            }
            // The new bitmap is decoded before the old one is recycled, and it is scaled toward
            // the view's current size.
            Bitmap newBitmap = decodeSampledBitmapFromResource(context.getResources(), resid, imageView.getWidth(), imageView.getHeight());
            // Recycles the previous background bitmap once its replacement has been decoded.
            if (oldBitmap != null && !oldBitmap.isRecycled()) {
                oldBitmap.recycle();
            }
            imageView.setBackgroundDrawable(new BitmapDrawable(newBitmap));
            imageView.setTag(viewTag);
        }
    }
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size into options, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int minVal = Math.min(options.outHeight, options.outWidth);
        int minNum = Math.min(reqHeight, reqWidth);
        // A view not laid out yet has no size: the image is then decoded whole.
        if (minNum > 0 && minVal > minNum) {
            // The ratio of the smaller image side to the smaller view side, truncated: 1000 over
            // 300 gives 3.
            inSampleSize = (int)((float)minVal/minNum);
        }
        return inSampleSize;
    }

    // 压缩图片大小
    public static Bitmap compressBitmap(Bitmap image, long maxSize) {
        // 预定一些参数, 初始化压缩方式: JPEG, whose size follows the quality
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        // JPEG quality starts at 100, and the loop lowers it by 10 after each compress.
        int options = 100;
        long blockSize = 1024;		// 设定块大小

        // 预定读取流为字节输出流
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // 初始化第一次压缩，并获得存储器内图片大小
        image.compress(format, options, baos);    // JPEG
        long tempSize = baos.toByteArray().length;

        // 循环压缩
        // Quality stops at 0, the lowest that compress takes.
        while (tempSize / blockSize > maxSize && options > 0)
        {
            baos.reset();
            image.compress(format, options, baos);
            options -= 10;
            tempSize = baos.toByteArray().length;
        }

        // 生成压缩图片
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        // The last compressed bytes are decoded back into a new Bitmap, which holds the lossy
        // result.
        return BitmapFactory.decodeStream(isBm, null, null);
    }

    // bytes转string
    public static String bytesToString(byte[] bytes) {
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        // hexChars only buffers each pair; sb builds the string with a space between bytes, so
        // {0x0A, (byte) 0xFF} gives "0A FF".
        char[] hexChars = new char[bytes.length * 2];
        int v;
        StringBuilder sb = new StringBuilder();
        for ( int j = 0; j < bytes.length; j++ ) {
            v = bytes[j]&0xFF;
            hexChars[j*2] = hexArray[v>>>4];
            hexChars[j*2+1] = hexArray[v&0x0F];
            sb.append(hexChars[j << 1]);
            sb.append(hexChars[(j << 1) | 1]);

            if (j != bytes.length - 1) {
                sb.append(' ');
            }
        }

        return sb.toString();
    }

    // string转bytes
    public static byte[] stringToBytes(String string) {
        // Expects unspaced hex pairs such as "0AFF"; an odd final digit is ignored, and a bad pair
        // leaves a 0 byte after its stack trace is printed.
        int len = (string.length())/2;
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            try {
                bytes[i] = (byte) (Integer.parseInt(string.substring(2*i, 2*i+2), 16));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return bytes;
    }
}
