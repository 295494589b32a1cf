/*
 * Command-line entry point that runs one fixed percent-encoded message string through
 * java.net.URLDecoder.decode.
 */
package Valvanor.Helper;

public class URLDecoder {

    public static void main(String args[]) {
        String EncodedText;
        EncodedText = "%3CIDP+MSGTYPE%3D%22PayConfirm%22+KEYID%3D%221%2D0%22+ID%3D%22hU0YO4bnKIKbSA13U354AEMIhx9A%22+TOKEN%3D%22%28unused%29%22+VTVERIFY%3D%22%28obsolete%29%22+AMOUNT%3D%229995%22+CURRENCY%3D%22EUR%22+PROVIDERID%3D%2290%22+PROVIDERNAME%3D%22Valvanor+Test+Card%22+ORDERID%3D%2200004712%22+ACCOUNTID%3D%2299867%2D94913159%22+ECI%3D%222%22+CCCOUNTRY%3D%22XX%22%2F%3E";
        // The single-argument decode applies the platform default charset.
        EncodedText = java.net.URLDecoder.decode(EncodedText);

    }

}
