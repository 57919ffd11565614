/*
 * Reads a whole byte stream as UTF-8 text and tests strings for being null or empty.
 */
package com.galrelin.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

public class StreamUtils
{
    /**
     * Reads in chunks of bufferSize characters, which must be positive, until the end of the
     * stream. On a read error the text read so far is returned. Once reading starts, the reader,
     * and with it the given stream, is closed in every case.
     */
    public static String readStream(InputStream in, int bufferSize)
    {
		final char[] buffer = new char[bufferSize];
		final StringBuilder out = new StringBuilder();
		Reader reader;
		
		try
		{
			reader = new InputStreamReader(in, "UTF-8");
		}
		catch (UnsupportedEncodingException ex)
		{
			return out.toString();
		}
		
		try
		{
			while (true)
			{
				int count = reader.read(buffer, 0, buffer.length);
				if (count < 0)
					break;
				out.append(buffer, 0, count);
			}
		}
		catch (IOException ex)
		{
			return out.toString();
		}
		finally
		{
			try
			{
				reader.close();
			}
			catch (IOException ex)
			{
				// ignore
			}
		}
		
		return out.toString();
    }
	
	public static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}
}
