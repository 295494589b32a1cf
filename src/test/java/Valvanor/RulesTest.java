/*
 * Checks the building blocks the commands rely on, each without files or a server: Xml parsing and
 * its error message, Coder's entity handling, Context's response type check, and Crypto's signing
 * and key parsing.
 */
package Valvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import Valvanor.xml.Coder;
import Valvanor.xml.Element;

import org.junit.Test;

/**
 * The rules that the commands rest on: XML reading and escaping, the response check and the
 * signatures.
 */
public class RulesTest {

	@Test
	public void xmlRefusesBadInputAndKeepsTheLastDocument() throws ModuleException {
		Xml xml = new Xml();
		xml.getXml("<?xml version=\"1.0\"?><IDP MSGTYPE=\"Ok\"><a>text</a></IDP>");
		// An XML declaration, whitespace and line breaks inside tags, and an empty element are all
		// accepted.
		xml.getXml("<IDP\n  MSGTYPE=\"Ok\" >\n <a >text</a >\n <b /></IDP>");
		// Empty text, no tags, unclosed or mismatched tags, a name starting with a digit, an
		// unquoted value and text before the root each fail with the same message.
		String[] bad = { "", "IDP", "<IDP", "<IDP A=\"1\">", "<IDP></DPI>", "<1DP/>", "<IDP A=1/>", "<?xml?>x<IDP/>" };
		for (int i = 0; i < bad.length; i++) {
			try {
				xml.getXml(bad[i]);
				fail("parsed " + bad[i]);
			} catch (ModuleException e) {
				assertEquals("cannot create xml document from string", e.Message);
			}
		}
		// A failed parse leaves the last good document in place.
		assertEquals("Ok", xml.getAttribute("MSGTYPE"));
	}

	@Test
	public void escapedValuesAreReadOnceAndWrittenOnce() throws ModuleException {
		Xml xml = new Xml();
		xml.getXml("<IDP LINK=\"a?x=1&amp;y=&quot;2&quot;\"><T>1 &lt; 2</T></IDP>");
		// Entities are decoded once on reading and escaped once on writing, so toString gives the
		// input back unchanged.
		assertEquals("a?x=1&y=\"2\"", xml.getAttribute("LINK"));
		assertEquals("<IDP LINK=\"a?x=1&amp;y=&quot;2&quot;\"><T>1 &lt; 2</T></IDP>", xml.toString());
	}

	@Test
	public void coderEncodesAndDecodesTheFiveEntities() {
		String text = "<a href='x'>\"&\"</a>";
		assertEquals("&lt;a href=&apos;x&apos;&gt;&quot;&amp;&quot;&lt;/a&gt;", Coder.encode(text));
		assertEquals(text, Coder.decode(Coder.encode(text)));
		// An unknown entity is dropped, a bare '&' drops what follows it here, and null decodes to
		// an empty string.
		assertEquals("ab", Coder.decode("a&nbsp;b"));
		assertEquals("a", Coder.decode("a&b"));
		assertEquals("", Coder.decode(null));
	}

	@Test
	public void responseCheckReportsErrorsAndWrongTypes() throws Exception {
		Context ctx = new Context();
		Element response = new Element("IDP", null);
		String[][] cases = {
			{ "", "missing message type" },
			{ "Error", "card declined" },
			{ "InquiryResponse", "Response MSGTYPE: receive 'InquiryResponse', expected 'PayConfirm'" } };
		// Each case resets MSGTYPE on the same element: empty reports a missing type, Error
		// reports its MESSAGE text, and any other type names both types.
		for (int i = 0; i < cases.length; i++) {
			response.setAttribute("MSGTYPE", cases[i][0]);
			response.setAttribute("MESSAGE", "card declined");
			try {
				ctx.checkResponseMsgType(response, "PayConfirm");
				fail(cases[i][0]);
			} catch (ModuleException e) {
				assertEquals(cases[i][1], e.Message);
			}
		}
		response.setAttribute("MSGTYPE", "PayConfirm");
		ctx.checkResponseMsgType(response, "PayConfirm");
	}

	@Test
	public void signaturesVerifyOnlyUntampered() throws ModuleException {
		Crypto crypto = new Crypto();
		crypto.generateKeyPair();
		String publicKey = crypto.getPublicKeyPKCS1();
		String signature = crypto.sign("<IDP AMOUNT=\"1560\"/>", crypto.getPrivateKeyPKCS1());
		// A 1024-bit key gives a 128-byte signature, which is 256 lowercase hex digits.
		assertTrue(signature.matches("[0-9a-f]{256}"));
		assertTrue(crypto.verify("<IDP AMOUNT=\"1560\"/>", publicKey, signature));
		assertTrue(crypto.verify("<IDP AMOUNT=\"1560\"/>", publicKey.toUpperCase(), signature.toUpperCase()));
		// Changed data, a changed first byte, a shortened signature and non-hex text all give
		// false, not an exception.
		assertFalse(crypto.verify("<IDP AMOUNT=\"1561\"/>", publicKey, signature));
		assertFalse(crypto.verify("<IDP AMOUNT=\"1560\"/>", publicKey, "00" + signature.substring(2)));
		assertFalse(crypto.verify("<IDP AMOUNT=\"1560\"/>", publicKey, signature.substring(2)));
		assertFalse(crypto.verify("<IDP AMOUNT=\"1560\"/>", publicKey, "xyz"));
		// Non-hex text, the first 20 bytes of the key, and a key whose SEQUENCE tag is replaced by
		// an INTEGER tag are all refused as invalid public keys.
		String[] badKeys = { "zz", publicKey.substring(0, 40), "02" + publicKey.substring(2) };
		for (int i = 0; i < badKeys.length; i++) {
			try {
				crypto.verify("data", badKeys[i], signature);
				fail(badKeys[i]);
			} catch (ModuleException e) {
				assertTrue(e.Message, e.Message.startsWith("verify: invalid public key"));
			}
		}
		try {
			// A public key holds two integers where sign reads nine, so it fails as an invalid
			// private key.
			crypto.sign("data", publicKey);
			fail("signed with a public key");
		} catch (ModuleException e) {
			assertTrue(e.Message, e.Message.startsWith("sign: invalid private key"));
		}
	}
}
