// Stand-in for gomobile's Java support (go.Seq), which no registry serves: only the members that
// the generated binding in tv.evnera.bridge calls, as plain reference bookkeeping.
package go;

import java.util.HashMap;
import java.util.Map;

public final class Seq {
	/** How many Java references each Go object number has. */
	private static final Map<Integer, Integer> references = new HashMap<>();

	private Seq() {
	}

	/** A Java object that stands for a Go object by its reference number. */
	public interface Proxy {
		int incRefnum();
	}

	public static void touch() {
	}

	public static synchronized void trackGoRef(int refnum, Proxy proxy) {
		references.putIfAbsent(refnum, 1);
	}

	public static synchronized void incGoRef(int refnum, Proxy proxy) {
		references.merge(refnum, 1, Integer::sum);
	}
}
