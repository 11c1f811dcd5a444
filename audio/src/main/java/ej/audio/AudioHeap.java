package ej.audio;

/**
 * Only for desktop implementation: an artificial way to simulate the audio heap constraint.
 */
public class AudioHeap {

	private static final String HEAP_PROPERTY = "s3.audio.heap.size";

	/**
	 * Read once at class load; when the property is unset the size is 0, so any positive
	 * allocation is refused.
	 */
	private static final int HEAP_SIZE = Integer.getInteger(HEAP_PROPERTY, 0);

	private static int usedSize = 0;

	private AudioHeap() {
		// Prevents instantiation.
	}

	/**
	 * Checks that it is possible to allocate a <code>size</code> sized block and reserves it if so.
	 *
	 * @param size
	 *            the size of the block to allocate.
	 * @return <code>true</code> if is possible, <code>false</code> otherwise.
	 */
	public static boolean checkAllocate(int size) {
		// Reserves only a count; callers must pass the same size to onFree when the block is
		// released.
		if (usedSize + size > HEAP_SIZE) {
			return false;
		} else {
			usedSize += size;
			return true;
		}
	}

	/**
	 * To call when a block has been freed.
	 *
	 * @param size
	 *            the size of freed block.
	 */
	public static void onFree(int size) {
		usedSize -= size;
	}

}
