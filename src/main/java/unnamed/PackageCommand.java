package unnamed;

/**
 * "This package leaves the group" (app action 5). The id is the package name.
 */
public class PackageCommand extends ExtraBaseObject {

	public PackageCommand(String packageName, long broadcastId) {
		super(packageName, broadcastId);
	}

	public String getPackageName() {
		return getId();
	}
}
