package com.rsa.cryptoj.cms;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Loads arrays of binary parameters from a resource file, either from the
 * class path or from the module jar when one is in use.
 */
public class ParamsResourceLoader extends JarResourceBase
{
	// need to read count and how many bytes to allocate for each item

	public static byte[][] loadByteArrays(String name)
	{
		// itemSize selects the element type: 1 for byte arrays, 4 for int arrays. Returns null if
		// the resource is missing or truncated.
		return (byte[][]) readParamArrays(name, 1);
	}

	public static int[][] loadIntArrays(String name)
	{
		return (int[][]) readParamArrays(name, 4);
	}

	private static Object readParamArrays(String name, final int itemSize)
	{
		Object result = null;

		//
		// Get an InputStream to load
		//

		InputStream inputStream = null;

		// With a jar active the resource is read from inside that jar under resourcePrefix;
		// otherwise it is resolved relative to this class.
		JarFile jarFile = openJar(jarSource);
		if (jarFile == null)
		{
			// If no jar is active, load the resource relative to this class.
			inputStream = ParamsResourceLoader.class.getResourceAsStream(name);
		}
		else
		{
			JarEntry jarEntry = jarFile.getJarEntry(resourcePrefix + name);
			try
			{
				inputStream = jarFile.getInputStream(jarEntry);
			}
			catch (IOException e)
			{
				// nothing is harmed, returning a null result
			}
		}

		if (inputStream == null)
		{
			if (jarFile != null)
			{
				try
				{
					jarFile.close();
				}
				catch (IOException e)
				{
					// jarFile close, ignored
				}
			}
			// A missing resource yields null; callers indexing the result then fail during static
			// initialization.
			return null;
		}

		// Format: a 16-bit row count, then per row a 16-bit byte length followed by that many
		// bytes, e.g. 00 02 | 00 01 7F | 00 00 gives two rows, {0x7F} and {}.
		DataInputStream data = new DataInputStream(inputStream);
		try
		{
			// All fixed param arrays start with a 16 bit entry count 
			final int rows = data.readUnsignedShort();
			// Create the outer array 
			if(itemSize == 1) {
				result = new byte[rows][];
			} else {
				result = new int[rows][];
			}
			// Each item is itself an array that needs to be filled 
			for (int i = 0; i < rows; i++)
			{
				// each array has it's own 16 bit byte count
				final int lengthOfThisItem = data.readUnsignedShort();
				// store the array of known size
				if (itemSize == 1)
				{
					byte[][] falseResult = (byte[][]) result;
					falseResult[i] = new byte[lengthOfThisItem];
					data.readFully(falseResult[i]);
				}
				else if (itemSize == 4)
				{
					int[][] falseResult = (int[][]) result;
					// now read 32 bit words from the stream
					final int words = lengthOfThisItem / 4;
					int[] big = new int[words];
					for (int z = 0; z < words; z++)
					{
						big[z] = data.readInt();
					}
					falseResult[i] = big;
				}
			} // array of parameters
		} // try
		catch (EOFException e)
		{
			// A truncated stream discards any rows already read and returns null.
			result = null;
		} // malformed
		catch (IOException e)
		{
			result = null;
		} // other
		finally
		{
			try
			{
				inputStream.close();
			}
			catch (IOException e) 
			{
				// ignore close problems
			}

			// Now handle the jar cleanup
			try
			{
				// The jar is closed only after the stream read from it is closed.
				if (jarFile != null)
				{
					jarFile.close();
				}
			}
			catch (IOException e) 
			{
				// ignore close problems
			}
		}

		return result;
	}
}
