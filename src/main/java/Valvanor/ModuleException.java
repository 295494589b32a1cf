/*
 * A checked exception that carries a module name and message text.
 */
package Valvanor;

public class ModuleException extends Exception
{
	public String Module;
	public String Message;

	public ModuleException(String Module, String Message)
	{
		this.Module = Module;
		this.Message = Message;
	}

	/**
	 * The constructor never passes text to super, so this usually yields e.g.
	 * "ModuleException:MessageObject:KEYID not set".
	 */
	public String getMessage()
	{
		if (super.getMessage() == null)
			return "ModuleException:"+Module+":"+Message;
		return "ModuleException:"+Module+":"+Message+":"+super.getMessage();
	}
}
