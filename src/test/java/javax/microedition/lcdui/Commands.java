package javax.microedition.lcdui;

/** Test helper: reaches the package-private command list of a Displayable */
public class Commands {

	public static Command find(Displayable d, String label) {
		for (Object c : d.getCommands())
			if (((Command) c).getLabel().equals(label))
				return (Command) c;
		return null;
	}
}
