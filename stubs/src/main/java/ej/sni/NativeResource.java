package ej.sni;

/**
 * Stand-in for the host's handle on a registered native resource.
 */
public interface NativeResource {

	/**
	 * Returns the id under which the resource is registered.
	 */
	int getResourceId();
}
