package unnamed;

/**
 * The acknowledgement "this package received the process" (app action 2), sent in the thread of
 * the process it answers.
 */
public class ConfigCommand extends ExtraBaseObject {

	public ConfigCommand(LocationDatabase settings, ExtraBaseObject parent) {
		super(settings, parent);
	}
}
