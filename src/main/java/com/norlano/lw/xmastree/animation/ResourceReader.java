/*
 * Reads a raw text resource line by line into one newline-joined string. When the resource is
 * marked encrypted, each line goes through a StringCipher that is built once and shared by all
 * calls. For a plain resource, the method also tries to open a file named after the resource in
 * the app's cache folder on external storage, with a .nomedia marker, and writes each line there
 * encrypted with the same cipher and key.
 */
package com.norlano.lw.xmastree.animation;

import android.content.Context;
import android.os.Environment;

import com.norlano.lw.xmastree.crypto.DecryptException;
import com.norlano.lw.xmastree.crypto.StringCipher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

// Class to read in a raw resource
public class ResourceReader {
	// Lazily created cipher
	static StringCipher cipher;
	
	// XOR the bytes with a fixed key
	private static byte[] xorBytes(byte array[]) {
		byte testString[] = new byte[]{};
		
		for(int i = 0; i < array.length; i++)
			array[i] ^= testString[i % testString.length];
		
		return array;
	}

	private static StringCipher createCipher() {
		return new StringCipher(new String(xorBytes(new byte[]{})).substring(0,20).getBytes(), new String(xorBytes(new byte[]{})), new String(xorBytes(new byte[]{})));
	}
	static {
		cipher=null;
	}
	
	// Return resource text
	public static String readResource(Context context,int resource, boolean encrypted) {
		String text=null;
		BufferedReader reader;
		StringBuilder builder;
		InputStream is;
		InputStreamReader isr;
		String line;
		File file;
		OutputStream stream=null;
		
		if(!encrypted)
		{
			// If any step here throws, stream stays null and the resource is still read, only
			// without the copy.
			try {
				// Write out file
				file=new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/cache/");
				file.mkdirs();
				file=new File(file,".nomedia");
				if(!file.exists())
					file.createNewFile();
				String s=context.getResources().getResourceName(resource);
				// getResourceName gives "package:type/entry", so e.g. "com.example:raw/tree"
				// yields "tree".
				String name=s.substring(s.lastIndexOf("/")+1,s.length());
				File f=new File(file.getParentFile(),""+name);
				stream=new FileOutputStream(f);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		// Decrypt file as you read
		String key = new String(xorBytes(new byte[]{}));
		if(cipher==null)
			cipher=createCipher();
		
		// Read file
		is=context.getResources().openRawResource(resource);
		isr=new InputStreamReader(is);
		reader=new BufferedReader(isr);
		builder=new StringBuilder();
		
		try {
			while((line=reader.readLine())!=null) {
				// Get decrypted contents
				if(encrypted)
				{
					try
					{
						// A line that fails to decrypt is dropped, but its newline is still added,
						// so the line count is kept.
						builder.append(cipher.decrypt(line, key));
					}
					catch(DecryptException e) {}
					
				}
				else 
					builder.append(line); // plain text
				builder.append('\n');
				
				if(stream!=null)
				{
					byte[] contentInBytes = cipher.encrypt(line, key).getBytes();
					stream.write(contentInBytes);
					stream.write("\n".getBytes());
				}
			}
			
			if(stream!=null)
			{
				stream.flush();
				stream.close();
			}
			
			text=builder.toString();
		} catch(IOException e) {
			e.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch(IOException e) {}
			try {
				if(stream!=null)
					stream.close();
			} catch(IOException e) {}
		}

		// Null if reading threw an IOException.
		return text;
	}
}
