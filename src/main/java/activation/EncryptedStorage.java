/*
 * Saves one serializable object to a file and reads it back, passing the object stream through a
 * password-based cipher. Both public methods build their cipher with createCipher from a key
 * string, so readEncrypted must get the same string that writeEncrypted used. Crypto setup errors
 * are logged and swallowed: readEncrypted then returns null, and writeEncrypted leaves an empty
 * file. I/O errors propagate to the caller.
 */
package activation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class EncryptedStorage
{
	
	/**
	 * Returns null when the file does not exist or when a crypto or class-lookup error was logged.
	 * The cast to T is unchecked, so a stored object of another type surfaces as a
	 * ClassCastException where the caller uses the result.
	 */
	public static <T> T readEncrypted(String path, Class<T> type, String key)
			throws FileNotFoundException, IOException
	{
		File dataFile = new File(path);
		if (dataFile.exists())
		{
			try
			{
				Cipher cipher = createCipher(key, Cipher.DECRYPT_MODE);
				ObjectInputStream ois = new ObjectInputStream(new CipherInputStream(
						new FileInputStream(dataFile), cipher));
				T value = (T) ois.readObject();
				ois.close();
				return value;
			} catch (ClassNotFoundException ex)
			{
				Logger.getLogger(EncryptedStorage.class.getName())
						.log(Level.SEVERE,
								null, ex);
			} catch (NoSuchAlgorithmException ex)
			{
				Logger.getLogger(EncryptedStorage.class.getName())
						.log(Level.SEVERE,
								null, ex);
			} catch (InvalidKeySpecException ex)
			{
				Logger.getLogger(EncryptedStorage.class.getName())
						.log(Level.SEVERE,
								null, ex);
			} catch (NoSuchPaddingException ex)
			{
				Logger.getLogger(EncryptedStorage.class.getName())
						.log(Level.SEVERE,
								null, ex);
			} catch (InvalidKeyException ex)
			{
				Logger.getLogger(EncryptedStorage.class.getName())
						.log(Level.SEVERE,
								null, ex);
			} catch (InvalidAlgorithmParameterException ex)
			{
				Logger.getLogger(EncryptedStorage.class.getName())
						.log(Level.SEVERE,
								null, ex);
			}
		}
		return null;
	}
	
	/**
	 * Deletes any existing file, recreates it together with its parent directories, then
	 * serializes value through an encrypting stream.
	 */
	public static <T> void writeEncrypted(String path, T value, String key)
			throws FileNotFoundException, IOException
	{
		File dataFile = new File(path);
		if (dataFile.exists())
		{
			dataFile.delete();
		}
		if (!dataFile.exists())
		{
			dataFile.getParentFile().mkdirs();
			// The empty file exists from here on, even if building the cipher below fails.
			dataFile.createNewFile();
		}
		
		try
		{
			Cipher cipher = createCipher(key, Cipher.ENCRYPT_MODE);
			ObjectOutputStream oos = new ObjectOutputStream(new CipherOutputStream(
					new FileOutputStream(dataFile), cipher));
			oos.writeObject(value);
			// Closing makes the cipher emit its final padded block; without close, the file would
			// be missing its last bytes.
			oos.close();
		} catch (NoSuchAlgorithmException ex)
		{
			Logger.getLogger(EncryptedStorage.class.getName())
					.log(Level.SEVERE,
							null, ex);
		} catch (InvalidKeySpecException ex)
		{
			Logger.getLogger(EncryptedStorage.class.getName())
					.log(Level.SEVERE,
							null, ex);
		} catch (NoSuchPaddingException ex)
		{
			Logger.getLogger(EncryptedStorage.class.getName())
					.log(Level.SEVERE,
							null, ex);
		} catch (InvalidKeyException ex)
		{
			Logger.getLogger(EncryptedStorage.class.getName())
					.log(Level.SEVERE,
							null, ex);
		} catch (InvalidAlgorithmParameterException ex)
		{
			Logger.getLogger(EncryptedStorage.class.getName())
					.log(Level.SEVERE,
							null, ex);
		}
	}
	
	/**
	 * Derives a key from the string with PBEWithMD5AndDES, using the fixed salt and iteration
	 * count below. Because both modes go through this method, encryption and decryption derive the
	 * same key from the same string.
	 */
	private static Cipher createCipher(String key, int mode)
			throws NoSuchAlgorithmException, InvalidKeySpecException,
			NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException
	{
		// Changing this count or the salt makes files written earlier unreadable, since reading
		// derives a different key.
		int count = 14;
		// placeholder salt (8 bytes)
		byte[] salt = new byte[]
		{
				0, 0, 0, 0, 0, 0, 0, 0
		};
		
		PBEParameterSpec pSpec = new PBEParameterSpec(salt, count);
		PBEKeySpec kSpec = new PBEKeySpec(key.toCharArray());
		
		SecretKey pKey = SecretKeyFactory.getInstance("PBEWithMD5AndDES")
				.generateSecret(kSpec);
		
		Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
		cipher.init(mode, pKey, pSpec);
		
		return cipher;
	}
	
}
