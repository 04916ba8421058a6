/*
 * Encrypts and decrypts strings with RSA or symmetric keys described by a KeyDetail, and returns
 * results as Base64 text. The encrypt and decrypt methods both build their cipher through
 * createCipher. For non-RSA keys, createCipher makes a secret key from the raw key bytes and
 * passes an IV unless the mode is ECB. The IV travels as Base64 inside KeyData, so decrypt must
 * get back the same IV that encrypt produced. Any failure is logged and rethrown as a
 * RuntimeException.
 */
package com.miravex.cts.common.dcc.util;

import com.miravex.cts.common.dcc.KeyData;
import com.miravex.cts.common.dcc.KeyDetail;
import com.miravex.cts.common.dcc.vo.ExportKeyVO;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CipherUtil {

	private static final String RSA = "RSA";

	private static final String PKCS1_PADDING_SCHEME = "PKCS1Padding";

	protected static final Logger logger = LogManager.getLogger(CipherUtil.class);

	// Algorithm
	private static final String AES_ALGORITHM = "AES";
	private static final String DES_ALGORITHM = "DES";
	private static final String TRIPLE_DES_ALGORITHM = "DESEDE";
	private static final String ECB_MODE = "ECB";

	private static final String RSA_CIPHER = "RSA/ECB/PKCS1Padding";

	/**
	 * A single SecureRandom created once in the static block and shared by every instance to
	 * generate IVs.
	 */
	private static AtomicReference<SecureRandom> random = new AtomicReference<>();

	static {
		random.compareAndSet(null, new SecureRandom());
	}

	/**
	 * Takes the public key as Base64-encoded X.509 bytes, encrypts the raw data with
	 * RSA/ECB/PKCS1Padding from the given provider, and reports the algorithm, mode and padding
	 * along with the Base64 ciphertext.
	 */
	public ExportKeyVO encryptWithPublicKey(String provider, String publicKey, byte[] data) {
		try {
			X509EncodedKeySpec X509publicKey = new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey));

			KeyFactory kf = KeyFactory.getInstance(RSA);
			Cipher cipher = Cipher.getInstance(RSA_CIPHER, provider);
			cipher.init(Cipher.ENCRYPT_MODE, kf.generatePublic(X509publicKey));
			byte[] encryptedData = cipher.doFinal(data);

			ExportKeyVO exportKeyVO = new ExportKeyVO();
			exportKeyVO.setEncryptedKey(Base64.getEncoder().encodeToString(encryptedData));
			exportKeyVO.setAlgorithmUsed(RSA);
			exportKeyVO.setModeUsed(ECB_MODE);
			exportKeyVO.setPaddingSchemeUsed(PKCS1_PADDING_SCHEME);
			
			return exportKeyVO;

		} catch (Exception ex) {
			logger.error(" encryptWithPublicKey() - Error by encrypting...", ex);
			throw new RuntimeException(ex);
		}
	}

	public KeyData encrypt(String provider, KeyDetail keyDetail, String data, String iv) {
		try {
			Cipher cipher = createCipher(provider, Cipher.ENCRYPT_MODE, keyDetail, iv);
			// getBytes uses the platform default charset, and decrypt rebuilds the string with the
			// same default, so both sides must run with matching charsets.
			byte[] encryptedData = cipher.doFinal(data.getBytes());
			// The IV is returned unchanged next to the ciphertext so that decrypt can rebuild the
			// same cipher.
			return new KeyData(Base64.getEncoder().encodeToString(encryptedData), iv);
		} catch (Exception ex) {
			logger.error(" encrypt() - Error by encrypting...", ex);
			throw new RuntimeException(ex);
		}
	}

	public KeyData encrypt(String provider, KeyDetail keyDetail, String data) {
		// Generates a fresh IV sized for the key's algorithm. That IV is still ignored later when
		// the mode is ECB or the key is RSA.
		return encrypt(provider , keyDetail, data, generateRandomIV(keyDetail.getKeyAlgo().getAlgorithm()));
	}

	public String decrypt(String provider, KeyDetail keyDetail, KeyData keyData) {
		try {
			Cipher cipher   = createCipher(provider, Cipher.DECRYPT_MODE, keyDetail, keyData.getIv());
			// Reverses encrypt: Base64-decodes the stored data, then runs it through a cipher
			// built with the stored IV.
			byte [] originalValue = cipher.doFinal(Base64.getDecoder().decode(keyData.getData()));
			return new String(originalValue);
		} catch (Exception ex) {
			logger.error(" decrypt() - Error by decrypting...", ex);
			throw new RuntimeException(ex);
		}
	}

	public String generateRandomIV(String algorithm){
		// The IV length comes from getIvSize, so the random bytes match the cipher's block size
		// before they are Base64-encoded.
		byte[] iv = new byte[getIvSize(algorithm)];
		random.get().nextBytes(iv);
		return Base64.getEncoder().encodeToString(iv);
	}

	private int getIvSize(String algorithm){
		// The comparison ignores case. For example, "aes" gives 16, while "DESede" and "des" both
		// start with DES after upper-casing and give 8.
		if(AES_ALGORITHM.equalsIgnoreCase(algorithm)){
			return 16;
		}
		else if(algorithm.toUpperCase().startsWith(DES_ALGORITHM)) {
			return 8;
		}
		// Any other algorithm falls back to 16 bytes. A null algorithm passes the first test but
		// fails at toUpperCase.
		return 16;

	}

	private Cipher createCipher(String provider, int mode, KeyDetail keyDetail, String iv) {
		try {
			// The provider and the full transformation string both come from the caller and the
			// KeyAlgo, and an unknown value ends up as a RuntimeException.
			Cipher cipher = Cipher.getInstance(keyDetail.getKeyAlgo().getCipher(), provider);
			if (isRSAAlgorithm(keyDetail)) {
				initialiseRSACipher(mode, keyDetail, cipher);
			} else {
				SecretKey secretKey = createSecretKey(keyDetail);
				// ECB takes no IV, so iv may be null here. Every other symmetric mode
				// Base64-decodes iv, which must then be present and the right length.
				if (ECB_MODE.equalsIgnoreCase(keyDetail.getKeyAlgo().getMode())) {
					cipher.init(mode, secretKey);
				} else {
					IvParameterSpec ivSpec = new IvParameterSpec(Base64.getDecoder().decode(iv));
					cipher.init(mode, secretKey, ivSpec);
				}
			}
			return cipher;
		} catch (Exception ex) {
			logger.error(" createCipher() - Error while creating cipher...", ex);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * RSA always encrypts with the public key and decrypts with the private key. Any other mode
	 * value leaves the cipher uninitialised.
	 */
	private void initialiseRSACipher(int mode, KeyDetail keyDetail, Cipher cipher) throws InvalidKeyException {
		if (Cipher.ENCRYPT_MODE == mode) {
			cipher.init(mode, keyDetail.getPublicKey());
		} else if (Cipher.DECRYPT_MODE == mode) {
			cipher.init(mode, keyDetail.getPrivateKey());
		}
	}

	private boolean isRSAAlgorithm(KeyDetail keyDetail) {
		return RSA.equalsIgnoreCase(keyDetail.getKeyAlgo().getAlgorithm());
	}

	private SecretKey createSecretKey(KeyDetail keyDetail) {
		try {
			switch (keyDetail.getKeyAlgo().getAlgorithm().toUpperCase()) {
				case DES_ALGORITHM:
					// DESKeySpec reads the first 8 bytes of the key and rejects shorter arrays, so
					// longer keys are cut down to 8 bytes.
					DESKeySpec desKeySpec = new DESKeySpec(keyDetail.getKey());
					return new SecretKeySpec(desKeySpec.getKey(), DES_ALGORITHM);
				case TRIPLE_DES_ALGORITHM:
					// DESedeKeySpec needs at least 24 key bytes, and the DESede factory turns them
					// into the secret key.
					DESedeKeySpec desedeKeySpec = new DESedeKeySpec(keyDetail.getKey());
					SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DESede");
					return keyfactory.generateSecret(desedeKeySpec);
				default:
					// Every other algorithm, such as AES, uses the raw key bytes as given, named
					// by the KeyAlgo's algorithm string.
					return new SecretKeySpec(keyDetail.getKey(), keyDetail.getKeyAlgo().getAlgorithm());
			}
		} catch (Exception ex) {
			logger.error(" createSecretKey() - Error while creating key...", ex);
			throw new RuntimeException(ex);
		}
	}



}
