/*
 * Checked exception that records which module failed and why, and reports both in its message.
 */
package Valvanor.xml;

public class xmlException extends Exception {

    private String message;
    private String module;

    public xmlException(String module, String message) {
        this.message = message;
        this.module = module;
    }

    /**
     * Formats as "xmlException:", module, ":", message; for example, "xmlException:Parser:IO error
     * ".
     */
    public String getMessage() {
        if (super.getMessage() == null) {
            return new StringBuffer("xmlException:").append(this.module).append(":").append(this.message).toString();
        } else {
            return new StringBuffer("xmlException:").append(this.module).append(":").append(this.message).append(":").append(super.getMessage()).toString();
        }
    }
}
