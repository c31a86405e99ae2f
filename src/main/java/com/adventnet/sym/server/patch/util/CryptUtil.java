/*
 * Base64-decodes a string, decrypts the bytes through PC1_InputStream keyed with the key's
 * default-charset bytes, and returns them as a default-charset string. If decoding or decryption
 * fails, the stack trace is printed and whatever bytes were written so far are returned. A null
 * str throws before the try.
 */
package com.adventnet.sym.server.patch.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

public class CryptUtil
{
	public static String decryptString(String str,String key) throws Exception{
		ByteArrayInputStream bis = null;
		PC1_InputStream enc_in =null;
		int l = str.length();
		ByteArrayOutputStream bos = new ByteArrayOutputStream(l * 2);
		try
		{
			byte[] str_barray = Base64.getDecoder().decode(str);

			bis = new ByteArrayInputStream(str_barray);
			enc_in = new PC1_InputStream(bis, key.getBytes());
			// Bytes are copied one at a time until read returns -1, the end of the stream.
			for (int c = enc_in.read(); c != -1; c = enc_in.read()) {
				bos.write(c);
			}
		}
		catch (Exception e)
		{
		  e.printStackTrace();
		}
        finally{
            if(enc_in!=null){
                enc_in.close();
            }
            if(bis!=null){
                bis.close();
            }
            if(bos!=null){
                bos.close();
            }
        }
		return new String(bos.toByteArray());
	}

}
