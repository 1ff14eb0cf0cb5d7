/*
 * AES helpers in ECB mode with no cipher padding. Encrypt pads the input with zero bytes up to a
 * 16-byte boundary itself, while decrypt accepts only whole blocks. Both return null on bad
 * arguments or on any cipher exception, printing the reason to standard output instead of
 * throwing.
 */
package com.pelvivel.ywtsmartlock.until;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AES {
    /**
     * Block size in bytes. Keys must also be exactly this long, so only 128-bit keys are accepted.
     */
    public static final int BLOCKSIZE = 16;
    /**
     * AES 加密
     * @param from  需要加密的明文
     * @param key   使用的密钥
     * @return [成功] 返回密文 ；[失败] 返回 null;
     */
    public static byte[] aesEncrypt(byte[] from, byte[] key) {
        try {
            if ((key == null) || (key.length == 0) || from == null || from.length == 0) {
                System.out.println("param err.");
                return null;
            }
            if (key.length != BLOCKSIZE) {
                System.out.println("keyLen must be " + BLOCKSIZE + ".");
                return null;
            } else if (from.length % BLOCKSIZE != 0) {
                // Rounds up to the next block: a 20-byte input gives (20/16+1)*16 = 32 bytes, with
                // the last 12 zero. Input that is already a multiple of 16 is left as is, so a
                // 16-byte input gets no extra block.
                byte[] newfrom = new byte[(from.length/BLOCKSIZE + 1)*BLOCKSIZE];
                System.arraycopy(from, 0, newfrom, 0, from.length);
                for (int i = from.length; i < newfrom.length; i++) {
                    newfrom[i] = 0;//填充操作
                }
                from = newfrom;
            }
            SecretKeySpec key2 = new SecretKeySpec(key, "AES");//设置密钥对象
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");//算法/模式/补码方式
            cipher.init(Cipher.ENCRYPT_MODE, key2);//对密码初始化
            // The output length equals the padded input length, since NoPadding adds nothing.
            return cipher.doFinal(from);//获取加密后为结果
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        return null;
    }

    /**
     * AES 解密
     *
     * @param to 需要解密的密文
     * @param key 使用的密钥
     * @return   [成功] 返回明文 ；[失败] 返回 null
     */
    public static byte[] aesDecrypt(byte[] to, byte[] key) {
        try {
            if ((key == null) || (key.length == 0) || to == null || to.length == 0) {
                System.out.println("param err.");
                return null;
            }
            if (key.length != BLOCKSIZE) {
                System.out.println("keyLen must be " + BLOCKSIZE + ".");
                return null;
            } else if (to.length % BLOCKSIZE > 0) {
                System.out.println("inLen is invalid.");
                return null;
            }
            SecretKeySpec key2 = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key2);
            try {
                // The plaintext comes back at full block length. Any zero bytes that aesEncrypt
                // added remain, and the caller must remove them.
                return cipher.doFinal(to);
            } catch (Exception e) {
                System.out.println(e.toString());
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        return null;
    }
}
