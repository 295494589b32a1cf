/*
 * Creates RSA key pairs, writes them as hex DER text, and signs and verifies text with keys given
 * in that form. generateKeyPair fills the one stored pair, which the two getters encode through
 * encodeSequence and toHex. sign and verify ignore that pair and rebuild a key from hex text
 * through fromHex and decodeSequence. Every parse failure in a key surfaces as
 * InvalidKeySpecException, so callers see one invalid key message for bad hex, a wrong tag, a bad
 * length or truncation.
 */
package Valvanor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

/**
 * RSA keys and signatures of the client module. A key is the hex text of its PKCS#1 DER encoding
 * and a signature is the hex text of SHA1withRSA over the data's UTF-8 bytes, so both pass through
 * key files, XML attributes and URLs unchanged.
 */
class Crypto {
	/**
	 * Set only by generateKeyPair, which must run before either getter; sign and verify never read
	 * it.
	 */
	private KeyPair keyPair;

	/**
	 * Generates a new RSA key pair of 1024 bits.
	 */
	public void generateKeyPair() throws ModuleException {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			keyPair = generator.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new ModuleException("Crypto", "generateKeyPair: " + e.getMessage());
		}
	}

	/**
	 * RSAPublicKey ::= SEQUENCE { modulus, publicExponent }
	 */
	public String getPublicKeyPKCS1() {
		RSAPublicKey key = (RSAPublicKey) keyPair.getPublic();
		BigInteger[] fields = { key.getModulus(), key.getPublicExponent() };
		return toHex(encodeSequence(fields));
	}

	/**
	 * RSAPrivateKey ::= SEQUENCE { version, modulus, publicExponent, privateExponent, prime1,
	 * prime2, exponent1, exponent2, coefficient }
	 */
	public String getPrivateKeyPKCS1() {
		RSAPrivateCrtKey key = (RSAPrivateCrtKey) keyPair.getPrivate();
		// The leading zero is the version field of a two-prime key; sign skips it when it rebuilds
		// the key.
		BigInteger[] fields = { BigInteger.ZERO, key.getModulus(), key.getPublicExponent(), key.getPrivateExponent(),
			key.getPrimeP(), key.getPrimeQ(), key.getPrimeExponentP(), key.getPrimeExponentQ(), key.getCrtCoefficient() };
		return toHex(encodeSequence(fields));
	}

	public String sign(String data, String keyData) throws ModuleException {
		try {
			// Nine integers are read, so a public key of two integers runs out of bytes and is
			// reported as an invalid private key.
			BigInteger[] fields = decodeSequence(keyData, 9);
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(
				new RSAPrivateCrtKeySpec(fields[1], fields[2], fields[3], fields[4], fields[5], fields[6], fields[7], fields[8])));
			signer.update(data.getBytes(StandardCharsets.UTF_8));
			return toHex(signer.sign());
		} catch (InvalidKeySpecException e) {
			// Caught ahead of GeneralSecurityException, which it extends, so a bad key gets its
			// own message.
			throw new ModuleException("Crypto", "sign: invalid private key: " + e.getMessage());
		} catch (GeneralSecurityException e) {
			throw new ModuleException("Crypto", "sign: " + e.getMessage());
		}
	}

	/**
	 * False when the signature is no hex text or does not match the data.
	 */
	public boolean verify(String data, String keyData, String signature) throws ModuleException {
		try {
			BigInteger[] fields = decodeSequence(keyData, 2);
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(fields[0], fields[1])));
			verifier.update(data.getBytes(StandardCharsets.UTF_8));
			// Hex text of odd length or with other characters yields null and so false, before any
			// verification.
			byte[] signatureBytes = fromHex(signature);
			return signatureBytes != null && verifier.verify(signatureBytes);
		} catch (InvalidKeySpecException e) {
			throw new ModuleException("Crypto", "verify: invalid public key: " + e.getMessage());
		} catch (SignatureException e) {
			// A signature of the wrong length or form can throw instead of returning false; both
			// count as a mismatch.
			return false;
		} catch (GeneralSecurityException e) {
			throw new ModuleException("Crypto", "verify: " + e.getMessage());
		}
	}

	private static byte[] encodeSequence(BigInteger[] fields) {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		for (int i = 0; i < fields.length; i++) {
			// toByteArray gives the minimal two's-complement bytes, with a leading zero when the
			// top bit is set, which is the DER INTEGER content; a 1024-bit modulus gives 129
			// bytes.
			byte[] value = fields[i].toByteArray();
			content.write(0x02);
			writeLength(content, value.length);
			content.write(value, 0, value.length);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x30);
		writeLength(out, content.size());
		out.write(content.toByteArray(), 0, content.size());
		return out.toByteArray();
	}

	/**
	 * Short form below 128, otherwise 0x81 or 0x82 followed by one or two length bytes, so lengths
	 * up to 65535 fit; the 129-byte modulus is written 81 81.
	 */
	private static void writeLength(ByteArrayOutputStream out, int length) {
		if (length < 0x80) {
			out.write(length);
		} else if (length < 0x100) {
			out.write(0x81);
			out.write(length);
		} else {
			out.write(0x82);
			out.write(length >> 8);
			out.write(length & 0xff);
		}
	}

	/**
	 * Reads the first count INTEGERs of a DER SEQUENCE given as hex text.
	 */
	private static BigInteger[] decodeSequence(String keyData, int count) throws InvalidKeySpecException {
		byte[] der = fromHex(keyData);
		if (der == null) throw new InvalidKeySpecException("no hex text");
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(der));
		BigInteger[] fields = new BigInteger[count];
		try {
			if (in.readUnsignedByte() != 0x30) throw new InvalidKeySpecException("no DER sequence");
			// The sequence length is skipped, not checked, and bytes after the requested integers
			// are ignored.
			readLength(in);
			for (int i = 0; i < count; i++) {
				if (in.readUnsignedByte() != 0x02) throw new InvalidKeySpecException("no DER integer");
				byte[] value = new byte[readLength(in)];
				// BigInteger rejects an empty array with NumberFormatException, so a zero length
				// is refused here to keep the error an InvalidKeySpecException.
				if (value.length == 0) throw new InvalidKeySpecException("empty DER integer");
				// A length beyond the remaining bytes makes readFully throw EOFException, reported
				// as truncated DER.
				in.readFully(value);
				fields[i] = new BigInteger(value);
			}
		} catch (IOException e) {
			throw new InvalidKeySpecException("truncated DER");
		}
		return fields;
	}

	private static int readLength(DataInputStream in) throws IOException, InvalidKeySpecException {
		int length = in.readUnsignedByte();
		if (length < 0x80) return length;
		int bytes = length - 0x80;
		// Only the forms writeLength produces are accepted; 0x80, the indefinite form, and longer
		// counts are refused. For example 82 01 0a reads as 266.
		if (bytes == 0 || bytes > 2) throw new InvalidKeySpecException("unsupported DER length");
		length = 0;
		for (int i = 0; i < bytes; i++) length = (length << 8) | in.readUnsignedByte();
		return length;
	}

	private static String toHex(byte[] data) {
		StringBuffer out = new StringBuffer(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			// The mask after the shift drops the sign extension of negative bytes; forDigit gives
			// lowercase, so a 128-byte signature becomes 256 lowercase digits.
			out.append(Character.forDigit((data[i] >> 4) & 0xf, 16));
			out.append(Character.forDigit(data[i] & 0xf, 16));
		}
		return out.toString();
	}

	/**
	 * Null when the text is not an even number of hex digits.
	 */
	private static byte[] fromHex(String hex) {
		if (hex == null || hex.length() % 2 != 0) return null;
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			// Character.digit takes both cases, so uppercase hex text is accepted as well.
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) return null;
			out[i] = (byte) ((high << 4) | low);
		}
		return out;
	}
}
